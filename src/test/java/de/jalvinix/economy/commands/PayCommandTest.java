/*
 * Checks the pay and paytoggle commands. It covers payments to online and offline players, the
 * toggle surviving a restart, the delayed notice for a player paid while offline, tax routing,
 * confirmation of large payments, and the refusals.
 */
package de.jalvinix.economy.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class PayCommandTest {

    /**
     * Looks up a player's id through Bukkit, because the expected log lines contain it.
     */
    private static String id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId().toString();
    }

    /**
     * Builds the expected info log line for a payment from Alice to the given player.
     */
    private static String paidLog(String amount, String to) {
        return "[INFO] [HorizonsEconomy] Alice (" + id("Alice") + ") paid " + amount + " to " + to + " (" + id(to) + ")";
    }

    /**
     * Compares with compareTo so that 85 and 85.00 count as equal, and puts the actual balance
     * into the failure message.
     */
    private static void assertBalance(TestServer ts, String name, String expected) {
        assertEquals(0, new BigDecimal(expected).compareTo(ts.balance(name)), name + ": " + ts.balance(name));
    }

    @Test
    void paysOnlineAndOfflinePlayersAndKeepsToggleAcrossRestart() throws Exception {
        try (TestServer ts = TestServer.start()) {
            // Carol joins and quits so that she is known but offline when she is paid.
            ts.run("join Alice", "join Bob", "join Carol", "quit Carol", "economy give Alice 100");
            assertEquals(List.of(paidLog("10.00 Euro", "Bob"),
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Du hast 10.00 Euro an Bob gesendet.",
                "[Bob] [ʜᴏʀɪᴢᴏɴѕ] Du hast 10.00 Euro von Alice erhalten."), ts.run("as Alice pay Bob 10"));
            // Carol is offline, so only the sender is told at payment time.
            assertEquals(List.of(paidLog("5.00 Euro", "Carol"),
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Du hast 5.00 Euro an Carol gesendet."), ts.run("as Alice pay Carol 5"));
            assertBalance(ts, "Alice", "85.00");
            assertBalance(ts, "Bob", "10.00");
            assertBalance(ts, "Carol", "5.00");
            // The first argument offers every known name in lower case, including offline Carol,
            // filtered by the typed prefix. After the name, only an amount hint is offered.
            assertEquals(List.of("tab: [alice, bob, carol]", "tab: [bob]", "tab: [<amount>]"),
                ts.run("tab Alice pay ", "tab Alice pay B", "tab Alice pay Bob "));
            assertEquals(List.of("[Bob] [ʜᴏʀɪᴢᴏɴѕ] Du nimmst jetzt keine Zahlungen mehr an."), ts.run("as Bob paytoggle"));

            // The restart checks that Bob's toggle was stored and not only kept in memory.
            ts.restart();
            ts.run("join Alice", "join Bob");
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Bob nimmt gerade keine Zahlungen an."), ts.run("as Alice pay Bob 1"));
            assertEquals(List.of("[Bob] [ʜᴏʀɪᴢᴏɴѕ] Du nimmst jetzt Zahlungen an."), ts.run("as Bob paytoggle"));
            ts.run("join Carol");
            // Carol's notice about the payment made while she was offline arrives within 40 ticks
            // of her joining.
            assertEquals(List.of("[Carol] [ʜᴏʀɪᴢᴏɴѕ] Alice hat dir 5.00 Euro gezahlt, während du offline warst."),
                ts.run("wait 40"));
            // On a second join the notice is not repeated.
            assertEquals(List.of(), ts.run("quit Carol", "join Carol", "wait 40").stream()
                .filter(l -> l.startsWith("[Carol]")).toList());
        }
    }

    @Test
    void taxGoesToTheNamedPlayerOrIsRemoved() throws Exception {
        try (TestServer ts = TestServer.start("tax.enabled", true, "tax.rate", 10.0, "tax.destination", "Dave")) {
            ts.run("join Alice", "join Bob", "join Dave", "economy give Alice 100");
            // A 10% tax on 10 is 1.00, so Bob receives 9.00 and Dave, the configured destination,
            // receives the 1.00.
            assertEquals(List.of(paidLog("10.00 Euro", "Bob") + ", tax 1.00 Euro (10.0%)",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Du hast 10.00 Euro an Bob gesendet. Steuer: 1.00 Euro, angekommen: 9.00 Euro",
                "[Bob] [ʜᴏʀɪᴢᴏɴѕ] Du hast 9.00 Euro von Alice erhalten."), ts.run("as Alice pay Bob 10"));
            assertBalance(ts, "Dave", "1.00");

            // With the destination set to remove, the second payment's tax goes to nobody. Alice
            // goes from 100 to 80, Bob from 9 to 18, and Dave stays at 1.
            ts.configure("tax.destination", "remove");
            ts.run("economy reload", "as Alice pay Bob 10");
            assertBalance(ts, "Alice", "80.00");
            assertBalance(ts, "Bob", "18.00");
            assertBalance(ts, "Dave", "1.00");
        }
    }

    @Test
    void confirmationAtThresholdRunsOnlyTheSameRepeatedPayment() throws Exception {
        try (TestServer ts = TestServer.start("pay-confirmation.enabled", true, "pay-confirmation.threshold", 50.0)) {
            ts.run("join Alice", "join Bob", "economy give Alice 200");
            // 49.99 is below the 50 threshold and is sent at once.
            ts.run("as Alice pay Bob 49.99");
            assertBalance(ts, "Bob", "49.99");
            String confirm = "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Gib den Befehl innerhalb von 30 Sekunden erneut ein, um %s Euro an Bob zu senden.";
            // 50 itself needs confirmation, and a different amount asks again instead of
            // confirming the pending payment.
            assertEquals(List.of(confirm.formatted("50.00"), confirm.formatted("60.00")),
                ts.run("as Alice pay Bob 50", "as Alice pay Bob 60"));
            assertBalance(ts, "Bob", "49.99");
            // Repeating the same 60 sends it while the 50 is never sent. Bob ends with 49.99 plus
            // 60, and Alice with 200 minus 109.99.
            ts.run("as Alice pay Bob 60");
            assertBalance(ts, "Bob", "109.99");
            assertBalance(ts, "Alice", "90.01");
        }
    }

    @Test
    void refusesBadArgumentsMissingMoneyAndOverfullRecipient() throws Exception {
        try (TestServer ts = TestServer.start("currency.max-balance", 100.0)) {
            ts.run("join Alice", "join Bob", "economy give Alice 50", "economy give Bob 95");
            // Alice has 50 and Bob 95 under a 100 maximum. 50.01 is more than Alice has, and 5.01
            // would lift Bob to 100.01.
            assertEquals(List.of(
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] 'abc' ist kein gültiger Betrag.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Der Betrag muss größer als 0 sein.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Höchstens 2 Nachkommastellen erlaubt.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Du kannst dir nicht selbst Geld senden.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Spieler Nobody wurde nicht gefunden.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Nicht genug Geld. Kontostand: 50.00 Euro",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Damit würde der Höchstkontostand überschritten.",
                "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Verwendung: /pay <Spieler> <Betrag>",
                "[CONSOLE] [ʜᴏʀɪᴢᴏɴѕ] Dieser Befehl ist nur für Spieler."),
                ts.run("as Alice pay Bob abc", "as Alice pay Bob -5", "as Alice pay Bob 1.234", "as Alice pay Alice 1",
                    "as Alice pay Nobody 1", "as Alice pay Bob 50.01", "as Alice pay Bob 5.01", "as Alice pay Bob",
                    "pay Bob 1"));
            assertBalance(ts, "Alice", "50.00");
            assertBalance(ts, "Bob", "95.00");
            // Paying 5 brings Bob to exactly the 100 maximum, which is allowed.
            ts.run("as Alice pay Bob 5");
            assertBalance(ts, "Bob", "100.00");
        }
    }
}
