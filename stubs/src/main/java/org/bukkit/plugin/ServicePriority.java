// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.plugin;

/** Later constants win. */
public enum ServicePriority {
    Highest
}
