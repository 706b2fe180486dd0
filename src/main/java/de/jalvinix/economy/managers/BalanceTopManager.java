/*
 * Keeps a periodically refreshed ranking of wallet balances, sorted from highest to lowest, along
 * with the sum of the balances in that ranking. A repeating main-thread task calls
 * scheduleAsyncUpdate, which builds the ranking off-thread from AccountManager's live account map.
 * It then returns to the main thread to fire BalanceTopSortEvent, remove excluded players, total
 * what remains and publish the new map and total. Readers such as getTopEntries, getEntry and
 * getTotalPages work on whichever map was published last, and that map is replaced rather than
 * edited.
 */
package de.jalvinix.economy.managers;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.events.BalanceTopSortEvent;
import de.jalvinix.economy.models.PlayerAccount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitTask;

public class BalanceTopManager {

    private final HorizonsEconomy plugin;
    /**
     * Set by compareAndSet when a run starts and cleared once its result is applied or the
     * computation fails, so a tick that arrives during a run is skipped instead of queued.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    // Cache the current top balances (sorted descending)
    private volatile LinkedHashMap<UUID, BigDecimal> topBalances = new LinkedHashMap<>();
    /**
     * Sum of the published ranking after exclusions, assigned right after topBalances;
     * getCombinedTotal and getTotalServerBalance both return it.
     */
    private volatile BigDecimal combinedTotal = BigDecimal.ZERO;

    /**
     * Kept so stopUpdateTask can cancel it; null when no task is running.
     */
    private BukkitTask updateTask;

    public BalanceTopManager(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Start the periodic update task.
     */
    public void startUpdateTask() {
        long ticks = plugin.getConfigManager().getBalanceTopUpdateTicks();
        // Ticks run at 20 per second, so the fallback of 300 is 15 seconds, and the 20-tick start
        // delay below is one second.
        if (ticks <= 0) ticks = 300L; // fallback to 15s
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::scheduleAsyncUpdate, 20L, ticks);
    }

