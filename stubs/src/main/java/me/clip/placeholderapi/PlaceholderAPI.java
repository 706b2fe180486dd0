// Stand-in for the PlaceholderAPI API (stubs/): only the members HorizonsEconomy calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.StandInServer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {}

    /** Replaces each %identifier_params% through its expansion; unknown ones stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        // When the PlaceholderAPI plugin is missing or disabled, this stub hands the text back
        // unchanged; with the real plugin absent, its classes are not loaded at all, so the call
        // fails instead.
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInServer.BuiltIn papi)
                || !papi.isEnabled()) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = papi.expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
