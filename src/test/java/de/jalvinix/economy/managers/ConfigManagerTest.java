/*
 * Checks money formatting in the configuration manager: scale, rounding mode, singular or plural
 * name, and the amount template. It then checks abbreviations by K, M, B and T with configurable
 * places and suffixes. Last, it checks that a language without bundled files still loads. Settings
 * are written and the configuration reread before each new group of checks.
 */
package de.jalvinix.economy.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.economy.TestServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {

    /**
     * Writes the given key-value pairs, reloads the configuration and returns the manager, so the
     * next assertions see the new settings.
     */
    private static ConfigManager reconfigure(TestServer ts, Object... settings) throws Exception {
        ts.configure(settings);
        ConfigManager config = ts.plugin().getConfigManager();
        config.loadAll();
        return config;
    }

    private static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    @Test
    void formatMoneyScalesRoundsAndFillsTheFormat() throws Exception {
        try (TestServer ts = TestServer.start("currency.name-singular", "Dollar",
                "currency.name-plural", "Dollars", "currency.format", "$<amount> (<name>)")) {
            ConfigManager config = ts.plugin().getConfigManager();
            // The default pads to two places. 1.5 is not one, so the plural name is used.
            assertEquals("$1.50 (Dollars)", config.formatMoney(bd("1.5")));
            // The tie 1.005 rounds up to 1.01, while 1.004 rounds to 1.00 and then takes the
            // singular name. The name therefore follows the rounded amount.
            assertEquals("$1.01 (Dollars)", config.formatMoney(bd("1.005")));
            assertEquals("$1.00 (Dollar)", config.formatMoney(bd("1")));
            assertEquals("$1.00 (Dollar)", config.formatMoney(bd("1.004")));
            // Exponent notation is written out in plain digits.
            assertEquals("$1000000.00 (Dollars)", config.formatMoney(bd("1E+6")));

            config = reconfigure(ts, "currency.rounding-mode", "floor", "currency.decimal-places", 1);
            // Floor goes toward negative infinity, so 1.99 becomes 1.9 and -1.91 becomes -2.0.
            assertEquals("$1.9 (Dollars)", config.formatMoney(bd("1.99")));
            assertEquals("$-2.0 (Dollars)", config.formatMoney(bd("-1.91")));

            // An unknown mode still formats; with zero places, 2.5 becomes 3.
            config = reconfigure(ts, "currency.rounding-mode", "bogus", "currency.decimal-places", 0);
            assertEquals("$3 (Dollars)", config.formatMoney(bd("2.5")));
        }
    }

    @Test
    void formatMoneyCompactAbbreviatesByAbsoluteValue() throws Exception {
        try (TestServer ts = TestServer.start("currency.name-singular", "Dollar", "currency.name-plural", "Dollars")) {
            ConfigManager config = ts.plugin().getConfigManager();
            // Amounts below 1000 keep the normal two-place format.
            assertEquals("999.99 Dollars", config.formatMoneyCompact(bd("999.99")));
            // 1000 becomes 1K with trailing zeros dropped. -1250 gets the K suffix by its absolute
            // value, and 1.25 rounds to one place as 1.3.
            assertEquals("1K Dollars", config.formatMoneyCompact(bd("1000")));
            assertEquals("-1.3K Dollars", config.formatMoneyCompact(bd("-1250")));
            assertEquals("1.2M Dollars", config.formatMoneyCompact(bd("1234567")));
            assertEquals("2B Dollars", config.formatMoneyCompact(bd("2000000000")));
            assertEquals("10T Dollars", config.formatMoneyCompact(bd("10000000000000")));

            // With two places, 1234567 shows 1.23 and 1250 shows 1.25. Each suffix is used as
            // written, including the leading space of " Mio.".
            config = reconfigure(ts, "currency.abbreviations.decimal-places", 2,
                    "currency.abbreviations.suffixes.M", " Mio.", "currency.abbreviations.suffixes.K", "k");
            assertEquals("1.23 Mio. Dollars", config.formatMoneyCompact(bd("1234567")));
            assertEquals("1.25k Dollars", config.formatMoneyCompact(bd("1250")));

            // With abbreviations off, the compact form falls back to the full two-place format.
            config = reconfigure(ts, "currency.abbreviations.enabled", false);
            assertEquals("1250.00 Dollars", config.formatMoneyCompact(bd("1250")));
        }
    }

    @Test
    void languageWithoutBundledFilesStillStartsAndReloads() throws Exception {
        // en_US has no bundled files, yet the plugin still enables. A reload first warns about
        // both missing resources.
        try (TestServer ts = TestServer.start("language", "en_US")) {
            assertTrue(ts.plugin().isEnabled());
            assertEquals(List.of("[WARNING] [HorizonsEconomy] The embedded resource 'messages/messages_en_US.yml' cannot be found",
                    "[WARNING] [HorizonsEconomy] The embedded resource 'gui/gui_en_US.yml' cannot be found"),
                    ts.run("economy reload").subList(0, 2));
        }
    }
}
