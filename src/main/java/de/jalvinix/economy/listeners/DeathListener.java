package de.jalvinix.economy.listeners;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.managers.ConfigManager;
import de.jalvinix.economy.models.PlayerAccount;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Takes the configured death penalty from a dying player's wallet. The bank balance is safe.
 */
public class DeathListener implements Listener {

    private final HorizonsEconomy plugin;

    public DeathListener(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        ConfigManager cm = plugin.getConfigManager();
        if (!cm.isDeathPenaltyEnabled()) return;

        Player player = event.getEntity();
        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) return;

        BigDecimal balance = account.getBalance();
        double percentage = cm.getDeathPenaltyPercentage();
        // Rounded down, so the player never loses more than the percentage. For example, 20% of
        // 10.09 is 2.018, which becomes 2.01 with 2 places.
        BigDecimal loss = balance.multiply(BigDecimal.valueOf(percentage))
            .divide(BigDecimal.valueOf(100), cm.getDecimalPlaces(), RoundingMode.DOWN);

        // Zero or less in the config means "no minimum" and "no maximum". The minimum can only
        // take what the wallet holds, and the maximum wins when both apply.
        BigDecimal minDeduction = cm.getDeathPenaltyMinDeduction();
        if (minDeduction.compareTo(BigDecimal.ZERO) > 0) {
            loss = loss.max(minDeduction).min(balance);
        }
        BigDecimal maxDeduction = cm.getDeathPenaltyMaxDeduction();
        if (maxDeduction.compareTo(BigDecimal.ZERO) > 0) {
            loss = loss.min(maxDeduction);
        }

        if (loss.compareTo(BigDecimal.ZERO) <= 0) return;
        if (!plugin.getAccountManager().withdraw(player.getUniqueId(), loss)) return;

        String formattedLoss = cm.formatMoney(loss);
        plugin.getTransactionLogger().logDeathPenalty(player.getName(), player.getUniqueId(),
            formattedLoss, String.valueOf(percentage));
        cm.sendMessage(player, "death-penalty.lost", "{amount}", formattedLoss);
    }
}
