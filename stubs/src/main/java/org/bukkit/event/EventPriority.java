// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    LOW, NORMAL
}
