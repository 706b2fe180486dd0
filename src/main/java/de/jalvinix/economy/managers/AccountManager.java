package de.jalvinix.economy.managers;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;
import de.jalvinix.economy.storage.StorageProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Keeps every account in memory, keyed by UUID, and writes changes back through the storage
 * provider. Each change marks the UUID dirty so that saveDirtyAccounts can write only what
 * changed.
 */
public class AccountManager {

    private final HorizonsEconomy plugin;
    private final StorageProvider storageProvider;

    // Thread-safe cache: UUID -> PlayerAccount
    private final ConcurrentHashMap<UUID, PlayerAccount> accounts = new ConcurrentHashMap<>();

    // Dirty-tracking for incremental saves
    private final ConcurrentHashMap<UUID, Boolean> dirtyAccounts = new ConcurrentHashMap<>();

    // Player name cache
    private final ConcurrentHashMap<UUID, String> playerNames = new ConcurrentHashMap<>();

    public AccountManager(HorizonsEconomy plugin, StorageProvider storageProvider) {
        this.plugin = plugin;
        this.storageProvider = storageProvider;
        // Accounts are loaded at construction, so lookups work as soon as the manager exists.
        loadAllAccounts();
    }

    /**
     * Load all accounts from storage into the cache.
     */
    public void loadAllAccounts() {
        // Both maps are cleared first so a reload replaces the cache instead of merging into it.
        // Freshly loaded data already matches storage, so no dirty flags are kept.
        accounts.clear();
        dirtyAccounts.clear();

        try {
            Map<UUID, PlayerAccount> loaded = storageProvider.loadAllAccounts();
            accounts.putAll(loaded);
            plugin.getLogger().info("Loaded " + accounts.size() + " player accounts via " + storageProvider.getName() + ".");
        } catch (Exception e) {
            // The failure is rethrown, so the plug-in does not start with an empty cache whose
            // fresh accounts would later be saved over the stored balances.
            plugin.getLogger().log(Level.SEVERE, "Failed to load accounts from " + storageProvider.getName() + "!", e);
            throw new IllegalStateException("Failed to load accounts from " + storageProvider.getName(), e);
        }
    }

    /**
     * Get an account by UUID. Returns null if not found.
     */
    public PlayerAccount getAccount(UUID uuid) {
        return accounts.get(uuid);
    }

    /**
     * Get or create an account for a player.
     */
    public PlayerAccount getOrCreateAccount(UUID uuid, String name) {
        PlayerAccount account = accounts.get(uuid);
        if (account == null) {
            account = createAccount(uuid);
        }
        if (name != null) {
            // The name is stored after createAccount, so a first-time player's creation is logged
            // under an earlier cached name or the UUID string.
            playerNames.put(uuid, name);
        }
        return account;
    }

    /**
     * Create a new account for a player with the configured default balance.
     */
    public PlayerAccount createAccount(UUID uuid) {
        BigDecimal defaultBalance = plugin.getConfigManager().getDefaultBalance();

        // Validate against max balance and decimal places
        BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
        int decimalPlaces = plugin.getConfigManager().getDecimalPlaces();

        // The default balance must be non-negative, no higher than the max balance, and have no
        // more than decimalPlaces digits after stripping trailing zeros. With 2 places, 10.50
        // strips to 10.5 (scale 1) and passes, but 0.005 (scale 3) fails and the account starts at
        // zero.
        if (defaultBalance.compareTo(BigDecimal.ZERO) < 0
                || defaultBalance.compareTo(maxBalance) > 0
                || defaultBalance.stripTrailingZeros().scale() > decimalPlaces) {
            String name = playerNames.getOrDefault(uuid, uuid.toString());
            plugin.getTransactionLogger().logAccountCreationFailed(name, uuid);
            defaultBalance = BigDecimal.ZERO;
        }

        PlayerAccount account = new PlayerAccount(defaultBalance, true);
        // putIfAbsent keeps an account another thread created first, with what it already holds.
        PlayerAccount existing = accounts.putIfAbsent(uuid, account);
        if (existing != null) return existing;
        // The new account is marked dirty so the next incremental save writes it.
        markDirty(uuid);

        String name = playerNames.getOrDefault(uuid, uuid.toString());
        plugin.getTransactionLogger().logAccountCreation(name, uuid,
                plugin.getConfigManager().formatMoney(defaultBalance));

        return account;
    }

    /**
     * Check if an account exists for the given UUID.
     */
    public boolean hasAccount(UUID uuid) {
        return accounts.containsKey(uuid);
    }

    /**
     * Get the total number of cached accounts.
     */
    public int getAccountCount() {
        return accounts.size();
    }

    /**
     * Set a player's balance directly.
     */
    public void setBalance(UUID uuid, BigDecimal amount) {
        PlayerAccount account = accounts.get(uuid);
        // Unknown UUIDs are ignored. This path checks no limits and takes no lock.
        if (account == null) return;
        account.setBalance(amount);
        markDirty(uuid);
    }

