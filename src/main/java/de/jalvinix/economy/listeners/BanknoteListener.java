package de.jalvinix.economy.listeners;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.managers.BanknoteManager;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Redeems a banknote when a player right-clicks with it in the main hand.
 */
public class BanknoteListener implements Listener {

    private final HorizonsEconomy plugin;

    public BanknoteListener(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    // Not ignoreCancelled: the server fires right clicks into the air already cancelled.
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The event fires once per hand, so the off-hand call is skipped to redeem only once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        BanknoteManager banknoteManager = plugin.getBanknoteManager();
        ItemStack item = event.getItem();
        if (!banknoteManager.isBanknote(item)) return;

        // Cancelled on every banknote path, so the paper is never used on the clicked block.
        event.setCancelled(true);
        Player player = event.getPlayer();

        BigDecimal amount = banknoteManager.getBanknoteAmount(item);
        if (amount == null) {
            plugin.getConfigManager().sendMessage(player, "banknote.invalid");
            return;
        }

        String noteUuid = banknoteManager.getBanknoteUuid(item);
        if (!banknoteManager.tryRedeem(noteUuid)) {
            plugin.getConfigManager().sendMessage(player, "banknote.already-redeemed");
            return;
        }

        // The note stays in the hand and valid, so it can be redeemed once the wallet has room.
        if (!plugin.getAccountManager().deposit(player.getUniqueId(), amount)) {
            banknoteManager.unmarkRedeemed(noteUuid);
            plugin.getConfigManager().sendMessage(player, "banknote.would-exceed-max");
            return;
        }

        // Written back explicitly, because the stack handed out may be a copy and a stack of zero
        // is not cleared everywhere.
        ItemStack hand = player.getInventory().getItemInMainHand();
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        plugin.getTransactionLogger().logBanknoteRedeem(player.getName(), player.getUniqueId(), formattedAmount);
        plugin.getConfigManager().sendMessage(player, "banknote.redeemed",
            "{amount}", formattedAmount);
    }
}
