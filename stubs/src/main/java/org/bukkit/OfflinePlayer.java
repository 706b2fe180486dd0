// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    boolean isBanned();
    Player getPlayer();
}
