/*
 * Checks what joining does. A first join creates the account with the configured default balance
 * and logs it once, both to the console and to transactions.log.0. It also makes the name known
 * for balance lookups and tab completion. The second test queues payments made to an offline
 * player. They must appear only after the configured delay, stay stored if the player leaves first
 * or the server restarts, and be removed once shown.
 */
package de.jalvinix.economy.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class PlayerListenerTest {

    @Test
    void newPlayerGetsDefaultBalanceLoggedByNameOnce() throws Exception {
        try (TestServer ts = TestServer.start("currency.default-balance", 50)) {
            List<String> out = ts.run("join Alice");
            String created = "Account created for Alice (" + Bukkit.getOfflinePlayer("Alice").getUniqueId() + ") with 50.00 Euro";
            assertEquals(List.of("[INFO] [HorizonsEconomy] " + created, "[INFO] [Server] Alice joined the game"), out);
            assertEquals(0, new BigDecimal(50).compareTo(ts.balance("Alice")));
            String log = Files.readString(new File(ts.dataFolder(), "transactions.log.0").toPath());
            // The whole file must match a single timestamped line plus a line break, so a second
            // creation entry would fail. The round brackets in the message are escaped because
            // they are regex groups.
            assertTrue(log.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] " + created.replace("(", "\\(").replace(")", "\\)") + "\\R"), log);

            // A rejoin creates no new account, so only the server's own lines appear.
            assertEquals(List.of("[INFO] [Server] Alice left the game", "[INFO] [Server] Alice joined the game"),
                    ts.run("quit Alice", "join Alice"));
            ts.run("join Bob");
            // Bob can look Alice up by name, and tab completion after "pay a" offers her name in
            // lower case.
            assertEquals(List.of("[Bob] [ʜᴏʀɪᴢᴏɴѕ] Kontostand von Alice: 50.00 Euro", "tab: [alice]"),
                    ts.run("as Bob balance Alice", "tab Bob pay a"));
        }
    }

    @Test
    void offlinePaymentsShownAfterDelayOnceAndSurviveRestartUntilShown() throws Exception {
        try (TestServer ts = TestServer.start("currency.default-balance", 100, "offline-notifications.delay-ticks", 10)) {
            ts.run("join Alice", "join Bob", "quit Bob", "as Alice pay Bob 10", "as Alice pay Bob 5");
            // Leaving before the delay keeps the payments for the next join.
            assertEquals(List.of("[INFO] [Server] Bob joined the game", "[INFO] [Server] Bob left the game"),
                    ts.run("join Bob", "quit Bob", "wait 20"));
            ts.restart();
            // After nine of the ten delay ticks nothing is shown. The next tick shows both
            // payments in the order they were made.
            assertEquals(List.of("[INFO] [Server] Bob joined the game"), ts.run("join Bob", "wait 9"));
            assertEquals(List.of("[Bob] [ʜᴏʀɪᴢᴏɴѕ] Alice hat dir 10.00 Euro gezahlt, während du offline warst.",
                    "[Bob] [ʜᴏʀɪᴢᴏɴѕ] Alice hat dir 5.00 Euro gezahlt, während du offline warst."), ts.run("wait 1"));
            // Shown payments are removed, so after another restart the join brings no messages,
            // even after 20 ticks.
            ts.restart();
            assertEquals(List.of("[INFO] [Server] Bob joined the game"), ts.run("join Bob", "wait 20"));
        }
    }
}
