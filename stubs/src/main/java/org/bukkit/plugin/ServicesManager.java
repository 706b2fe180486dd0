// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Class<?> service, Object provider);
    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);
}
