/*
 * Runs one scenario against the JSON, SQLite and MySQL backends. Balances, the bank, the payment
 * toggle and an offline payment must reach storage through auto-save and come back after a
 * restart. A second test locks the SQLite database so the account load fails, and checks that the
 * manager throws instead of starting with no accounts.
 */
package de.jalvinix.economy.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;
import de.jalvinix.economy.managers.AccountManager;
import de.jalvinix.economy.models.PlayerAccount;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StorageProviderTest {

    /**
     * Prefix of the MySQL tables. The test drops these tables before and after each run, so an
     * earlier run leaves nothing behind.
     */
    private static final String PREFIX = "heco_storagetest_";

    @ParameterizedTest
    @ValueSource(strings = {"JSON", "SQLITE", "MYSQL"})
    void autoSavesChangesAndKeepsAccountsAcrossRestart(String type) throws Exception {
        dropMysqlTables(type);
        try (TestServer ts = TestServer.start("storage.type", type, "storage.mysql.host", "127.0.0.1",
                "storage.mysql.database", "test", "storage.mysql.table-prefix", PREFIX,
                "auto-save-seconds", 1, "bank.enabled", true)) {
            // Alice ends with 65 in the wallet after getting 100, banking 30 and paying 5 to the
            // offline Carol. Bob turns off receiving payments.
            ts.run("join Alice", "join Bob", "join Carol", "quit Carol", "economy give Alice 100",
                    "as Alice bank deposit 30", "as Bob paytoggle", "as Alice pay Carol 5");
            UUID alice = Bukkit.getOfflinePlayer("Alice").getUniqueId();

            StorageProvider storage = ts.plugin().getStorageProvider();
            // Polls storage directly up to 100 times, 50 ms apart, about five seconds in all, for
            // the one-second auto-save to write Alice's new wallet.
            for (int i = 0; i < 100 && !hasBalance(storage.loadAllAccounts().get(alice), "65"); i++) {
                Thread.sleep(50);
            }
            assertTrue(hasBalance(storage.loadAllAccounts().get(alice), "65"), "auto-save did not write the account");

            // After the restart, every value checked is loaded back from storage.
            ts.restart();
            assertEquals(0, new BigDecimal("65").compareTo(ts.balance("Alice")));
            assertEquals(0, new BigDecimal("30").compareTo(ts.bankBalance("Alice")));
            assertFalse(ts.plugin().getAccountManager().getAccount(Bukkit.getOfflinePlayer("Bob").getUniqueId())
                    .isAcceptingPayments());
            // The offline payment was stored, so it appears as the last line once the delay has
            // run.
            List<String> out = ts.run("join Carol", "wait 40");
            assertEquals("[Carol] [ʜᴏʀɪᴢᴏɴѕ] Alice hat dir 5.00 Euro gezahlt, während du offline warst.",
                    out.get(out.size() - 1));
        } finally {
            // Runs in finally, so the MySQL tables are dropped even when an assertion fails.
            dropMysqlTables(type);
        }
    }

    @Test
    void failedLoadIsThrownInsteadOfAnsweredWithNoAccounts() throws Exception {
        try (TestServer ts = TestServer.start("storage.type", "SQLITE")) {
            String url = "jdbc:sqlite:" + new File(ts.dataFolder(), "economy.db").getAbsolutePath();
            // Another program holds the database locked while the accounts are loaded.
            try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
                // BEGIN EXCLUSIVE holds the database lock for the rest of the try block. The new
                // manager's load therefore fails and must throw IllegalStateException.
                s.execute("BEGIN EXCLUSIVE");
                assertThrows(IllegalStateException.class,
                        () -> new AccountManager(ts.plugin(), ts.plugin().getStorageProvider()));
            }
        }
    }

    /**
     * Null-checked because the account may not be saved yet. compareTo ignores scale, so 65.00
     * matches 65.
     */
    private static boolean hasBalance(PlayerAccount account, String balance) {
        return account != null && account.getBalance().compareTo(new BigDecimal(balance)) == 0;
    }

    private static void dropMysqlTables(String type) throws Exception {
        // Only the MySQL run has tables to drop.
        if (!type.equals("MYSQL")) {
            return;
        }
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
                Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + PREFIX + "offline_payments, " + PREFIX + "accounts");
        }
    }
}
