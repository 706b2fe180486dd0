/*
 * Checks the PlaceholderAPI values for a single player and for ranking positions, with configured
 * fallback text for positions that have no entry.
 */
package de.jalvinix.economy.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaceholderHookTest {

    /**
     * Asks for the name and formatted balance of positions 1 and 3, and the name of position 2.
     */
    private static final String RANKS = "%horizonseconomy_richest_1_name% %horizonseconomy_richest_1_balance_formatted%"
            + " %horizonseconomy_richest_2_name% %horizonseconomy_richest_3_name%"
            + " %horizonseconomy_richest_3_balance_formatted%";

    @Test
    void resolvesPlayerValuesAndRanksWithConfiguredFallbacks() throws Exception {
        try (TestServer ts = TestServer.start("bank.enabled", true, "bank.interest.rate", 2.5,
                "placeholders.balancetop-position-name-none", "niemand",
                "placeholders.balancetop-position-balance-formatted-none", "-")) {
            // Alice ends with 60 in cash and 40 in the bank, and Bob has 30 and turns payments
            // off.
            ts.run("join Alice", "join Bob", "economy give Alice 100", "economy give Bob 30",
                    "as Alice bank deposit 40", "as Bob paytoggle");
            assertEquals(List.of("papi: 60.00 Euro | 40.00 Euro | 100.00 Euro | true | 2.5%"),
                    ts.run("papi Alice %horizonseconomy_balance% | %horizonseconomy_bank_balance%"
                            + " | %horizonseconomy_player_total_balance% | %horizonseconomy_accepting_payments%"
                            + " | %horizonseconomy_interest_rate%"));
            assertEquals(List.of("papi: false"), ts.run("papi Bob %horizonseconomy_accepting_payments%"));
            // Before the ranking is first published, every position uses the fallbacks.
            assertEquals(List.of("papi: niemand - niemand niemand -"), ts.run("papi Alice " + RANKS));

            ts.tickUntil(() -> ts.plugin().getBalanceTopManager().getTopBalances().size() == 2);
            // Position 1 shows Alice's cash of 60.00 rather than her 100.00 total, and position 3
            // has no entry.
            assertEquals(List.of("papi: Alice 60.00 Euro Bob niemand -"), ts.run("papi Alice " + RANKS));
        }
    }
}
