/*
 * Converts wallet money into a banknote item through a chain of guard clauses, each of which sends
 * one configured message and stops the command. The sender type, permission, banknote switch,
 * argument count, amount, configured limits, account, balance and a free inventory slot are all
 * checked, in that order, before any money moves. Only after that is the note built, the money
 * withdrawn, the item handed over, and the creation logged and reported. Every path returns true,
 * so Bukkit never prints the command's usage text.
 */
package de.jalvinix.economy.commands;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /withdraw. Turns wallet money into a banknote item that BanknoteListener redeems.
 */
public class WithdrawCommand implements CommandExecutor, TabCompleter {

    private final HorizonsEconomy plugin;

    public WithdrawCommand(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getConfigManager().sendMessage(sender, "error.players-only");
            return true;
        }

        if (!player.hasPermission("horizonseco.withdraw")) {
            plugin.getConfigManager().sendMessage(player, "error.no-permission");
            return true;
        }

        if (!plugin.getConfigManager().isBanknotesEnabled()) {
            plugin.getConfigManager().sendMessage(player, "withdraw.disabled");
            return true;
        }

        if (args.length < 1) {
            plugin.getConfigManager().sendMessage(player, "withdraw.usage");
            return true;
        }

        // The limits are compared against the already rounded amount, the one the note will carry.
        BigDecimal amount = BankCommand.parseAndValidateAmount(plugin, player, args[0]);
        // A null amount ends the command without any further message from this method.
        if (amount == null) return true;

        BigDecimal minAmount = plugin.getConfigManager().getBanknoteMinAmount();
        // Both limits are inclusive and compareTo ignores scale, so with a minimum of 10.00 a
        // request for 10 passes.
        if (amount.compareTo(minAmount) < 0) {
            plugin.getConfigManager().sendMessage(player, "withdraw.below-min",
                "{amount}", plugin.getConfigManager().formatMoney(minAmount));
            return true;
        }

        BigDecimal maxAmount = plugin.getConfigManager().getBanknoteMaxAmount();
        if (amount.compareTo(maxAmount) > 0) {
            plugin.getConfigManager().sendMessage(player, "withdraw.above-max",
                "{amount}", plugin.getConfigManager().formatMoney(maxAmount));
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(player, "error.no-account",
                "{player}", player.getName());
            return true;
        }

        // This only checks the balance in advance, and withdraw below may still refuse. That case
        // gets the same failure message as a note that could not be built.
        if (account.getBalance().compareTo(amount) < 0) {
            plugin.getConfigManager().sendMessage(player, "error.not-enough-money",
                "{balance}", plugin.getConfigManager().formatMoney(account.getBalance()));
            return true;
        }

        // Checked before the money moves, because addItem only hands back a note that does not fit
        // and the money would be gone. Notes never stack, each carrying its own id, so only an
        // empty slot will do.
        if (player.getInventory().firstEmpty() == -1) {
            plugin.getConfigManager().sendMessage(player, "withdraw.inventory-full");
            return true;
        }

        // The note is built before the withdrawal, so a note that cannot be built costs nothing.
        ItemStack banknote = plugin.getBanknoteManager().createBanknote(amount, player.getName());
        // The || short-circuits, so withdraw runs only when a note exists. A refused withdrawal
        // leaves the built note unused and never given out.
        if (banknote == null || !plugin.getAccountManager().withdraw(player.getUniqueId(), amount)) {
            plugin.getConfigManager().sendMessage(player, "error.transaction-failed");
            return true;
        }

        // The leftovers map that addItem returns is not read, because the empty slot found above
        // is where the note goes.
        player.getInventory().addItem(banknote);

        // Formatted once, so the log entry and the player message show the same text.
        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        plugin.getTransactionLogger().logBanknoteCreate(player.getName(), player.getUniqueId(), formattedAmount);
        plugin.getConfigManager().sendMessage(player, "withdraw.success",
            "{amount}", formattedAmount);

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                @NotNull String label, @NotNull String[] args) {
        if (args.length == 1) {
            // Only the first argument gets a hint, and that hint is just a placeholder.
            return List.of("<amount>");
        }
        return List.of();
    }
}
