// Stand-in for the PlaceholderAPI API (stubs/): only the members HorizonsEconomy calls.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.StandInServer;

/** Serves %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** The value for the params, or null to leave the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInServer.BuiltIn papi)
                || !papi.isEnabled()
                || papi.expansions.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) != null) {
            return false;
        }
        papi.getLogger().info("Registered expansion " + getIdentifier() + " v" + getVersion());
        return true;
    }
}
