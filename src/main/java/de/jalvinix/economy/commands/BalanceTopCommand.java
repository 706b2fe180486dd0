package de.jalvinix.economy.commands;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.managers.BalanceTopManager;
import de.jalvinix.economy.utils.Util;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /balancetop [page]. It shows the ranking BalanceTopManager last published, so it never
 * sorts accounts itself and may lag behind balances by one update interval.
 */
public class BalanceTopCommand implements CommandExecutor, TabCompleter {

    /**
     * Pixel width that "rank. name" plus its dots is filled up to, so every amount starts in the
     * same column. A 16-character name with a three-digit rank stays below it.
     */
    private static final int NAME_COLUMN_WIDTH = 150;

    private final HorizonsEconomy plugin;

    public BalanceTopCommand(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The console may run this too, since the ranking belongs to no one.
        if (!sender.hasPermission("horizonseco.balancetop")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        BalanceTopManager topManager = plugin.getBalanceTopManager();
        List<BalanceTopManager.TopEntry> entries = topManager.getTopEntries();
        if (entries.isEmpty()) {
            plugin.getConfigManager().sendMessage(sender, "balancetop.empty");
            return true;
        }

        int totalPages = topManager.getTotalPages();
        int page = 1;
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                // Zero fails the range check below, so a non-number gets the same message.
                page = 0;
            }
            if (page < 1 || page > totalPages) {
                plugin.getConfigManager().sendMessage(sender, "balancetop.invalid-page",
                    "{page}", args[0],
                    "{pages}", String.valueOf(totalPages));
                return true;
            }
        }

        plugin.getConfigManager().sendMessage(sender, "balancetop.header",
            "{page}", String.valueOf(page),
            "{pages}", String.valueOf(totalPages));

        int perPage = topManager.getEntriesPerPage();
        int end = Math.min(page * perPage, entries.size());
        for (int i = (page - 1) * perPage; i < end; i++) {
            BalanceTopManager.TopEntry entry = entries.get(i);
            String rank = String.valueOf(i + 1);
            // Colour codes measure zero width, so the plain "rank. name" measures the same as the
            // coloured text of balancetop.entry, as long as that part is not bold.
            String dots = Util.getAlignmentDots(rank + ". " + entry.getPlayerName(), NAME_COLUMN_WIDTH);
            plugin.getConfigManager().sendMessage(sender, "balancetop.entry",
                "{rank}", rank,
                "{player}", entry.getPlayerName(),
                "{dots}", dots,
                "{balance}", plugin.getConfigManager().formatMoney(entry.getBalance()));
        }

        plugin.getConfigManager().sendMessage(sender, "balancetop.total",
            "{total}", plugin.getConfigManager().formatMoney(topManager.getTotalServerBalance()));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                @NotNull String label, @NotNull String[] args) {
        if (args.length == 1 && sender.hasPermission("horizonseco.balancetop")) {
            return IntStream.rangeClosed(1, plugin.getBalanceTopManager().getTotalPages())
                .mapToObj(String::valueOf)
                .filter(page -> page.startsWith(args[0]))
                .collect(Collectors.toList());
        }
        return List.of();
    }
}
