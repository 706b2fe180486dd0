/*
 * Checks the paged ranking command with two entries per page. It reports an empty ranking before
 * anyone has money, then pages five funded players, rejects out-of-range and non-numeric pages,
 * tab-completes the valid page numbers and refuses a player whose permission was removed.
 */
package de.jalvinix.economy.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.util.List;

import org.junit.jupiter.api.Test;

class BalanceTopCommandTest {

    @Test
    void pagesThePublishedRankingAndRefusesBadPages() throws Exception {
        try (TestServer ts = TestServer.start("balancetop.page-length", 2)) {
            assertEquals(List.of("[CONSOLE] [ʜᴏʀɪᴢᴏɴѕ] Die Rangliste ist noch leer."), ts.run("balancetop"));
            String[] names = {"Alice", "Bob", "Carol", "Dave", "Eve"};
            // Gives the five players 500, 400, 300, 200 and 100, so the total is 1500 and the
            // ranking spans three pages.
            for (int i = 0; i < names.length; i++) {
                ts.run("join " + names[i], "economy give " + names[i] + " " + (500 - 100 * i));
            }
            // The ranking is published some ticks after the balances change, so the test ticks
            // until all five entries are present before reading it.
            ts.tickUntil(() -> ts.plugin().getBalanceTopManager().getTopEntries().size() == 5);

            assertEquals(List.of(
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Reichste Spieler (Seite 1/3)",
                "[Alice] 1. Alice.................................... 500.00 Euro",
                "[Alice] 2. Bob...................................... 400.00 Euro",
                "[Alice] Gesamt: 1500.00 Euro"), ts.run("as Alice balancetop"));
            // Page 3 holds only the fifth entry, because five entries at two per page leave one
            // over.
            assertEquals(List.of(
                "[CONSOLE] [ʜᴏʀɪᴢᴏɴѕ] Reichste Spieler (Seite 3/3)",
                "[CONSOLE] 5. Eve...................................... 100.00 Euro",
                "[CONSOLE] Gesamt: 1500.00 Euro"), ts.run("balancetop 3"));
            assertEquals(List.of(
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] '4' ist keine gültige Seite. Wähle eine Seite von 1 bis 3.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] 'x' ist keine gültige Seite. Wähle eine Seite von 1 bis 3.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] '0' ist keine gültige Seite. Wähle eine Seite von 1 bis 3."),
                ts.run("as Alice balancetop 4", "as Alice balancetop x", "as Alice balancetop 0"));
            assertEquals(List.of("tab: [1, 2, 3]"), ts.run("tab Alice balancetop "));

            ts.run("perm Bob -horizonseco.balancetop");
            // Bob keeps the permission until it is removed here, so only this call is refused.
            assertEquals(List.of("[Bob] [ʜᴏʀɪᴢᴏɴѕ] Dafür hast du keine Berechtigung."), ts.run("as Bob balancetop"));
        }
    }
}
