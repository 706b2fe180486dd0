/*
 * Storage backend contract for player accounts keyed by UUID, covering lifecycle, bulk loading,
 * single and batch saving, deletion and a display name.
 */
package de.jalvinix.economy.storage;

import de.jalvinix.economy.models.PlayerAccount;

import java.util.Map;
import java.util.UUID;

public interface StorageProvider {
    void init();
    void shutdown();
    Map<UUID, PlayerAccount> loadAllAccounts();
    void saveAccount(UUID uuid, PlayerAccount account);
    void saveAccounts(Map<UUID, PlayerAccount> accounts);
    void deleteAccount(UUID uuid);
    String getName();
}
