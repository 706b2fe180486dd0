/*
 * Checks color translation. &-codes become §-codes, and &#RRGGBB becomes §x with each digit
 * §-prefixed and its case kept. Unknown codes, five-digit hex and lone ampersands stay as written,
 * and null stays null.
 */
package de.jalvinix.economy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ColorUtilsTest {

    @Test
    void translatesCodesAndHexButLeavesPlainAmpersandsAndNull() {
        assertEquals("§cRot §lfett§r", ColorUtils.translate("&cRot &lfett&r"));
        assertEquals("§x§F§F§d§7§0§0Gold", ColorUtils.translate("&#FFd700Gold"));
        assertEquals("Tom & Jerry &z &#12345", ColorUtils.translate("Tom & Jerry &z &#12345"));
        assertNull(ColorUtils.translate(null));
    }
}
