/*
 * Checks the Vault economy interface: balance queries, deposits and withdrawals under the decimal
 * and maximum-balance rules, account creation, formatting, and the configured rounding mode. It
 * also checks that the plugin disables itself when Vault is absent.
 */
package de.jalvinix.economy.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class VaultHookTest {

    @Test
    void answersBalancesAndMovesMoneyWithinTheRules() throws Exception {
        // Console logging is off so that only the vault result lines appear in the output.
        try (TestServer ts = TestServer.start("currency.default-balance", 25, "currency.max-balance", 1000,
                "logging.log-console", false)) {
            ts.run("join Alice", "economy give Alice 75");
            // The default 25 plus 75 is 100, and has is true at exactly 100.
            assertEquals(List.of("vault: 100.0", "vault: true", "vault: false"),
                    ts.run("vault getBalance Alice", "vault has Alice 100", "vault has Alice 100.01"));
            // A failed request reports amount 0.0 and the unchanged balance of 89.5 left after the
            // 10.5 withdrawal.
            assertEquals(List.of(
                    "vault: SUCCESS amount=10.5 balance=89.5 error=",
                    "vault: FAILURE amount=0.0 balance=89.5 error=Amount has too many decimal places. Maximum: 2",
                    "vault: FAILURE amount=0.0 balance=89.5 error=Cannot withdraw negative amount.",
                    "vault: FAILURE amount=0.0 balance=89.5 error=Insufficient funds."),
                    ts.run("vault withdrawPlayer Alice 10.5", "vault withdrawPlayer Alice 1.234",
                            "vault withdrawPlayer Alice -1", "vault withdrawPlayer Alice 89.51"));
            // 910.5 brings 89.5 to exactly the 1000 maximum, so even 0.01 more is then refused.
            assertEquals(List.of(
                    "vault: FAILURE amount=0.0 balance=89.5 error=Cannot deposit negative amount.",
                    "vault: FAILURE amount=0.0 balance=89.5 error=Amount has too many decimal places. Maximum: 2",
                    "vault: SUCCESS amount=910.5 balance=1000.0 error=",
                    "vault: FAILURE amount=0.0 balance=1000.0 error=Deposit would exceed maximum balance."),
                    ts.run("vault depositPlayer Alice -3", "vault depositPlayer Alice 1.001",
                            "vault depositPlayer Alice 910.5", "vault depositPlayer Alice 0.01"));
            assertEquals(new BigDecimal("1000.00"), ts.balance("Alice"));

            // Creating an account succeeds once for a new name, and the new account holds the
            // default 25. An existing account, such as Alice's, is not created again.
            assertEquals(List.of("vault: true", "vault: false", "vault: 25.0", "vault: false"),
                    ts.run("vault createPlayerAccount Bob", "vault createPlayerAccount Bob",
                            "vault getBalance Bob", "vault createPlayerAccount Alice"));
            // Formatting uses two decimals and the plural name, even for 1.
            assertEquals(List.of("vault: 1.00 Euro", "vault: 1234.50 Euro"),
                    ts.run("vault format 1", "vault format 1234.5"));
        }
    }

    @Test
    void roundsAmountsWithTheConfiguredMode() throws Exception {
        try (TestServer ts = TestServer.start("currency.rounding-mode", "ROUND_DOWN", "logging.log-console", false)) {
            ts.run("join Alice");
            // With ROUND_DOWN, extra decimals are rounded instead of refused as in the test above.
            // 2.349 becomes 2.34 and 1.009 becomes 1.00, leaving 1.34.
            assertEquals(List.of("vault: SUCCESS amount=2.34 balance=2.34 error=",
                    "vault: SUCCESS amount=1.0 balance=1.34 error="),
                    ts.run("vault depositPlayer Alice 2.349", "vault withdrawPlayer Alice 1.009"));
            assertEquals(new BigDecimal("1.34"), ts.balance("Alice"));
        }
    }

    @Test
    void pluginStaysDisabledWithoutVault() throws Exception {
        // Starts the server without a plugin named Vault.
        try (TestServer ts = TestServer.startWithout(new String[] {"Vault"})) {
            assertFalse(ts.plugin().isEnabled());
            // onEnable's own check disables the plug-in, and onDisable copes with the half-built state.
            List<String> log = ((StandInServer) Bukkit.getServer()).output();
            // The SEVERE line must come before the disabled line.
            int severe = log.indexOf("[SEVERE] [HorizonsEconomy] Vault not found! Disabling plugin.");
            assertTrue(severe >= 0 && log.indexOf("[INFO] [HorizonsEconomy] HorizonsEconomy disabled.") > severe,
                    String.join("\n", log));
            // Exactly one SEVERE line is allowed, so the shutdown logs no further errors.
            assertEquals(1, log.stream().filter(l -> l.startsWith("[SEVERE]")).count(), String.join("\n", log));
            // The plugin's commands are not registered, so the server answers as it would for any
            // unknown command.
            assertEquals(List.of("[CONSOLE] Unknown command: balance"), ts.run("balance"));
        }
    }
}
