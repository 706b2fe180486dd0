// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.command;

/** A command as plugin.yml declares it: the usage and the permission the server checks first. */
public class Command {
    private final String usage, permission;

    protected Command(String usage, String permission) {
        this.usage = usage;
        this.permission = permission;
    }

    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
}
