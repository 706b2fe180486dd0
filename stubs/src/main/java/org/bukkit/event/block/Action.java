// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
