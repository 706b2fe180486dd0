// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** "plugin:key", both lower case. */
public final class NamespacedKey {
    private final String id;

    public NamespacedKey(Plugin plugin, String key) {
        id = (plugin.getName() + ":" + key).toLowerCase(Locale.ROOT);
    }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return id; }
}
