// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.event;

/**
 * Names the listeners of one event type: registerEvents files a handler under the list the
 * parameter type's static getHandlerList() returns, callEvent looks up event.getHandlers().
 * The registrations themselves live in the server, so a new server starts with none.
 */
public class HandlerList {
}
