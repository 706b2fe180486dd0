/*
 * Runs interest with an interval of one minute, which is 1200 ticks at 20 ticks a second. Alice,
 * Bob, Carol and Dave deposit 100, 99.99, 500 and 995, and Dave goes offline. At 10 % per
 * interval, the checks trace the minimum balance, the payout cap of 15 and the bank cap of 1000.
 * The second test checks that a reload with the bank off stops payouts.
 */
package de.jalvinix.economy.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class InterestManagerTest {

    @Test
    void paysEachIntervalWithinMinBalancePayoutCapAndBankMax() throws Exception {
        try (TestServer ts = TestServer.start("bank.enabled", true, "bank.interest.enabled", true,
                "bank.interest.interval-minutes", 1, "bank.interest.rate", 10.0, "bank.interest.max-payout", 15,
                "bank.interest.min-balance", 100, "bank.max-balance", 1000)) {
            for (String[] p : new String[][] {{"Alice", "100"}, {"Bob", "99.99"}, {"Carol", "500"}, {"Dave", "995"}}) {
                ts.run("join " + p[0], "economy give " + p[0] + " 1000", "as " + p[0] + " bank deposit " + p[1]);
            }
            ts.run("quit Dave");
            // One tick short of the interval, nothing has been paid yet.
            ts.tick(1199);
            assertEquals(new BigDecimal("100.00"), ts.bankBalance("Alice"));
            List<String> out = ts.run("wait 1");
            // Alice earns 10 % of 100. Carol's 50 is capped at 15. Bob is under the 100 minimum
            // and gets nothing. Dave's capped 15 would pass the bank cap, so he is raised only to
            // 1000; he is offline, so he gets no message, but he is counted among the three
            // accounts.
            assertTrue(out.containsAll(List.of(
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Du hast 10.00 Euro Zinsen erhalten. Bankguthaben: 110.00 Euro",
                    "[Carol] [ʜᴏʀɪᴢᴏɴѕ] Du hast 15.00 Euro Zinsen erhalten. Bankguthaben: 515.00 Euro",
                    "[INFO] [HorizonsEconomy] Distributed interest to 3 accounts.")), out.toString());
            assertEquals(6, out.size()); // three log lines, two messages and the total: no message for Bob or offline Dave
            assertEquals(new BigDecimal("99.99"), ts.bankBalance("Bob"));
            assertEquals(0, ts.bankBalance("Dave").compareTo(new BigDecimal(1000)));
            ts.tick(1200);
            // Interest compounds: 10 % of 110 adds 11.
            assertEquals(new BigDecimal("121.00"), ts.bankBalance("Alice"));
            // Dave stays at the bank cap. setScale makes the scales match, because BigDecimal
            // equals also compares scale.
            assertEquals(new BigDecimal("1000.00"), ts.bankBalance("Dave").setScale(2));
        }
    }

    @Test
    void reloadWithTheBankDisabledStopsInterest() throws Exception {
        try (TestServer ts = TestServer.start("bank.enabled", true, "bank.interest.enabled", true,
                "bank.interest.interval-minutes", 1)) {
            ts.run("join Alice", "economy give Alice 500", "as Alice bank deposit 500");
            // The changed setting only applies through the reload command. After it, a full
            // interval pays nothing.
            ts.configure("bank.enabled", false);
            ts.run("economy reload");
            ts.tick(1200);
            assertEquals(new BigDecimal("500.00"), ts.bankBalance("Alice"));
        }
    }
}
