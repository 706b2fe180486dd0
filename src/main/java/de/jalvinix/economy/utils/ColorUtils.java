package de.jalvinix.economy.utils;

import java.util.regex.Pattern;

/**
 * Turns the '&' notation used in the config and message files into the section-sign form the
 * client renders.
 */
public class ColorUtils {

    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9A-Fa-fK-Ok-oRr])");

    private ColorUtils() {}

    /**
     * "&c" becomes "§c" and "&#FFD700" becomes "§x§F§F§D§7§0§0", the form the client expects for a
     * hex colour. An '&' before any other character stays as written, so plain text such as
     * "Tom & Jerry" survives. Null stays null, because callers pass config values that may be
     * missing.
     */
    public static String translate(String text) {
        if (text == null) return null;
        String hex = HEX.matcher(text).replaceAll(m -> "§x" + m.group(1).replaceAll(".", "§$0"));
        return CODE.matcher(hex).replaceAll("§$1");
    }
}
