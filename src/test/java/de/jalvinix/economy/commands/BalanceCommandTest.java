/*
 * Checks the balance command on a server started with a default balance of 25. A player reads
 * their own balance and another player's, an unknown name is refused, and the console is refused
 * outright.
 */
package de.jalvinix.economy.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvinix.economy.TestServer;

import java.util.List;

import org.junit.jupiter.api.Test;

class BalanceCommandTest {

    @Test
    void showsOwnOthersAndRefusesUnknownAndConsole() throws Exception {
        try (TestServer ts = TestServer.start("currency.default-balance", 25)) {
            ts.run("join Alice", "join Bob", "economy give Bob 10");
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Dein Kontostand: 25.00 Euro"), ts.run("as Alice balance"));
            // Bob started at the default 25 and was then given 10, so he shows 35.00.
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Kontostand von Bob: 35.00 Euro"), ts.run("as Alice balance Bob"));
            assertEquals(List.of("[CONSOLE] [ʜᴏʀɪᴢᴏɴѕ] Dieser Befehl ist nur für Spieler."), ts.run("balance"));
            assertEquals(List.of("[Alice] [ʜᴏʀɪᴢᴏɴѕ] Spieler Nobody wurde nicht gefunden."), ts.run("as Alice balance Nobody"));
        }
    }
}
