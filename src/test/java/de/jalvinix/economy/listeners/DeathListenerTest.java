/*
 * Drives the death penalty through die commands and checks the wallet and the output lines after
 * each death. The cases are a plain percentage, a loss bounded by a minimum and a maximum
 * deduction, and no loss when the feature is left at its default.
 */
package de.jalvinix.economy.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class DeathListenerTest {

    /**
     * Joins the player, sets the wallet, lets the player die, then checks three things: the death
     * line comes last, the wallet equals after, and the output has one line when nothing was lost
     * or three lines (log, player message, death) otherwise.
     */
    private static void dies(TestServer ts, String name, String balance, String after) {
        ts.run("join " + name, "economy set " + name + " " + balance);
        List<String> out = ts.run("die " + name);
        assertEquals("[INFO] [Server] " + name + " died", out.get(out.size() - 1));
        assertEquals(0, new BigDecimal(after).compareTo(ts.balance(name)), name + " has " + ts.balance(name));
        assertEquals(balance.equals(after) ? 1 : 3, out.size(), out.toString());
    }

    @Test
    void takesPercentageOfWallet() throws Exception {
        try (TestServer ts = TestServer.start("death-penalty.enabled", true, "death-penalty.percentage", 20)) {
            ts.run("join Alice", "economy set Alice 200");
            assertEquals(List.of("[INFO] [HorizonsEconomy] Alice (" + Bukkit.getOfflinePlayer("Alice").getUniqueId()
                    + ") lost 40.00 Euro (20.0%) on death",
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Du bist gestorben und hast 40.00 Euro verloren.",
                    "[INFO] [Server] Alice died"), ts.run("die Alice"));
            // 20 % of 200 is 40, which leaves 160.
            assertEquals(0, new BigDecimal(160).compareTo(ts.balance("Alice")));
            // 20 % of 0.04 rounds down to nothing.
            dies(ts, "Bob", "0.04", "0.04");
        }
    }

    @Test
    void minimumRaisesLossUpToWalletAndMaximumCapsIt() throws Exception {
        try (TestServer ts = TestServer.start("death-penalty.enabled", true,
                "death-penalty.min-deduction", 30, "death-penalty.max-deduction", 100)) {
            // Traced with the bounds 30 and 100: 200 loses 40, which already lies between them;
            // 100 has its loss raised to 30; 20 is below the minimum, so the whole wallet goes;
            // 1000 has its loss capped at 100; an empty wallet loses nothing and prints only the
            // death line.
            dies(ts, "Alice", "200", "160");
            dies(ts, "Bob", "100", "70");
            dies(ts, "Carol", "20", "0");
            dies(ts, "Dave", "1000", "900");
            dies(ts, "Eve", "0", "0");
        }
    }

    @Test
    void disabledTakesNothing() throws Exception {
        try (TestServer ts = TestServer.start()) {
            // No settings are given, so the penalty is off and the wallet keeps 200.
            dies(ts, "Alice", "200", "200");
        }
    }
}
