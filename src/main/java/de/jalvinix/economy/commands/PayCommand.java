package de.jalvinix.economy.commands;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /pay <player> <amount>. The sender pays the full amount, the recipient gets it less the
 * tax, and amounts at or above the confirmation threshold must be sent twice.
 */
public class PayCommand implements CommandExecutor, TabCompleter {

    private final HorizonsEconomy plugin;

    /**
     * The payment each sender still has to repeat. Commands run on the main thread only, so a
     * plain HashMap is enough.
     */
    private final Map<UUID, PendingPayment> pendingConfirmations = new HashMap<>();

    private record PendingPayment(UUID target, BigDecimal amount, long expiresAt) {}

    public PayCommand(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getConfigManager().sendMessage(sender, "error.players-only");
            return true;
        }

        if (!player.hasPermission("horizonseco.pay")) {
            plugin.getConfigManager().sendMessage(player, "error.no-permission");
            return true;
        }

        if (args.length < 2) {
            plugin.getConfigManager().sendMessage(player, "pay.usage");
            return true;
        }

        String targetName = args[0];

        OfflinePlayer target = EconomyAdminCommand.findTarget(targetName);

        // getOfflinePlayer(String) never returns null, so this check is what rejects unknown names.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getConfigManager().sendMessage(player, "error.player-not-found", "{player}", targetName);
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.getConfigManager().sendMessage(player, "pay.self");
            return true;
        }

        // An offline player may have no stored name. In that case the name as typed is shown.
        String displayName = target.getName() != null ? target.getName() : targetName;

        BigDecimal amount = BankCommand.parseAndValidateAmount(plugin, player, args[1]);
        if (amount == null) return true;

        PlayerAccount senderAccount = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (senderAccount == null) {
            plugin.getConfigManager().sendMessage(player, "error.no-account", "{player}", player.getName());
            return true;
        }

        PlayerAccount targetAccount = plugin.getAccountManager().getAccount(target.getUniqueId());
        if (targetAccount == null) {
            plugin.getConfigManager().sendMessage(player, "error.no-account", "{player}", displayName);
            return true;
        }

        if (!targetAccount.isAcceptingPayments()) {
            plugin.getConfigManager().sendMessage(player, "pay.not-accepting", "{player}", displayName);
            return true;
        }

        if (senderAccount.getBalance().compareTo(amount) < 0) {
            plugin.getConfigManager().sendMessage(player, "error.not-enough-money",
                "{balance}", plugin.getConfigManager().formatMoney(senderAccount.getBalance()));
            return true;
        }

        // The tax is rounded down, so below a 100% rate the recipient always gets something.
        BigDecimal tax = BigDecimal.ZERO;
        double taxRate = plugin.getConfigManager().getTaxRate();
        if (plugin.getConfigManager().isTaxEnabled()) {
            tax = amount.multiply(BigDecimal.valueOf(taxRate)).divide(BigDecimal.valueOf(100),
                plugin.getConfigManager().getDecimalPlaces(), RoundingMode.DOWN);
        }
        BigDecimal received = amount.subtract(tax);

        BigDecimal maxBalance = plugin.getConfigManager().getMaxBalance();
        if (targetAccount.getBalance().add(received).compareTo(maxBalance) > 0) {
            plugin.getConfigManager().sendMessage(player, "error.would-exceed-max");
            return true;
        }

        // Asked only after every check has passed, so a confirmed payment does not fail on
        // something the first call could have reported.
        BigDecimal threshold = plugin.getConfigManager().getPayConfirmThreshold();
        if (plugin.getConfigManager().isPayConfirmEnabled() && amount.compareTo(threshold) >= 0) {
            // Removed in any case, so an expired or different request never lingers.
            PendingPayment pending = pendingConfirmations.remove(player.getUniqueId());
            boolean confirmed = pending != null
                && pending.target().equals(target.getUniqueId())
                && pending.amount().compareTo(amount) == 0
                && System.currentTimeMillis() <= pending.expiresAt();
            if (!confirmed) {
                int timeout = plugin.getConfigManager().getPayConfirmTimeoutSeconds();
                pendingConfirmations.put(player.getUniqueId(), new PendingPayment(
                    target.getUniqueId(), amount, System.currentTimeMillis() + timeout * 1000L));
                plugin.getConfigManager().sendMessage(player, "pay.confirm",
                    "{player}", displayName,
                    "{amount}", plugin.getConfigManager().formatMoney(amount),
                    "{seconds}", String.valueOf(timeout));
                return true;
            }
        }

        if (!plugin.getAccountManager().withdraw(player.getUniqueId(), amount)) {
            plugin.getConfigManager().sendMessage(player, "error.transaction-failed");
            return true;
        }

        // deposit refuses a zero amount, which a tax rate of 100% or more leaves.
        if (!plugin.getAccountManager().deposit(target.getUniqueId(), received)) {
            // The withdrawal is undone, so a refused deposit costs the sender nothing.
            plugin.getAccountManager().deposit(player.getUniqueId(), amount);
            plugin.getConfigManager().sendMessage(player, "error.transaction-failed");
            return true;
        }

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        String formattedReceived = plugin.getConfigManager().formatMoney(received);

        if (tax.signum() > 0) {
            String formattedTax = plugin.getConfigManager().formatMoney(tax);
            String destination = plugin.getConfigManager().getTaxDestination();
            if (!destination.equalsIgnoreCase("remove")) {
                // The name cache covers every player who has joined, without a lookup by Bukkit.
                UUID taxTarget = plugin.getOfflinePlayerCache().get(destination.toLowerCase());
                if (taxTarget != null) {
                    plugin.getAccountManager().deposit(taxTarget, tax);
                }
            }

            plugin.getTransactionLogger().logPaymentWithTax(player.getName(), player.getUniqueId(),
                displayName, target.getUniqueId(), formattedAmount, formattedTax,
                String.valueOf(taxRate));
            plugin.getConfigManager().sendMessage(player, "pay.sent-taxed",
                "{player}", displayName,
                "{amount}", formattedAmount,
                "{tax}", formattedTax,
                "{received}", formattedReceived);
        } else {
            plugin.getTransactionLogger().logPayment(player.getName(), player.getUniqueId(),
                displayName, target.getUniqueId(), formattedAmount);
            plugin.getConfigManager().sendMessage(player, "pay.sent",
                "{player}", displayName,
                "{amount}", formattedAmount);
        }

        Player targetOnline = target.getPlayer();
        if (targetOnline != null && targetOnline.isOnline()) {
            plugin.getConfigManager().sendMessage(targetOnline, "pay.received",
                "{player}", player.getName(),
                "{amount}", formattedReceived);
        } else if (plugin.getConfigManager().isOfflineNotificationsEnabled()) {
            // Kept on the account and saved with it, so the join notice survives a restart.
            targetAccount.addOfflinePayment(player.getName(), received);
            plugin.getAccountManager().markDirty(target.getUniqueId());
        }

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("horizonseco.pay")) return List.of();

        if (args.length == 1) {
            // The name cache is lowercased, so the input is lowercased to match.
            String input = args[0].toLowerCase();
            return plugin.getOfflinePlayerCache().keySet().stream()
                .filter(name -> name.startsWith(input))
                .sorted()
                .limit(50)
                .collect(Collectors.toList());
        }
        if (args.length == 2) {
            // This is a display hint only, not a real value.
            return List.of("<amount>");
        }
        return List.of();
    }
}
