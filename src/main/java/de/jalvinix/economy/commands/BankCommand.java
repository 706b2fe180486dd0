/*
 * Handles /bank, which moves money between a player's wallet balance and bank balance. Before any
 * subcommand, it checks for a player sender, the horizonseco.bank permission and that the bank is
 * enabled; with no arguments it opens the bank GUI. For deposit or withdraw, each handler checks
 * its own permission and parses the amount through parseAndValidateAmount. It then checks the
 * configured minimum, the source funds and the destination cap before calling AccountManager, and
 * logs and messages only when that call succeeds. Subcommand names are matched case-insensitively
 * against English and German aliases.
 */
package de.jalvinix.economy.commands;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;
import de.jalvinix.economy.utils.Util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BankCommand implements CommandExecutor, TabCompleter {

    private final HorizonsEconomy plugin;

    /**
     * Compared against the lowercased first argument, so "Deposit" and "EINZAHLEN" both match.
     */
    private static final Set<String> DEPOSIT_ALIASES = Set.of("deposit", "einzahlen");
    private static final Set<String> WITHDRAW_ALIASES = Set.of("withdraw", "auszahlen");

    public BankCommand(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getConfigManager().sendMessage(sender, "error.players-only");
            return true;
        }

        if (!player.hasPermission("horizonseco.bank")) {
            plugin.getConfigManager().sendMessage(player, "error.no-permission");
            return true;
        }

        if (!plugin.getConfigManager().isBankEnabled()) {
            plugin.getConfigManager().sendMessage(player, "error.bank-disabled");
            return true;
        }

        if (args.length == 0) {
            plugin.getBankGUI().open(player);
            return true;
        }

        String sub = args[0].toLowerCase();

        if (DEPOSIT_ALIASES.contains(sub)) {
            return handleDeposit(player, args);
        }

        if (WITHDRAW_ALIASES.contains(sub)) {
            return handleWithdraw(player, args);
        }

        // An unrecognised subcommand gets the usage message rather than a false return, so
        // Bukkit's own usage text is never shown.
        plugin.getConfigManager().sendMessage(player, "bank.usage");
        return true;
    }

    private boolean handleDeposit(Player player, String[] args) {
        if (!player.hasPermission("horizonseco.bank.deposit")) {
            plugin.getConfigManager().sendMessage(player, "error.no-permission");
            return true;
        }

        if (args.length < 2) {
            plugin.getConfigManager().sendMessage(player, "bank.usage");
            return true;
        }

        // A null result means parseAndValidateAmount has already messaged the player.
        BigDecimal amount = parseAndValidateAmount(plugin, player, args[1]);
        if (amount == null) return true;

        BigDecimal minDeposit = plugin.getConfigManager().getBankMinDeposit();
        // The minimum is checked against the rounded amount returned by the parser, not the raw
        // input.
        if (amount.compareTo(minDeposit) < 0) {
            plugin.getConfigManager().sendMessage(player, "error.bank-min-deposit",
                "{amount}", plugin.getConfigManager().formatMoney(minDeposit));
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(player, "error.no-account");
            return true;
        }

        // The wallet must cover the amount; an amount equal to the balance passes.
        if (account.getBalance().compareTo(amount) < 0) {
            plugin.getConfigManager().sendMessage(player, "error.not-enough-money",
                "{balance}", plugin.getConfigManager().formatMoney(account.getBalance()));
            return true;
        }

        BigDecimal maxBankBalance = plugin.getConfigManager().getBankMaxBalance();
        // The post-deposit bank balance may reach the cap but not exceed it. With a bank balance
        // of 900 and a maximum of 1000, depositing 100 passes and 101 is rejected.
        if (account.getBankBalance().add(amount).compareTo(maxBankBalance) > 0) {
            plugin.getConfigManager().sendMessage(player, "error.bank-max-balance",
                "{max}", plugin.getConfigManager().formatMoney(maxBankBalance));
            return true;
        }

        // The manager can still refuse after these checks pass; its false result becomes
        // transaction-failed, with nothing logged.
        boolean success = plugin.getAccountManager().bankDeposit(player.getUniqueId(), amount);
        if (!success) {
            plugin.getConfigManager().sendMessage(player, "error.transaction-failed");
            return true;
        }

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        // Read after bankDeposit returns, so the message and log show whatever the account holds
        // at that point.
        String formattedBankBalance = plugin.getConfigManager().formatMoney(account.getBankBalance());

        plugin.getTransactionLogger().logBankDeposit(
            player.getName(),
            player.getUniqueId(),
            formattedAmount,
            formattedBankBalance
        );

        plugin.getConfigManager().sendMessage(player, "bank.deposit-success",
            "{amount}", formattedAmount,
            "{balance}", formattedBankBalance);

        return true;
    }

    private boolean handleWithdraw(Player player, String[] args) {
        if (!player.hasPermission("horizonseco.bank.withdraw")) {
            plugin.getConfigManager().sendMessage(player, "error.no-permission");
            return true;
        }

        if (args.length < 2) {
            plugin.getConfigManager().sendMessage(player, "bank.usage");
            return true;
        }

        BigDecimal amount = parseAndValidateAmount(plugin, player, args[1]);
        if (amount == null) return true;

        BigDecimal minWithdraw = plugin.getConfigManager().getBankMinWithdraw();
        if (amount.compareTo(minWithdraw) < 0) {
            plugin.getConfigManager().sendMessage(player, "error.bank-min-withdraw",
                "{amount}", plugin.getConfigManager().formatMoney(minWithdraw));
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(player, "error.no-account");
            return true;
        }

        // The bank balance must cover the withdrawal, and equal amounts are allowed.
        if (account.getBankBalance().compareTo(amount) < 0) {
            plugin.getConfigManager().sendMessage(player, "error.bank-insufficient-funds",
                "{balance}", plugin.getConfigManager().formatMoney(account.getBankBalance()));
            return true;
        }

        BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
        // The withdrawal is rejected if it would push the wallet over the global maximum. With a
        // wallet of 990 and a maximum of 1000, withdrawing 20 would give 1010 and is refused.
        if (account.getBalance().add(amount).compareTo(maxBalance) > 0) {
            plugin.getConfigManager().sendMessage(player, "error.would-exceed-max");
            return true;
        }

        boolean success = plugin.getAccountManager().bankWithdraw(player.getUniqueId(), amount);
        if (!success) {
            plugin.getConfigManager().sendMessage(player, "error.transaction-failed");
            return true;
        }

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        String formattedBankBalance = plugin.getConfigManager().formatMoney(account.getBankBalance());

        plugin.getTransactionLogger().logBankWithdraw(
            player.getName(),
            player.getUniqueId(),
            formattedAmount,
            formattedBankBalance
        );

        plugin.getConfigManager().sendMessage(player, "bank.withdraw-success",
            "{amount}", formattedAmount,
            "{balance}", formattedBankBalance);

        return true;
    }

    /**
     * Package-visible and static, so other commands in this package can share the same parsing.
     * The steps run in order: parse, reject non-positive values, reject values above the max
     * balance, then round to the configured places. Each failure sends its own message and returns
     * null, and callers receive the rounded value.
     */
    static BigDecimal parseAndValidateAmount(HorizonsEconomy plugin, Player player, String input) {
        BigDecimal amount;
        // BigDecimal's constructor rejects input such as "abc" or "1,5" with
        // NumberFormatException, but it accepts exponent forms, so "1e3" parses as 1000.
        try {
            amount = new BigDecimal(input);
        } catch (NumberFormatException e) {
            plugin.getConfigManager().sendMessage(player, "error.invalid-amount",
                "{amount}", input);
            return null;
        }

        // Both zero and negative values, such as "0" or "-5", are rejected.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            plugin.getConfigManager().sendMessage(player, "error.amount-must-be-positive");
            return null;
        }

        // No amount above the max balance can be moved, and rejecting it here keeps an exponent
        // such as "1e999999999" from being expanded by the rounding below.
        if (amount.compareTo(plugin.getConfigManager().getMaxBalance()) > 0) {
            plugin.getConfigManager().sendMessage(player, "error.would-exceed-max");
            return null;
        }

        int decimalPlaces = plugin.getConfigManager().getDecimalPlaces();
        String roundingMode = plugin.getConfigManager().getRoundingMode();
        BigDecimal rounded = Util.applyRounding(amount, decimalPlaces, roundingMode);
        // A null result from applyRounding is reported as too many decimal places for the
        // configured precision.
        if (rounded == null) {
            plugin.getConfigManager().sendMessage(player, "error.too-many-decimals",
                "{decimals}", String.valueOf(decimalPlaces));
            return null;
        }

        return rounded;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                @NotNull String label, @NotNull String[] args) {
        if (args.length == 1) {
            // The first argument is completed by case-insensitive prefix over all four aliases, so
            // "e" suggests only "einzahlen".
            return List.of("deposit", "withdraw", "einzahlen", "auszahlen").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        if (args.length == 2) {
            // The second argument gets only a placeholder hint, since no actual amounts are
            // suggested.
            return List.of("<amount>");
        }
        return List.of();
    }
}
