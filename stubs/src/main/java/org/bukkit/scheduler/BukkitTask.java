// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
