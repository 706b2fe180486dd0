// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage, String permission, Plugin plugin) {
        super(usage, permission);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    /**
     * An executor never set gives null here; Bukkit falls back to the owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
