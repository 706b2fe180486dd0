// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, PAPER, BARRIER, GOLD_INGOT, LIME_CONCRETE, RED_CONCRETE,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    /** Name in any case, with an optional "minecraft:" and spaces or dashes for underscores; else null. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("[ -]", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
