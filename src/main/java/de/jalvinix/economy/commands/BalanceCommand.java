/*
 * Handles /balance. With no arguments it shows the sender's own balance, which requires a player
 * sender and the horizonseco.balance permission. With a name it shows that player's balance, gated
 * by horizonseco.balance.others, resolving the name through Bukkit's offline-player lookups and
 * rejecting players who have never joined. Every reply goes through config message keys with
 * placeholders, and tab completion suggests names from the plugin's lowercased name cache.
 */
package de.jalvinix.economy.commands;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BalanceCommand implements CommandExecutor, TabCompleter {

    private final HorizonsEconomy plugin;

    public BalanceCommand(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The no-argument form needs a Player, because the console has no UUID to look an account
        // up by.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                plugin.getConfigManager().sendMessage(sender, "error.players-only");
                return true;
            }

            if (!player.hasPermission("horizonseco.balance")) {
                plugin.getConfigManager().sendMessage(player, "error.no-permission");
                return true;
            }

            PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
            if (account == null) {
                plugin.getConfigManager().sendMessage(player, "error.no-account");
                return true;
            }

            plugin.getConfigManager().sendMessage(player, "balance.self",
                "{balance}", plugin.getConfigManager().formatMoney(account.getBalance()));
            return true;
        }

        // Any argument count of one or more takes this path; arguments after the first are
        // ignored.
        if (!sender.hasPermission("horizonseco.balance.others")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        String targetName = args[0];

        // getOfflinePlayerIfCached returns null for unknown names, so the lookup falls back to
        // getOfflinePlayer(String), which always returns an object, even for a name that has never
        // joined.
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) {
            target = Bukkit.getOfflinePlayer(targetName);
        }

        // This check catches the placeholder object returned for a never-seen name, while still
        // allowing a player who is online.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getConfigManager().sendMessage(sender, "error.player-not-found",
                "{player}", targetName);
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(target.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(sender, "error.no-account",
                "{player}", target.getName() != null ? target.getName() : targetName);
            return true;
        }

        // getName can be null for an offline player object, so the name as typed is shown instead.
        String displayName = target.getName() != null ? target.getName() : targetName;
        plugin.getConfigManager().sendMessage(sender, "balance.other",
            "{player}", displayName,
            "{balance}", plugin.getConfigManager().formatMoney(account.getBalance()));

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                @NotNull String label, @NotNull String[] args) {
        // Suggestions appear only for the first argument and only to senders who may view others.
        // Keys are already lowercase, so input "Al" matches "alex" and "alice"; results are sorted
        // and capped at 50.
        if (args.length == 1 && sender.hasPermission("horizonseco.balance.others")) {
            String input = args[0].toLowerCase();
            return plugin.getOfflinePlayerCache().keySet().stream()
                .filter(name -> name.startsWith(input))
                .sorted()
                .limit(50)
                .collect(Collectors.toList());
        }
        return List.of();
    }
}
