/*
 * Checks the bank subcommands under both their English and German names, their configured limits,
 * and the refusal when the bank is disabled. Each test first gives cash through the admin command
 * and then reads the cash and bank balances after the moves, so any refused request must leave
 * both untouched.
 */
package de.jalvinix.economy.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class BankCommandTest {

    /**
     * Name and id in the form they take in the info log lines for deposits and withdrawals.
     */
    private static final String ALICE = "Alice (10920508-d5d8-3eed-93d2-92f193afe7d7)";

    @Test
    void depositAndWithdrawMoveMoneyUnderBothAliases() throws Exception {
        try (TestServer ts = TestServer.start("bank.enabled", true)) {
            ts.run("join Alice", "economy give Alice 100");
            assertEquals(List.of("[INFO] [HorizonsEconomy] " + ALICE + " deposited 40.00 Euro, bank balance 40.00 Euro",
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] 40.00 Euro eingezahlt. Bankguthaben: 40.00 Euro"),
                    ts.run("as Alice bank deposit 40"));
            assertEquals(List.of("[INFO] [HorizonsEconomy] " + ALICE + " withdrew 10.00 Euro, bank balance 30.00 Euro",
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] 10.00 Euro abgehoben. Bankguthaben: 30.00 Euro"),
                    ts.run("as Alice bank withdraw 10"));
            // After 40 in and 10 out, cash is 70 and the bank holds 30. Depositing 5.5 and
            // withdrawing 5 then gives 69.50 cash and 30.50 in the bank.
            ts.run("as Alice bank einzahlen 5.5", "as Alice bank auszahlen 5");
            assertEquals(new BigDecimal("69.50"), ts.balance("Alice"));
            assertEquals(new BigDecimal("30.50"), ts.bankBalance("Alice"));
        }
    }

    @Test
    void refusesBelowMinimumsOverBankMaxAndWithoutFunds() throws Exception {
        try (TestServer ts = TestServer.start("bank.enabled", true, "bank.max-balance", 50,
                "bank.min-deposit", 5, "bank.min-withdraw", 2)) {
            ts.run("join Alice", "economy give Alice 100");
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Die Mindesteinzahlung beträgt 5.00 Euro."),
                    ts.run("as Alice bank deposit 4.99"));
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Dein Bankkonto darf höchstens 50.00 Euro enthalten."),
                    ts.run("as Alice bank deposit 50.01"));
            // Fills the bank to its maximum of 50 and leaves 50 in cash.
            ts.run("as Alice bank deposit 50");
            // Depositing 51 would break both the cash limit and the bank limit, and only the
            // missing-funds message is shown.
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Nicht genug Geld. Kontostand: 50.00 Euro"),
                    ts.run("as Alice bank deposit 51"));
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Die Mindestauszahlung beträgt 2.00 Euro."),
                    ts.run("as Alice bank withdraw 1"));
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Nicht genug Geld auf der Bank. Bankguthaben: 50.00 Euro"),
                    ts.run("as Alice bank auszahlen 50.01"));
            // A negative amount gets the greater-than-zero message here, and a missing amount gets
            // the usage line.
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] 'abc' ist kein gültiger Betrag.",
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Höchstens 2 Nachkommastellen erlaubt.",
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Der Betrag muss größer als 0 sein.",
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Verwendung: /bank [einzahlen|auszahlen] <Betrag>"),
                    ts.run("as Alice bank deposit abc", "as Alice bank withdraw 1.234",
                            "as Alice bank deposit -5", "as Alice bank deposit"));
            // None of the refused requests above moved money, so both balances are still 50.
            assertEquals(new BigDecimal("50.00"), ts.balance("Alice"));
            assertEquals(new BigDecimal("50.00"), ts.bankBalance("Alice"));
        }
    }

    @Test
    void disabledBankRefusesGuiAndSubcommands() throws Exception {
        // Starts with the default configuration, in which the bank is refused as disabled.
        try (TestServer ts = TestServer.start()) {
            ts.run("join Alice", "economy give Alice 100");
            // The bare command, which would otherwise open the GUI, and a subcommand are both
            // refused, and no inventory is opened.
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Die Bank ist deaktiviert.",
                    "[Alice] [ʜᴏʀɪᴢᴏɴѕ] Die Bank ist deaktiviert.", "inv: open none"),
                    ts.run("as Alice bank", "as Alice bank deposit 10", "inv Alice"));
            assertEquals(0, ts.bankBalance("Alice").signum());
        }
    }
}