    /**
     * Stop the update task.
     */
    public void stopUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Schedule an async update of the top balances.
     */
    private void scheduleAsyncUpdate() {
        // Only the caller that flips false to true runs; any other tick returns here and leaves
        // the running computation alone.
        if (!isUpdating.compareAndSet(false, true)) {
            return; // Already updating
        }

        // supplyAsync without an executor runs on the common ForkJoinPool, so computeBalanceTop
        // runs off the main thread; an exception becomes null so the flag is still released below.
        CompletableFuture.supplyAsync(() -> {
            try {
                return computeBalanceTop();
            } catch (Exception e) {
                plugin.getLogger().warning("Error computing balance top: " + e.getMessage());
                return null;
            }
        }).thenAccept(result -> {
            if (result != null) {
                // Dispatch back to main thread for final processing
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Apply sort event
                    Set<UUID> excluded = new HashSet<>();
                    // The event starts with an empty exclusion set; if a listener cancels it, the
                    // previous ranking and total stay published and this result is dropped.
                    BalanceTopSortEvent event = new BalanceTopSortEvent(excluded);
                    Bukkit.getPluginManager().callEvent(event);

                    if (!event.isCancelled()) {
                        // Remove excluded players
                        for (UUID uuid : event.getExcludedPlayers()) {
                            result.remove(uuid);
                        }

                        // Calculate combined total
                        BigDecimal total = BigDecimal.ZERO;
                        // Total of the balances left after exclusions, e.g. 500, 300 and 200 with
                        // the 300 player excluded gives 700.
                        for (BigDecimal balance : result.values()) {
                            total = total.add(balance);
                        }

                        // Volatile write of a fully built map, so other threads see either the old
                        // ranking or the complete new one.
                        topBalances = result;
                        combinedTotal = total;
                    }

                    isUpdating.set(false);
                });
            } else {
                // Failed computations publish nothing but must still release the flag, or no later
                // tick could start a run.
                isUpdating.set(false);
            }
        });
    }

    /**
     * Compute the balance top from account data.
     */
    private LinkedHashMap<UUID, BigDecimal> computeBalanceTop() {
        AccountManager accountManager = plugin.getAccountManager();
        ConfigManager configManager = plugin.getConfigManager();

        // This is AccountManager's live ConcurrentHashMap, so balances can change while the
        // ranking is built and each one is read once per run.
        Map<UUID, PlayerAccount> allAccounts = accountManager.getAllAccounts();
        BigDecimal minBalance = configManager.getBalanceTopMinBalance();
        boolean considerExclude = configManager.isConsiderExcludePermission();
        boolean excludeBanned = configManager.isExcludePermanentlyBanned();

        // Filter and sort
        Map<UUID, BigDecimal> eligible = new HashMap<>();

        for (Map.Entry<UUID, PlayerAccount> entry : allAccounts.entrySet()) {
            UUID uuid = entry.getKey();
            // Only the wallet balance is ranked; bank balances are not counted.
            BigDecimal balance = entry.getValue().getBalance();

            // Check minimum balance filter
            if (balance.compareTo(minBalance) < 0) continue;

            // Check permission exclusion for online players
            if (considerExclude) {
                // The permission can only be checked for online players, so an offline player with
                // the exclude permission stays in the ranking.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                if (offlinePlayer.isOnline() && offlinePlayer.getPlayer() != null) {
                    if (offlinePlayer.getPlayer().hasPermission("horizonseco.balancetop.exclude")) {
                        continue;
                    }
                }
            }

            // Check banned
            if (excludeBanned) {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                if (offlinePlayer.isBanned()) continue;
            }

            eligible.put(uuid, balance);
        }

        // Sort by balance descending
        List<Map.Entry<UUID, BigDecimal>> sorted = new ArrayList<>(eligible.entrySet());
        // Descending compare, e.g. 100, 250, 50 become 250, 100, 50; the sort is stable, so tied
        // balances keep the HashMap's unspecified order.
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        LinkedHashMap<UUID, BigDecimal> result = new LinkedHashMap<>();
        for (Map.Entry<UUID, BigDecimal> entry : sorted) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Get the current top balances.
     */
    public LinkedHashMap<UUID, BigDecimal> getTopBalances() {
        LinkedHashMap<UUID, BigDecimal> current = topBalances;
        // Returns a copy so callers cannot change the published map.
        return current != null ? new LinkedHashMap<>(current) : new LinkedHashMap<>();
    }

    /**
     * Get the combined total of all players in the top balance.
     */
    public BigDecimal getCombinedTotal() {
        return combinedTotal;
    }

    /**
     * Get the UUID and balance at a specific position (0-indexed).
     */
    public Map.Entry<UUID, BigDecimal> getEntry(int position) {
        // Linear walk over the insertion order, so position 2 returns the third-highest entry; a
        // negative or too-large position returns null.
        int index = 0;
        for (Map.Entry<UUID, BigDecimal> entry : topBalances.entrySet()) {
            if (index == position) return entry;
            index++;
        }
        return null;
    }

    /**
     * Get the total number of pages.
     */
    public int getTotalPages() {
        int pageLength = plugin.getConfigManager().getBalanceTopPageLength();
        if (pageLength <= 0) pageLength = 10;
        // For example, 25 entries at 10 per page give ceil(2.5) = 3 pages; an empty ranking still
        // reports one page.
        return Math.max(1, (int) Math.ceil((double) topBalances.size() / pageLength));
    }

    /**
     * Get the number of entries per page.
     */
    public int getEntriesPerPage() {
        int perPage = plugin.getConfigManager().getBalanceTopPageLength();
        return perPage <= 0 ? 10 : perPage;
    }

    /**
     * Get the combined total of all players in the top balance.
     */
    public BigDecimal getTotalServerBalance() {
        return combinedTotal;
    }

    /**
     * Get the balance top entries as a list.
     */
    public List<TopEntry> getTopEntries() {
        AccountManager accountManager = plugin.getAccountManager();
        List<TopEntry> entries = new ArrayList<>();

        for (Map.Entry<UUID, BigDecimal> entry : topBalances.entrySet()) {
            String name = accountManager.getPlayerName(entry.getKey());
            if (name == null) {
                // Without a cached name, the first 8 characters of the UUID string are shown
                // instead.
                name = entry.getKey().toString().substring(0, 8);
            }
            entries.add(new TopEntry(entry.getKey(), name, entry.getValue()));
        }

        return entries;
    }

    /**
     * Entry record.
     */
    public static class TopEntry {
        /**
         * Immutable snapshot of one ranking row, built by getTopEntries.
         */
        private final UUID uuid;
        private final String playerName;
        private final BigDecimal balance;

        public TopEntry(UUID uuid, String playerName, BigDecimal balance) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.balance = balance;
        }

        public UUID getUuid() { return uuid; }
        public String getPlayerName() { return playerName; }
        public BigDecimal getBalance() { return balance; }
    }
}
