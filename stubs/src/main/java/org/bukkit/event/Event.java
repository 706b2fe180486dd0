// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.event;

/** The server dispatches an event to the listeners registered under getHandlers(). */
public abstract class Event {
    public abstract HandlerList getHandlers();
}
