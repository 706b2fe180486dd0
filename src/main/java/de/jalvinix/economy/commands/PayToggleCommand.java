/*
 * Flips the calling player's payment-acceptance flag after checking sender type, permission and
 * account, marks the account for saving, and tells the player which state is now in effect.
 */
package de.jalvinix.economy.commands;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /paytoggle. It switches whether the player accepts /pay payments, which PayCommand
 * checks on the recipient's account.
 */
public class PayToggleCommand implements CommandExecutor {

    private final HorizonsEconomy plugin;

    public PayToggleCommand(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only a player has an account to toggle, so other senders such as the console get the
        // players-only message.
        if (!(sender instanceof Player player)) {
            plugin.getConfigManager().sendMessage(sender, "error.players-only");
            return true;
        }

        if (!player.hasPermission("horizonseco.paytoggle")) {
            plugin.getConfigManager().sendMessage(player, "error.no-permission");
            return true;
        }

        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        // With no account there is no flag to flip, so the command stops without changing
        // anything.
        if (account == null) {
            plugin.getConfigManager().sendMessage(player, "error.no-account", "{player}", player.getName());
            return true;
        }

        // Each call inverts the stored value, so repeated calls alternate: accepting becomes
        // refusing and the next call turns it back.
        boolean accepting = !account.isAcceptingPayments();
        account.setAcceptingPayments(accepting);
        // The flag is stored with the account, so it survives a restart.
        plugin.getAccountManager().markDirty(player.getUniqueId());

        plugin.getConfigManager().sendMessage(player, accepting ? "paytoggle.enabled" : "paytoggle.disabled");
        return true;
    }
}
