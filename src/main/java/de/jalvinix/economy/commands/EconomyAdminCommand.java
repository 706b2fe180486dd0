/*
 * Implements the admin side of the economy: one command whose first argument picks set, give,
 * take, reset or reload, plus tab completion for it. Every balance subcommand follows the same
 * chain: a base and a sub-permission check, an argument count check, target lookup through
 * findTarget, an account fetch from the plugin's account manager, amount parsing and validation,
 * and finally the balance change followed by messages to the sender and, if online, the target.
 * Set and reset write the balance on the account directly, then mark it dirty and log through the
 * transaction logger, while give and take delegate to the account manager's deposit and withdraw.
 * All user-facing text comes from message keys in the config manager.
 */
package de.jalvinix.economy.commands;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;
import de.jalvinix.economy.utils.Util;

import java.math.BigDecimal;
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

/**
 * <set|give|take|reset|reload> Admin-Subcommands for managing
 * player balances.
 *
 * Permissions: horizonseco.admin.set, horizonseco.admin.give, horizonseco.admin.take, horizonseco.admin.reset, horizonseco.admin.reload
 * Base permission (required for all subcommands): horizonseco.admin
 */
public class EconomyAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Single shared handle through which every handler reaches the config manager, account
     * manager, transaction logger and offline-player name cache; nothing is cached in this class
     * itself.
     */
    private final HorizonsEconomy plugin;

    public EconomyAdminCommand(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    // ── Command Routing ──────────────────────────────────────

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The base permission is checked before routing, so a sender needs both horizonseco.admin
        // and the specific sub-permission checked again inside each handler.
        if (!sender.hasPermission("horizonseco.admin")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lowercasing makes "SET" and "set" route the same way; every handler returns true, so
        // Bukkit never prints the plugin.yml usage text and all feedback comes from message keys.
        String sub = args[0].toLowerCase();
        return switch (sub) {
            case "set" -> handleSet(sender, args);
            case "give" -> handleGive(sender, args);
            case "take" -> handleTake(sender, args);
            case "reset" -> handleReset(sender, args);
            case "reload" -> handleReload(sender);
            default -> {
                showHelp(sender);
                yield true;
            }
        };
    }

    // ── Player Lookup ────────────────────────────────────────

    /**
     * Sucht den Ziel-Spieler: Erst gecachter Spieler,
     * dann OfflinePlayer-Lookup als Fallback.
     */
    static OfflinePlayer findTarget(String name) {
        // Zuerst gecachte Spieler prüfen
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // Bukkit.getOfflinePlayer(String) returns an object even for a name that has never joined,
        // so a non-null result proves nothing; callers must still test hasPlayedBefore or
        // isOnline.
        if (cached != null) return cached;
        // Fallback: OfflinePlayer-Lookup
        return Bukkit.getOfflinePlayer(name);
    }

    // ── set <player> <amount> ────────────────────────────────

    private boolean handleSet(CommandSender sender, String[] args) {
        if (!sender.hasPermission("horizonseco.admin.set")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        if (args.length < 3) {
            plugin.getConfigManager().sendMessage(sender, "admin.set-usage");
            return true;
        }

        OfflinePlayer target = findTarget(args[1]);
        // hasPlayedBefore() checks for persisted data; isOnline checks current status.
        // Only block if the player has NEVER played before AND is not online.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getConfigManager().sendMessage(sender, "error.player-not-found", "{player}", args[1]);
            return true;
        }

        // A player can pass the lookup yet have no loaded account, so a null here is reported
        // separately rather than creating one.
        PlayerAccount account = plugin.getAccountManager().getAccount(target.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(sender, "error.no-account", "{player}", args[1]);
            return true;
        }

        BigDecimal amount;
        try {
            // new BigDecimal accepts forms like "1e3" and "-5", so the sign, decimal-place and cap
            // checks below are needed after parsing succeeds.
            amount = new BigDecimal(args[2]);
        } catch (NumberFormatException e) {
            plugin.getConfigManager().sendMessage(sender, "error.invalid-amount", "{amount}", args[2]);
            return true;
        }

        // Set rejects only negatives, so "set <player> 0" is allowed and empties the account,
        // unlike give and take, which reject zero.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            plugin.getConfigManager().sendMessage(sender, "error.invalid-amount", "{amount}", args[2]);
            return true;
        }
        int dp = plugin.getConfigManager().getDecimalPlaces();
        // The decimal limit comes from config at each call, so changing it and reloading affects
        // the next command without touching this class.
        if (!Util.hasValidDecimalPlaces(amount, dp)) {
            plugin.getConfigManager().sendMessage(sender, "error.too-many-decimals",
                    "{decimals}", String.valueOf(dp));
            return true;
        }

        // Max-Balance Prüfung
        BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
        // Since set replaces the balance, only the amount itself is compared with the cap; with a
        // max of 1000, 1000 passes and 1000.01 is refused because only compareTo > 0 rejects.
        if (amount.compareTo(maxBalance) > 0) {
            plugin.getConfigManager().sendMessage(sender, "error.would-exceed-max",
                    "{player}", target.getName());
            return true;
        }

        // Writing the account directly skips the account manager's balance methods, so markDirty
        // must follow or the new value is not flagged for saving.
        account.setBalance(amount);
        plugin.getAccountManager().markDirty(target.getUniqueId());

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        // getName() can be null for an offline player whose name is not known to the server, so
        // the name typed by the sender is used in the log and messages instead.
        String targetName = target.getName() != null ? target.getName() : args[1];
        plugin.getTransactionLogger().logBalanceSet(targetName, target.getUniqueId(), formattedAmount);
        plugin.getConfigManager().sendMessage(sender, "admin.set",
                "{player}", targetName, "{amount}", formattedAmount);

        // getPlayer() is null when the target is offline; only then is the notification skipped,
        // and the admin's confirmation above is sent either way.
        Player targetOnline = target.getPlayer();
        if (targetOnline != null && targetOnline.isOnline()) {
            plugin.getConfigManager().sendMessage(targetOnline, "admin.target-set",
                    "{amount}", formattedAmount);
        }

        return true;
    }

    // ── give <player> <amount> ───────────────────────────────

    private boolean handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("horizonseco.admin.give")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        if (args.length < 3) {
            plugin.getConfigManager().sendMessage(sender, "admin.give-usage");
            return true;
        }

        OfflinePlayer target = findTarget(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getConfigManager().sendMessage(sender, "error.player-not-found", "{player}", args[1]);
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(target.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(sender, "error.no-account", "{player}", args[1]);
            return true;
        }

        BigDecimal amount;
        try {
            amount = new BigDecimal(args[2]);
        } catch (NumberFormatException e) {
            plugin.getConfigManager().sendMessage(sender, "error.invalid-amount", "{amount}", args[2]);
            return true;
        }

        // Zero and negatives are refused, since a give of 0 would change nothing and a negative
        // one would act as a take.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            plugin.getConfigManager().sendMessage(sender, "error.invalid-amount", "{amount}", args[2]);
            return true;
        }
        int dp = plugin.getConfigManager().getDecimalPlaces();
        if (!Util.hasValidDecimalPlaces(amount, dp)) {
            plugin.getConfigManager().sendMessage(sender, "error.too-many-decimals",
                    "{decimals}", String.valueOf(dp));
            return true;
        }

        BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
        // The cap applies to the resulting balance, not to the amount given. With balance 900 and
        // max 1000, giving 150 (total 1050) is refused, while giving 100 (exactly 1000) passes
        // because only compareTo > 0 rejects. An amount above the cap is refused before the
        // addition, which would expand an exponent such as "1e999999999" to all its digits.
        if (amount.compareTo(maxBalance) > 0 || account.getBalance().add(amount).compareTo(maxBalance) > 0) {
            plugin.getConfigManager().sendMessage(sender, "error.would-exceed-max",
                    "{player}", target.getName());
            return true;
        }

        // Unlike set, the change goes through the account manager's deposit; no dirty flag or
        // transaction log call is made here, so any saving or logging is left to deposit.
        plugin.getAccountManager().deposit(target.getUniqueId(), amount);

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        String targetName = target.getName() != null ? target.getName() : args[1];
        plugin.getConfigManager().sendMessage(sender, "admin.give",
                "{player}", targetName, "{amount}", formattedAmount);

        Player targetOnline = target.getPlayer();
        if (targetOnline != null && targetOnline.isOnline()) {
            plugin.getConfigManager().sendMessage(targetOnline, "admin.target-give",
                    "{amount}", formattedAmount);
        }

        return true;
    }

    // ── take <player> <amount> ───────────────────────────────

    private boolean handleTake(CommandSender sender, String[] args) {
        if (!sender.hasPermission("horizonseco.admin.take")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        if (args.length < 3) {
            plugin.getConfigManager().sendMessage(sender, "admin.take-usage");
            return true;
        }

        OfflinePlayer target = findTarget(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getConfigManager().sendMessage(sender, "error.player-not-found", "{player}", args[1]);
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(target.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(sender, "error.no-account", "{player}", args[1]);
            return true;
        }

        BigDecimal amount;
        try {
            amount = new BigDecimal(args[2]);
        } catch (NumberFormatException e) {
            plugin.getConfigManager().sendMessage(sender, "error.invalid-amount", "{amount}", args[2]);
            return true;
        }

        // As with give, only strictly positive amounts are accepted; direction comes from the
        // subcommand, never from the sign.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            plugin.getConfigManager().sendMessage(sender, "error.invalid-amount", "{amount}", args[2]);
            return true;
        }
        int dp = plugin.getConfigManager().getDecimalPlaces();
        if (!Util.hasValidDecimalPlaces(amount, dp)) {
            plugin.getConfigManager().sendMessage(sender, "error.too-many-decimals",
                    "{decimals}", String.valueOf(dp));
            return true;
        }

        // The balance must cover the whole amount, so taking exactly the balance is allowed: with
        // 50 held, take 50 leaves 0 and take 50.01 is refused.
        if (account.getBalance().compareTo(amount) < 0) {
            plugin.getConfigManager().sendMessage(sender, "error.not-enough-money",
                    "{balance}", plugin.getConfigManager().formatMoney(account.getBalance()),
                    "{player}", target.getName());
            return true;
        }

        // Withdrawal goes through the account manager; the balance check above is what keeps the
        // result from dropping below zero here.
        plugin.getAccountManager().withdraw(target.getUniqueId(), amount);

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        String targetName = target.getName() != null ? target.getName() : args[1];
        plugin.getConfigManager().sendMessage(sender, "admin.take",
                "{player}", targetName, "{amount}", formattedAmount);

        Player targetOnline = target.getPlayer();
        if (targetOnline != null && targetOnline.isOnline()) {
            plugin.getConfigManager().sendMessage(targetOnline, "admin.target-take",
                    "{amount}", formattedAmount);
        }

        return true;
    }

    // ── reset <player> ───────────────────────────────────────

    private boolean handleReset(CommandSender sender, String[] args) {
        if (!sender.hasPermission("horizonseco.admin.reset")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        if (args.length < 2) {
            plugin.getConfigManager().sendMessage(sender, "admin.reset-usage");
            return true;
        }

        OfflinePlayer target = findTarget(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getConfigManager().sendMessage(sender, "error.player-not-found", "{player}", args[1]);
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(target.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(sender, "error.no-account", "{player}", args[1]);
            return true;
        }

        // The reset value is read from config at each call rather than stored, so a reload changes
        // what later resets write.
        BigDecimal defaultBalance = plugin.getConfigManager().getDefaultBalance();
        BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
        int dp = plugin.getConfigManager().getDecimalPlaces();

        // The configured default is checked against the configured cap and decimal places before
        // use, so a bad config value produces an error message instead of being written into an
        // account.
        if (!Util.isValidDefaultBalance(defaultBalance, maxBalance, dp)) {
            plugin.getConfigManager().sendMessage(sender, "error.invalid-default-balance");
            return true;
        }
        // Same pattern as set: direct write, then markDirty, then a dedicated reset log entry.
        account.setBalance(defaultBalance);
        plugin.getAccountManager().markDirty(target.getUniqueId());

        String targetName = target.getName() != null ? target.getName() : args[1];
        String formattedAmount = plugin.getConfigManager().formatMoney(defaultBalance);
        plugin.getTransactionLogger().logBalanceReset(targetName, target.getUniqueId(), formattedAmount);
        plugin.getConfigManager().sendMessage(sender, "admin.reset",
                "{player}", targetName, "{amount}", formattedAmount);

        Player targetOnline = target.getPlayer();
        if (targetOnline != null && targetOnline.isOnline()) {
            plugin.getConfigManager().sendMessage(targetOnline, "admin.target-reset",
                    "{amount}", formattedAmount);
        }

        return true;
    }

    // ── reload ───────────────────────────────────────────────

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("horizonseco.admin.reload")) {
            plugin.getConfigManager().sendMessage(sender, "error.no-permission");
            return true;
        }

        // The reload runs before the confirmation is sent, and the confirmation is looked up
        // through the config manager only after the reload has finished.
        plugin.reload();
        plugin.getConfigManager().sendMessage(sender, "admin.reloaded");
        return true;
    }

    // ── Help ──────────────────────────────────────────────────

    private void showHelp(CommandSender sender) {
        // getRawMessage may return null for a missing key; such lines are skipped, so an
        // incomplete messages file shortens the help instead of printing "null".
        String header = plugin.getConfigManager().getRawMessage("admin.help-header");
        if (header != null) sender.sendMessage(header);

        // The order of this list fixes the order of the help lines shown to the sender.
        List<String> keys = List.of(
                "admin.help-set",
                "admin.help-give",
                "admin.help-take",
                "admin.help-reset",
                "admin.help-reload"
        );
        for (String k : keys) {
            String line = plugin.getConfigManager().getRawMessage(k);
            if (line != null) sender.sendMessage(line);
        }
    }

    // ── Tab Completion ───────────────────────────────────────

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Without the base permission nothing is suggested, matching the refusal in onCommand.
        if (!sender.hasPermission("horizonseco.admin")) return List.of();

        if (args.length == 1) {
            // Subcommand names are filtered by the lowercased prefix typed so far, so "G" suggests
            // "give".
            return List.of("set", "give", "take", "reset", "reload").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("set") || sub.equals("give") || sub.equals("take") || sub.equals("reset")) {
                String input = args[1].toLowerCase();
                // Suggestions come from the plugin's offline-player cache keys; the input is
                // lowercased, so a key matches only if it starts with that lowercase prefix.
                // Results are sorted and limited to 50 to keep the list manageable on large
                // servers.
                return plugin.getOfflinePlayerCache().keySet().stream()
                        .filter(name -> name.startsWith(input))
                        .sorted()
                        .limit(50)
                        .collect(Collectors.toList());
            }
        }
        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            // Reset takes no amount, so only set, give and take get the "<amount>" placeholder in
            // the third position.
            if (sub.equals("set") || sub.equals("give") || sub.equals("take")) {
                return List.of("<amount>");
            }
        }
        // Any deeper or unknown argument position returns an empty list rather than null, which
        // stops Bukkit from falling back to online player names.
        return List.of();
    }

}
