package de.jalvinix.economy.listeners;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Sets up a joining player's account and name, and shows the payments received while offline.
 */
public class PlayerListener implements Listener {

    private final HorizonsEconomy plugin;

    public PlayerListener(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // The name is cached before the account is made, so a new player's creation is logged
        // under the name rather than the UUID.
        plugin.cachePlayerName(player.getName(), uuid);
        PlayerAccount account = plugin.getAccountManager().getOrCreateAccount(uuid, player.getName());

        if (!plugin.getConfigManager().isOfflineNotificationsEnabled() || !account.hasOfflinePayments()) return;

        // Delayed so the messages are not buried under the join messages.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A player who left in the meantime keeps the payments for the next join.
            if (!player.isOnline()) return;

            // Copied and cleared under the account's lock, so a payment added in between is neither
            // lost nor shown twice.
            List<PlayerAccount.OfflinePayment> payments;
            synchronized (account) {
                payments = new ArrayList<>(account.getOfflinePayments());
                account.clearOfflinePayments();
            }
            plugin.getAccountManager().markDirty(uuid);

            for (PlayerAccount.OfflinePayment payment : payments) {
                plugin.getConfigManager().sendMessage(player, "offline-payment.received",
                    "{player}", payment.getSenderName(),
                    "{amount}", plugin.getConfigManager().formatMoney(payment.getAmount()));
            }
        }, plugin.getConfigManager().getOfflineNotificationDelay());
    }
}
