/*
 * Checks the transaction log file: every line starts with a timestamp, a disabled type writes
 * nothing, and a configured template fills in names and UUIDs.
 */
package de.jalvinix.economy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class TransactionLoggerTest {

    @Test
    void writesOneConfiguredLinePerActionAndNothingForDisabledTypes() throws Exception {
        // Account creation logging is off, so the two joins add no lines; only the set and the
        // payment remain.
        try (TestServer ts = TestServer.start("logging.account-creation-success.enabled", false,
                "logging.payment.message", "<sender>/<sender_uuid> -> <recipient>/<recipient_uuid>: <amount>")) {
            ts.run("join Alice", "join Bob", "economy set Alice 50", "as Alice pay Bob 5");
            String alice = Bukkit.getOfflinePlayer("Alice").getUniqueId().toString();
            String bob = Bukkit.getOfflinePlayer("Bob").getUniqueId().toString();

            List<String> lines = Files.readAllLines(new File(ts.dataFolder(), "transactions.log.0").toPath());
            lines.forEach(l -> assertTrue(l.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] .+"), l));
            assertEquals(List.of(
                    "Balance of Alice (" + alice + ") set to 50.00 Euro",
                    "Alice/" + alice + " -> Bob/" + bob + ": 5.00 Euro"),
                    lines.stream().map(l -> l.substring(22)).toList());
        }
    }
}
