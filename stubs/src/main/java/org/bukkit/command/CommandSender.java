// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String node);
}
