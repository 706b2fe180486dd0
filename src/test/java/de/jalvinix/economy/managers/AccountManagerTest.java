/*
 * Calls the account manager directly. It checks wallet and bank transfers against a wallet cap of
 * 100 and a bank cap of 50. It checks that a rejected default balance falls back to zero. It
 * checks that saving writes only accounts changed since the last save. Balances are read back
 * through the test server after each group of calls.
 */
package de.jalvinix.economy.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class AccountManagerTest {

    private static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    private static UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /**
     * Compares both balances as one "wallet/bank" string after stripping trailing zeros, so 100.00
     * reads "100" and 0.00 reads "0".
     */
    private static void assertBalances(TestServer ts, String wallet, String bank) {
        assertEquals(wallet + "/" + bank, ts.balance("Alice").stripTrailingZeros().toPlainString()
                + "/" + ts.bankBalance("Alice").stripTrailingZeros().toPlainString());
    }

    @Test
    void walletAndBankMovesRespectLimitsAndFunds() throws Exception {
        try (TestServer ts = TestServer.start("currency.max-balance", 100, "bank.max-balance", 50)) {
            ts.run("join Alice");
            AccountManager am = ts.plugin().getAccountManager();
            UUID alice = uuid("Alice");
            // Zero, a negative amount and a player without an account are each refused.
            assertFalse(am.deposit(alice, bd("0")));
            assertFalse(am.deposit(alice, bd("-1")));
            assertFalse(am.deposit(uuid("Nobody"), bd("1")));
            assertTrue(am.deposit(alice, bd("90")));
            // After 90, adding 10.01 would reach 100.01, over the cap. Adding exactly 10 lands on
            // the cap and is accepted.
            assertFalse(am.deposit(alice, bd("10.01")));
            assertTrue(am.deposit(alice, bd("10")));
            assertFalse(am.withdraw(alice, bd("100.01")));
            assertBalances(ts, "100", "0");

            // The bank cap is 50, so 50.01 is refused, while 50 moves the wallet from 100 down to
            // 50.
            assertFalse(am.bankDeposit(alice, bd("50.01")));
            assertTrue(am.bankDeposit(alice, bd("50")));
            assertBalances(ts, "50", "50");
            assertTrue(am.deposit(alice, bd("30")));
            // The wallet is 80 after the deposit of 30, so taking 21 from the bank would make it
            // 101, over the wallet cap. Taking 20 gives exactly 100 and leaves 30 in the bank.
            assertFalse(am.bankWithdraw(alice, bd("21")));
            assertTrue(am.bankWithdraw(alice, bd("20")));
            assertBalances(ts, "100", "30");
            assertTrue(am.withdraw(alice, bd("90")));
            // The wallet holds only 10 here, so depositing 15 is refused even though the bank
            // would stay under 50. Withdrawing 31 exceeds the bank's 30.
            assertFalse(am.bankDeposit(alice, bd("15")));
            assertFalse(am.bankWithdraw(alice, bd("31")));
            assertBalances(ts, "10", "30");
            assertTrue(am.withdraw(alice, bd("10")));
            assertBalances(ts, "0", "30");
        }
    }

    @Test
    void invalidDefaultBalanceStartsAtZeroAndIsLogged() throws Exception {
        // A default equal to the maximum is valid, so Dave starts with 100.
        try (TestServer ts = TestServer.start("currency.max-balance", 100, "currency.default-balance", 100)) {
            assertEquals(List.of("[INFO] [HorizonsEconomy] Account created for Dave (" + uuid("Dave") + ") with 100.00 Euro",
                    "[INFO] [Server] Dave joined the game"), ts.run("join Dave"));
            // Each case breaks one rule: below zero, above the cap of 100, and more than two
            // decimal places.
            String[][] cases = {{"Alice", "-5"}, {"Bob", "100.01"}, {"Carol", "0.005"}};
            for (String[] c : cases) {
                // The new default only takes effect after loadAll rereads the configuration.
                ts.configure("currency.default-balance", Double.parseDouble(c[1]));
                ts.plugin().getConfigManager().loadAll();
                String id = c[0] + " (" + uuid(c[0]) + ")";
                assertEquals(List.of("[INFO] [HorizonsEconomy] Invalid default balance for " + id + ", started at zero",
                        "[INFO] [HorizonsEconomy] Account created for " + id + " with 0.00 Euro",
                        "[INFO] [Server] " + c[0] + " joined the game"), ts.run("join " + c[0]));
                assertEquals(0, ts.balance(c[0]).signum());
            }
        }
    }

    @Test
    void saveDirtyAccountsWritesOnlyChangedAccounts() throws Exception {
        // A long auto-save interval keeps the scheduled save from writing files while the test
        // calls saveDirtyAccounts itself.
        try (TestServer ts = TestServer.start("auto-save-seconds", 3600)) {
            ts.run("join Alice", "join Bob");
            AccountManager am = ts.plugin().getAccountManager();
            File alice = new File(ts.dataFolder(), "player-accounts/" + uuid("Alice") + ".json");
            File bob = new File(ts.dataFolder(), "player-accounts/" + uuid("Bob") + ".json");
            // Newly created accounts count as changed, so the first save writes both files.
            // Deleting them lets later saves be detected by whether the file exists again.
            am.saveDirtyAccounts();
            assertTrue(alice.delete() && bob.delete(), "new accounts were written");
            am.deposit(uuid("Alice"), bd("5"));
            am.saveDirtyAccounts();
            assertTrue(alice.exists());
            assertFalse(bob.exists());
            assertTrue(alice.delete());
            // The previous save cleared Alice's changed state, so her deleted file is not written
            // again.
            am.saveDirtyAccounts();
            assertFalse(alice.exists());
        }
    }
}
