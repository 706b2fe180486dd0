// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void disablePlugin(Plugin plugin);
    /** Registers every @EventHandler method of the listener, by its parameter's event type. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the handlers of the event's type in priority order, on the calling thread. */
    void callEvent(Event event);
}
