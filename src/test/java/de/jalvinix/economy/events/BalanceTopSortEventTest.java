/*
 * Checks the event fired when the ranking is rebuilt. A listener that adds a player to the
 * excluded set removes that player from both the ranking and the total, and cancelling the event
 * keeps the previous ranking.
 */
package de.jalvinix.economy.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class BalanceTopSortEventTest {

    @Test
    void listenerExcludesPlayerFromRankingAndTotalAndCancelKeepsLastRanking() throws Exception {
        // A 20-tick update interval lets the tick loops below see rebuilds soon.
        try (TestServer ts = TestServer.start("balancetop.update-interval-ticks", 20)) {
            ts.run("join Alice", "join Bob", "join Carol", "economy give Alice 100", "economy give Bob 50",
                    "economy give Carol 20");
            UUID bob = Bukkit.getOfflinePlayer("Bob").getUniqueId();
            AtomicInteger calls = new AtomicInteger();
            AtomicBoolean cancel = new AtomicBoolean();
            // The listener excludes Bob on every rebuild, cancels when the flag is set, and counts
            // its calls.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onSort(BalanceTopSortEvent event) {
                    event.getExcludedPlayers().add(bob);
                    event.setCancelled(cancel.get());
                    calls.incrementAndGet();
                }
            }, ts.plugin());

            ts.tickUntil(() -> calls.get() > 0);
            // Bob's 50 is missing from both the list and the total, so the total is 100 plus 20,
            // or 120.
            List<String> ranking = List.of(
                    "[CONSOLE] [ʜᴏʀɪᴢᴏɴѕ] Reichste Spieler (Seite 1/1)",
                    "[CONSOLE] 1. Alice.................................... 100.00 Euro",
                    "[CONSOLE] 2. Carol.................................. 20.00 Euro",
                    "[CONSOLE] Gesamt: 120.00 Euro");
            assertEquals(ranking, ts.run("balancetop"));

            cancel.set(true);
            ts.run("economy give Carol 200");
            // Captures the count so that the wait below ends only after a rebuild that comes after
            // the flag change and the new money.
            int seen = calls.get();
            ts.tickUntil(() -> calls.get() > seen);
            // Carol's extra 200 would have put her first, but the cancelled rebuild keeps the
            // earlier ranking.
            assertEquals(ranking, ts.run("balancetop"));
        }
    }
}
