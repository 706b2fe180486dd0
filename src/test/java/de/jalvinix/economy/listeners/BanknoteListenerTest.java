/*
 * Checks the banknote round trip on a test server where the default wallet and the maximum wallet
 * are both 100. Alice withdraws 40 as a note, and an admin then refills her to 100, so redeeming
 * the note would pass the cap. The refused note must stay in slot 0. After the wallet is lowered,
 * redeeming brings it back to exactly 100. A copy of the note saved earlier is then refused as
 * already redeemed, with no payout and without being taken.
 */
package de.jalvinix.economy.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

class BanknoteListenerTest {

    private static final String P = "[Alice] [ʜᴏʀɪᴢᴏɴѕ] ";

    @Test
    void redeemsNoteOnceAndKeepsItWhileWalletIsFull() throws Exception {
        try (TestServer ts = TestServer.start("currency.default-balance", 100, "currency.max-balance", 100)) {
            ts.run("join Alice", "as Alice withdraw 40", "economy give Alice 40");
            PlayerInventory inv = Bukkit.getPlayer(Bukkit.getOfflinePlayer("Alice").getUniqueId()).getInventory();
            // The clone is taken while the note is still unredeemed. Putting it back later tests
            // that redemption is tracked per note, not by whether the item is still in the
            // inventory.
            ItemStack copy = inv.getItem(0).clone();

            assertEquals(List.of(P + "Damit würde der Höchstkontostand überschritten. Die Banknote bleibt gültig."),
                    ts.run("use Alice"));
            assertEquals(1, inv.getItem(0).getAmount());

            ts.run("economy take Alice 40");
            // The wallet is 60 after the take, so 60 + 40 lands exactly on the cap of 100, which
            // is allowed. The confirmation is the second output line.
            assertEquals(P + "Banknote über 40.00 Euro eingelöst.", ts.run("use Alice").get(1));
            assertEquals(0, new BigDecimal("100.00").compareTo(ts.balance("Alice")));
            assertEquals(List.of("inv: open none"), ts.run("inv Alice"));

            inv.setItemInMainHand(copy);
            assertEquals(List.of(P + "Diese Banknote wurde bereits eingelöst."), ts.run("use Alice"));
            assertEquals(0, new BigDecimal("100.00").compareTo(ts.balance("Alice")));
            assertEquals(1, inv.getItem(0).getAmount());
        }
    }
}
