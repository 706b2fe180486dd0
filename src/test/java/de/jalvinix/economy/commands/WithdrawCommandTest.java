/*
 * Checks the withdraw command, which turns balance into a paper banknote. It covers the money
 * taken and the note given, and the refusals for amounts outside the note limits, missing money, a
 * full inventory and disabled banknotes.
 */
package de.jalvinix.economy.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

class WithdrawCommandTest {

    private static final String P = "[Alice] [ʜᴏʀɪᴢᴏɴѕ] ";

    @Test
    void withdrawTakesMoneyAndGivesNamedNote() throws Exception {
        try (TestServer ts = TestServer.start("currency.default-balance", 100)) {
            ts.run("join Alice");
            // Only the second output line, the player message, is compared.
            assertEquals(P + "Du hast eine Banknote über 40.00 Euro erhalten.", ts.run("as Alice withdraw 40").get(1));
            assertEquals(0, new BigDecimal("60.00").compareTo(ts.balance("Alice")));
            // The note lands in slot 0 of the player's own inventory and carries its value and
            // issuer in the lore.
            assertEquals(List.of("inv: open none", "inv: own 0 PAPER x1 \"ʙᴀɴᴋɴᴏᴛᴇ\" "
                    + "[Wert: 40.00 Euro, Ausgestellt von Alice, Rechtsklick zum Einlösen]"), ts.run("inv Alice"));
        }
    }

    @Test
    void refusesAmountsOutsideLimitsFullInventoryAndWhenDisabled() throws Exception {
        try (TestServer ts = TestServer.start("currency.default-balance", 100, "banknotes.max-amount", 2000)) {
            ts.run("join Alice");
            assertEquals(List.of(P + "Der Mindestbetrag für eine Banknote beträgt 1.00 Euro."), ts.run("as Alice withdraw 0.5"));
            // 1000 is within the 2000 note maximum but above the balance of 100.
            assertEquals(List.of(P + "Nicht genug Geld. Kontostand: 100.00 Euro"), ts.run("as Alice withdraw 1000"));
            // 2001 is also above the balance, yet the note-maximum message is the one shown.
            assertEquals(List.of(P + "Der Höchstbetrag für eine Banknote beträgt 2000.00 Euro."), ts.run("as Alice withdraw 2001"));

            PlayerInventory inv = Bukkit.getPlayer(Bukkit.getOfflinePlayer("Alice").getUniqueId()).getInventory();
            // Fills all 36 storage slots so that no room is left for the note.
            for (int i = 0; i < 36; i++) {
                inv.setItem(i, new ItemStack(Material.GOLD_INGOT));
            }
            assertEquals(List.of(P + "Dein Inventar ist voll."), ts.run("as Alice withdraw 10"));
            // The refused withdrawal neither replaces an item nor takes money.
            assertEquals(Material.GOLD_INGOT, inv.getItem(0).getType());
            assertEquals(0, new BigDecimal("100.00").compareTo(ts.balance("Alice")));

            ts.configure("banknotes.enabled", false);
            // The setting is changed and the server restarted before the command is tried again.
            ts.restart();
            ts.run("join Alice");
            assertEquals(List.of(P + "Banknoten sind deaktiviert."), ts.run("as Alice withdraw 10"));
            assertEquals(0, new BigDecimal("100.00").compareTo(ts.balance("Alice")));
        }
    }
}
