/*
 * Checks the bank GUI: the 45-slot inventory with an account overview and percentage buttons for
 * deposits and withdrawals, the click cooldown, and the chat prompt for a typed amount. The tests
 * sleep in real time between clicks to get past the cooldown.
 */
package de.jalvinix.economy.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class BankGUITest {

    private static final String P = "[Alice] [ʜᴏʀɪᴢᴏɴѕ] ";

    @Test
    void bankOpensGuiAndPercentButtonsMoveMoney() throws Exception {
        try (TestServer ts = TestServer.start("bank.enabled", true)) {
            ts.run("join Alice", "economy give Alice 100");
            assertEquals(List.of("sound: Alice BLOCK_CHEST_OPEN"), ts.run("as Alice bank"));
            List<String> inv = ts.run("inv Alice");
            assertEquals("inv: open \"Bank\" 45", inv.get(0));
            // The percentage buttons show the amount they would move, and slot 24 shows 0.00
            // because the bank is still empty.
            assertTrue(inv.containsAll(List.of(
                    "inv: top 13 GOLD_INGOT x1 \"Kontoübersicht\" [Bargeld: 100.00 Euro, Bank: 0.00 Euro, Gesamt: 100.00 Euro]",
                    "inv: top 18 LIME_STAINED_GLASS_PANE x1 \"25% einzahlen\" [Betrag: 25.00 Euro]",
                    "inv: top 19 LIME_STAINED_GLASS_PANE x1 \"50% einzahlen\" [Betrag: 50.00 Euro]",
                    "inv: top 20 LIME_STAINED_GLASS_PANE x1 \"100% einzahlen\" [Betrag: 100.00 Euro]",
                    "inv: top 24 RED_STAINED_GLASS_PANE x1 \"100% abheben\" [Betrag: 0.00 Euro]")), inv.toString());

            List<String> out = ts.run("click Alice 18", "click Alice 18");
            assertEquals(List.of(P + "25.00 Euro eingezahlt. Bankguthaben: 25.00 Euro",
                    "sound: Alice ENTITY_EXPERIENCE_ORB_PICKUP", "sound: Alice BLOCK_CHEST_OPEN"), out.subList(1, 4));
            assertEquals(4, out.size()); // the second click came within the cooldown
            assertEquals(new BigDecimal("75.00"), ts.balance("Alice"));
            // The withdrawal button in slot 26 now shows 25% of the 25.00 in the bank.
            assertTrue(ts.run("inv Alice").contains(
                    "inv: top 26 RED_STAINED_GLASS_PANE x1 \"25% abheben\" [Betrag: 6.25 Euro]"));

            // Waits 250 ms of wall-clock time so that the next click is not swallowed by the
            // cooldown.
            Thread.sleep(250);
            ts.run("click Alice 25"); // 50 % of 25.00
            assertEquals(new BigDecimal("12.50"), ts.bankBalance("Alice"));
            Thread.sleep(250);
            ts.run("click Alice 26"); // 25 % of 12.50, rounded down
            // 3.125 becomes 3.12, so the bank keeps 12.50 minus 3.12, or 9.38, and cash reaches 75
            // plus 12.50 plus 3.12, or 90.62.
            assertEquals(new BigDecimal("9.38"), ts.bankBalance("Alice"));
            Thread.sleep(250);
            ts.run("click Alice 19"); // 50 % of 90.62
            // Depositing 45.31 raises the bank to 54.69.
            assertEquals(new BigDecimal("45.31"), ts.balance("Alice"));
            Thread.sleep(250);
            // Withdrawing everything brings cash to exactly 100.
            ts.run("click Alice 24");
            assertEquals(0, ts.bankBalance("Alice").signum());
            Thread.sleep(250);
            // Depositing all cash moves the full 100 into the bank.
            ts.run("click Alice 20");
            assertEquals(0, ts.balance("Alice").signum());
            assertEquals(new BigDecimal("100.00"), ts.bankBalance("Alice"));
        }
    }

    @Test
    void customAmountTypedInChatOrCancelled() throws Exception {
        try (TestServer ts = TestServer.start("bank.enabled", true)) {
            ts.run("join Alice", "economy give Alice 100", "as Alice bank");
            // The custom-amount button closes the inventory and asks for the amount in chat.
            assertEquals(List.of(P + "Gib den Betrag zum Einzahlen in den Chat ein oder abbrechen.",
                    "sound: Alice UI_BUTTON_CLICK", "inv: open none"), ts.run("click Alice 21", "inv Alice"));
            // The comma is accepted as a decimal separator, and the typed amount is not broadcast
            // as chat.
            assertEquals(List.of(), ts.run("chat Alice 12,5"));
            // The deposit and the reopened GUI only appear after the next tick.
            ts.tick(1);
            assertEquals(new BigDecimal("87.50"), ts.balance("Alice"));
            assertEquals(new BigDecimal("12.50"), ts.bankBalance("Alice"));
            assertEquals("inv: open \"Bank\" 45", ts.run("inv Alice").get(0));

            Thread.sleep(250);
            // Slot 23 starts another chat prompt, which is cancelled here by typing the cancel
            // word.
            ts.run("click Alice 23", "chat Alice abbrechen");
            assertEquals(List.of(P + "Eingabe abgebrochen.", "sound: Alice BLOCK_CHEST_OPEN"), ts.run("wait 1"));
            Thread.sleep(250);
            ts.run("click Alice 23", "chat Alice 1.234");
            // Too many decimals are refused, and no money moves.
            assertEquals(List.of(P + "Höchstens 2 Nachkommastellen erlaubt."), ts.run("wait 1"));
            assertEquals(List.of("[Alice] <Alice> 2"), ts.run("chat Alice 2")); // the input has ended
            assertEquals(new BigDecimal("12.50"), ts.bankBalance("Alice"));
        }
    }
}
