/*
 * Pays periodic interest on bank balances from a repeating scheduler task. startInterestTask
 * cancels any running task, then runs distributeInterest once every interval, with the first run
 * one interval after the start. Each run reads the rate and limits from ConfigManager and credits
 * each eligible account while holding a lock on that account object. It then marks the account
 * dirty with AccountManager, logs the payout and messages the player if they are online.
 */
package de.jalvinix.economy.managers;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class InterestManager {

    private final HorizonsEconomy plugin;
    /**
     * Null when no task is scheduled; kept so that a restart can cancel the previous timer.
     */
    private BukkitTask interestTask;

    public InterestManager(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    public void startInterestTask() {
        // Cancelling first keeps repeated calls from stacking timers.
        stopInterestTask();

        long intervalMinutes = plugin.getConfigManager().getInterestIntervalMinutes();
        // A non-positive interval falls back to 60 minutes, which is 72,000 ticks at 20 ticks per
        // second.
        if (intervalMinutes <= 0) intervalMinutes = 60;
        long intervalTicks = intervalMinutes * 60L * 20L;

        interestTask = Bukkit.getScheduler().runTaskTimer(plugin, this::distributeInterest,
                intervalTicks, intervalTicks);

        plugin.getLogger().info("Bank interest task started (rate: "
                + plugin.getConfigManager().getInterestRate() + "%, interval: "
                + intervalMinutes + " min).");
    }

    public void stopInterestTask() {
        if (interestTask != null) {
            interestTask.cancel();
            interestTask = null;
        }
    }

    private void distributeInterest() {
        ConfigManager cm = plugin.getConfigManager();
        AccountManager am = plugin.getAccountManager();

        double rate = cm.getInterestRate();
        if (rate <= 0) return;

        // Converts the percent to a fraction at 10 decimal places: a rate of 1.0 gives 0.01.
        // Example: a bank balance of 2500 at 2 decimal places earns 25.00.
        BigDecimal rateDecimal = BigDecimal.valueOf(rate).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        BigDecimal minBalance = cm.getInterestMinBalance();
        BigDecimal maxPayout = cm.getInterestMaxPayout();
        BigDecimal maxBankBalance = cm.getBankMaxBalance();
        int decimalPlaces = cm.getDecimalPlaces();

        int count = 0;
        for (Map.Entry<UUID, PlayerAccount> entry : am.getAllAccounts().entrySet()) {
            UUID uuid = entry.getKey();
            PlayerAccount account = entry.getValue();

            BigDecimal interest;
            // Read, compute and write happen under the account's monitor, so code that locks the
            // same object cannot change the bank balance in between; continue leaves the block and
            // releases the lock.
            synchronized (account) {
                BigDecimal bankBalance = account.getBankBalance();
                if (bankBalance.compareTo(minBalance) < 0) continue;

                interest = bankBalance.multiply(rateDecimal)
                        .setScale(decimalPlaces, RoundingMode.HALF_UP);

                // Interest can round to zero, e.g. 0.40 at 1% gives 0.00, and such accounts are
                // skipped without being marked dirty.
                if (interest.compareTo(BigDecimal.ZERO) <= 0) continue;

                // Apply max payout cap
                if (maxPayout.compareTo(BigDecimal.ZERO) > 0 && interest.compareTo(maxPayout) > 0) {
                    // A max payout of zero or less means there is no cap.
                    interest = maxPayout;
                }

                // Check bank max balance
                BigDecimal newBankBalance = bankBalance.add(interest);
                if (newBankBalance.compareTo(maxBankBalance) > 0) {
                    // Only the room left up to the maximum is paid: a bank balance of
                    // 9,999,999,999,990 under the default max of 10,000,000,000,000 with 100
                    // interest due gets 10, and a balance at or over the max gets nothing.
                    interest = maxBankBalance.subtract(bankBalance);
                    if (interest.compareTo(BigDecimal.ZERO) <= 0) continue;
                }

                account.setBankBalance(bankBalance.add(interest));
            }

            am.markDirty(uuid);
            count++;

            // Log the payout and notify the player if online
            String playerName = am.getPlayerName(uuid);
            if (playerName == null) playerName = uuid.toString();
            String formattedInterest = cm.formatMoney(interest);
            // The balance is read again after the lock is released, for the log entry and the
            // message.
            String formattedBank = cm.formatMoney(account.getBankBalance());
            plugin.getTransactionLogger().logInterest(playerName, uuid, formattedInterest, formattedBank);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                cm.sendMessage(player, "interest.received",
                        "{amount}", formattedInterest,
                        "{balance}", formattedBank);
            }
        }

        if (count > 0) {
            plugin.getLogger().info("Distributed interest to " + count + " accounts.");
        }
    }
}
