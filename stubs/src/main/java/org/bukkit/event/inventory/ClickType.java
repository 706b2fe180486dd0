// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, DOUBLE_CLICK, CREATIVE, NUMBER_KEY
}