    /**
     * Deposit an amount into a player's account (increases balance).
     * @return true if successful.
     */
    public boolean deposit(UUID uuid, BigDecimal amount) {
        // Only strictly positive amounts are accepted. Zero, negative and unknown accounts return
        // false with nothing changed.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;
        PlayerAccount account = accounts.get(uuid);
        if (account == null) return false;

        // Locking on the account makes the read, add and write one step against the other methods
        // that lock the same account.
        synchronized (account) {
            BigDecimal newBalance = account.getBalance().add(amount);
            BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
            // Reaching the max exactly is allowed. For example, with balance 90 and max 100, a
            // deposit of 10 succeeds and 11 fails.
            if (newBalance.compareTo(maxBalance) > 0) {
                return false;
            }
            account.setBalance(newBalance);
        }
        markDirty(uuid);
        return true;
    }

    /**
     * Withdraw an amount from a player's account (decreases balance).
     * @return true if successful.
     */
    public boolean withdraw(UUID uuid, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;
        PlayerAccount account = accounts.get(uuid);
        if (account == null) return false;

        synchronized (account) {
            BigDecimal newBalance = account.getBalance().subtract(amount);
            // The balance may end at exactly zero but never below it.
            if (newBalance.compareTo(BigDecimal.ZERO) < 0) {
                return false;
            }
            account.setBalance(newBalance);
        }
        markDirty(uuid);
        return true;
    }

    /**
     * Deposit from wallet to bank.
     * @return true if successful.
     */
    public boolean bankDeposit(UUID uuid, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;
        PlayerAccount account = accounts.get(uuid);
        if (account == null) return false;

        synchronized (account) {
            BigDecimal maxBankBalance = plugin.getConfigManager().getBankMaxBalance();
            // Both the bank limit and the wallet funds are checked before either balance changes,
            // so a rejected move leaves both untouched.
            if (account.getBankBalance().add(amount).compareTo(maxBankBalance) > 0) {
                return false;
            }
            if (account.getBalance().compareTo(amount) < 0) {
                return false;
            }
            account.setBalance(account.getBalance().subtract(amount));
            account.setBankBalance(account.getBankBalance().add(amount));
        }
        markDirty(uuid);
        return true;
    }

    /**
     * Withdraw from bank to wallet.
     * @return true if successful.
     */
    public boolean bankWithdraw(UUID uuid, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;
        PlayerAccount account = accounts.get(uuid);
        if (account == null) return false;

        synchronized (account) {
            BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
            // Both the wallet limit and the bank funds are checked before anything moves, the same
            // as in bankDeposit.
            if (account.getBalance().add(amount).compareTo(maxBalance) > 0) {
                return false;
            }
            if (account.getBankBalance().compareTo(amount) < 0) {
                return false;
            }
            account.setBankBalance(account.getBankBalance().subtract(amount));
            account.setBalance(account.getBalance().add(amount));
        }
        markDirty(uuid);
        return true;
    }

    /**
     * Mark an account as dirty (needs saving).
     */
    public void markDirty(UUID uuid) {
        dirtyAccounts.put(uuid, Boolean.TRUE);
    }

    /**
     * Save all accounts to storage.
     */
    public void saveAllAccounts() {
        // Storage gets a snapshot copy. The flags are cleared before it is taken, so a change made
        // while storage writes stays flagged. If saveAccounts throws, every account is flagged.
        dirtyAccounts.clear();
        try {
            storageProvider.saveAccounts(new HashMap<>(accounts));
        } catch (RuntimeException e) {
            accounts.keySet().forEach(this::markDirty);
            throw e;
        }
    }

    /**
     * Save only dirty accounts.
     */
    public void saveDirtyAccounts() {
        Map<UUID, PlayerAccount> toSave = new HashMap<>();
        // Dirty UUIDs with no cached account are not saved and stay in the dirty set.
        for (UUID uuid : dirtyAccounts.keySet()) {
            PlayerAccount account = accounts.get(uuid);
            if (account != null) {
                toSave.put(uuid, account);
            }
        }
        // Flags are removed before storage takes its snapshots, so a change made while it writes
        // flags the account again. A throwing save flags them again for the next run.
        for (UUID uuid : toSave.keySet()) {
            dirtyAccounts.remove(uuid);
        }
        try {
            if (!toSave.isEmpty()) {
                storageProvider.saveAccounts(toSave);
            }
        } catch (RuntimeException e) {
            toSave.keySet().forEach(this::markDirty);
            throw e;
        }
    }

    /**
     * Get a player's name from the cache.
     */
    public String getPlayerName(UUID uuid) {
        return playerNames.get(uuid);
    }

    /**
     * Set a player's name in the cache.
     */
    public void setPlayerName(UUID uuid, String name) {
        if (name != null) {
            playerNames.put(uuid, name);
        }
    }

    /**
     * Get all accounts (for BalanceTop calculation).
     */
    public Map<UUID, PlayerAccount> getAllAccounts() {
        // Returns the live concurrent map, not a copy. Its iteration is weakly consistent with
        // concurrent changes.
        return accounts;
    }

    /**
     * Get the storage provider.
     */
    public StorageProvider getStorageProvider() {
        return storageProvider;
    }
}
