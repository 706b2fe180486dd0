/*
 * Checks the admin economy command run from the console and by players: setting, giving, taking
 * and resetting balances with messages to an online target, the help listing, reloading a changed
 * configuration, and the checks on amounts, limits, unknown names and operator status. The
 * balances read afterwards confirm that refused commands change nothing.
 */
package de.jalvinix.economy.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class EconomyAdminCommandTest {

    /**
     * Expected line starts for messages to the console and to Alice.
     */
    private static final String C = "[CONSOLE] [ʜᴏʀɪᴢᴏɴѕ] ";
    private static final String A = "[Alice] [ʜᴏʀɪᴢᴏɴѕ] ";

    @Test
    void setGiveTakeResetTellTheOnlineTarget() throws Exception {
        try (TestServer ts = TestServer.start("currency.default-balance", 25)) {
            // Bob joins and quits so that he is known but offline for the later give.
            ts.run("join Alice", "join Bob", "quit Bob");
            // Only set writes an info log line here, while give and take answer the console and
            // the target. 50 plus 10.5 minus 20 leaves 40.5.
            assertEquals(List.of(
                    "[INFO] [HorizonsEconomy] Balance of Alice (10920508-d5d8-3eed-93d2-92f193afe7d7) set to 50.00 Euro",
                    C + "Kontostand von Alice auf 50.00 Euro gesetzt.", A + "Dein Kontostand wurde auf 50.00 Euro gesetzt.",
                    C + "Alice hat 10.50 Euro erhalten.", A + "Du hast 10.50 Euro erhalten.",
                    C + "Alice wurden 20.00 Euro abgezogen.", A + "Dir wurden 20.00 Euro abgezogen."),
                    ts.run("economy set Alice 50", "economy give Alice 10.5", "economy take Alice 20"));
            assertEquals(0, ts.balance("Alice").compareTo(new BigDecimal("40.5")));
            // Reset returns the balance to the configured default of 25 and also logs it.
            assertEquals(List.of(
                    "[INFO] [HorizonsEconomy] Balance of Alice (10920508-d5d8-3eed-93d2-92f193afe7d7) reset to 25.00 Euro",
                    C + "Kontostand von Alice auf 25.00 Euro zurückgesetzt.",
                    A + "Dein Kontostand wurde auf 25.00 Euro zurückgesetzt."), ts.run("economy reset Alice"));
            assertEquals(0, ts.balance("Alice").compareTo(new BigDecimal(25)));
            // Bob is offline, so only the console is told, and his balance goes from the default
            // 25 to 30.
            assertEquals(List.of(C + "Bob hat 5.00 Euro erhalten."), ts.run("economy give Bob 5"));
            assertEquals(0, ts.balance("Bob").compareTo(new BigDecimal(30)));
        }
    }

    @Test
    void helpAndReloadOfChangedConfig() throws Exception {
        try (TestServer ts = TestServer.start()) {
            List<String> help = List.of(C + "Economy-Befehle",
                    "[CONSOLE] /economy set <Spieler> <Betrag> - Kontostand setzen",
                    "[CONSOLE] /economy give <Spieler> <Betrag> - Geld geben",
                    "[CONSOLE] /economy take <Spieler> <Betrag> - Geld abziehen",
                    "[CONSOLE] /economy reset <Spieler> - Kontostand zurücksetzen",
                    "[CONSOLE] /economy reload - Konfiguration neu laden");
            assertEquals(help, ts.run("economy"));
            // An unknown subcommand falls back to the same help listing.
            assertEquals(help, ts.run("economy nonsense"));
            ts.run("join Alice");
            // Changes the configuration after start, and nothing takes effect until the reload
            // below.
            ts.configure("currency.name-plural", "Dollar", "bank.enabled", true);
            // The reload also re-caches offline player names, one here because only Alice has
            // joined.
            assertEquals(List.of("[INFO] [HorizonsEconomy] Cached 1 offline player names.", C + "Konfiguration neu geladen."),
                    ts.run("economy reload"));
            // After the reload the plural currency name is Dollar and the bank is enabled, so the
            // bank command opens the GUI with a chest sound.
            assertEquals(List.of(A + "Dein Kontostand: 0.00 Dollar", "sound: Alice BLOCK_CHEST_OPEN"),
                    ts.run("as Alice balance", "as Alice bank"));
        }
    }

    @Test
    void refusesBadAmountsUnknownPlayersAndNonOps() throws Exception {
        try (TestServer ts = TestServer.start("currency.max-balance", 1000)) {
            ts.run("join Alice", "join Bob", "economy set Alice 100");
            // With a 1000 maximum and Alice at 100, giving 900.01 would reach 1000.01 and taking
            // 100.01 exceeds her balance. Zero and negative amounts are reported as invalid
            // amounts.
            assertEquals(List.of(C + "'-1' ist kein gültiger Betrag.",
                    C + "'abc' ist kein gültiger Betrag.",
                    C + "'0' ist kein gültiger Betrag.",
                    C + "Höchstens 2 Nachkommastellen erlaubt.",
                    C + "Damit würde der Höchstkontostand überschritten.",
                    C + "Damit würde der Höchstkontostand überschritten.",
                    C + "Nicht genug Geld. Kontostand: 100.00 Euro",
                    C + "Spieler Nobody wurde nicht gefunden.",
                    C + "Verwendung: /economy give <Spieler> <Betrag>"),
                    ts.run("economy set Alice -1", "economy give Alice abc", "economy take Alice 0",
                            "economy set Alice 1.001", "economy set Alice 1000.01", "economy give Alice 900.01",
                            "economy take Alice 100.01", "economy give Nobody 5", "economy give Alice"));
            // A non-operator is refused even for the bare command that would only show help.
            assertEquals(List.of("[Bob] [ʜᴏʀɪᴢᴏɴѕ] Dafür hast du keine Berechtigung.",
                    "[Bob] [ʜᴏʀɪᴢᴏɴѕ] Dafür hast du keine Berechtigung."),
                    ts.run("as Bob economy give Bob 5", "as Bob economy"));
            assertEquals(0, ts.balance("Alice").compareTo(new BigDecimal(100)));
            assertEquals(0, ts.balance("Bob").signum());
            ts.run("op Bob");
            // Once Bob is an operator, the same kind of give works. 100 plus 900 reaches exactly
            // the 1000 maximum, which is allowed.
            assertEquals(List.of("[Bob] [ʜᴏʀɪᴢᴏɴѕ] Alice hat 900.00 Euro erhalten.", A + "Du hast 900.00 Euro erhalten."),
                    ts.run("as Bob economy give Alice 900"));
        }
    }
}
