/*
 * Covers the static helpers in Util: rounding by a named mode, decimal place and default balance
 * checks, the pixel width of chat text, and alignment dots that pad text to a target width.
 */
package de.jalvinix.economy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class UtilTest {

    private static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    @Test
    void applyRoundingPadsFittingValuesAndRoundsByMode() {
        // An unknown mode still works when no rounding is needed, padding 1.5 to 1.50. It gives
        // null once digits would have to be dropped, as the last case shows.
        assertEquals(bd("1.50"), Util.applyRounding(bd("1.5"), 2, "bogus"));
        assertEquals(bd("100.00"), Util.applyRounding(bd("1E+2"), 2, "ROUND_UP"));
        // ROUND_UP goes toward positive infinity, so -1.234 becomes -1.23. The mode name is read
        // regardless of case.
        assertEquals(bd("1.24"), Util.applyRounding(bd("1.234"), 2, "ROUND_UP"));
        assertEquals(bd("-1.23"), Util.applyRounding(bd("-1.234"), 2, "round_up"));
        // ROUND_DOWN goes toward negative infinity, so 1.239 becomes 1.23 and -1.234 becomes
        // -1.24.
        assertEquals(bd("1.23"), Util.applyRounding(bd("1.239"), 2, "ROUND_DOWN"));
        assertEquals(bd("-1.24"), Util.applyRounding(bd("-1.234"), 2, "ROUND_DOWN"));
        // ROUND_NEAREST rounds a tie away from zero for both signs.
        assertEquals(bd("1.24"), Util.applyRounding(bd("1.235"), 2, "ROUND_NEAREST"));
        assertEquals(bd("-1.24"), Util.applyRounding(bd("-1.235"), 2, "ROUND_NEAREST"));
        assertNull(Util.applyRounding(bd("1.234"), 2, "bogus"));
    }

    @Test
    void decimalPlacesIgnoreTrailingZerosAndDefaultBalanceIsBoundedInclusively() {
        // Trailing zeros are not counted, so 1.500 has one decimal place.
        assertTrue(Util.hasValidDecimalPlaces(bd("1.500"), 1));
        assertTrue(Util.hasValidDecimalPlaces(bd("100"), 0));
        assertFalse(Util.hasValidDecimalPlaces(bd("1.234"), 2));

        BigDecimal max = bd("5");
        // Both ends, 0 and the maximum, are allowed. 1.005 fails because of its third decimal
        // place.
        assertTrue(Util.isValidDefaultBalance(bd("0"), max, 2));
        assertTrue(Util.isValidDefaultBalance(bd("5.00"), max, 2));
        assertFalse(Util.isValidDefaultBalance(bd("-0.01"), max, 2));
        assertFalse(Util.isValidDefaultBalance(bd("5.01"), max, 2));
        assertFalse(Util.isValidDefaultBalance(bd("1.005"), max, 2));
    }

    @Test
    void stringWidthSkipsFormattingCodesAndCountsBold() {
        assertEquals(0, Util.getStringWidth(null));
        // Formatting codes add no width. Bold adds one per character, whether written §l or §L. §r
        // ends bold, but a color code does not. A trailing lone § adds nothing.
        assertEquals(13, Util.getStringWidth("ab"));
        assertEquals(13, Util.getStringWidth("§cab"));
        assertEquals(15, Util.getStringWidth("§lab"));
        assertEquals(15, Util.getStringWidth("§Lab"));
        assertEquals(14, Util.getStringWidth("§la§rb"));
        assertEquals(15, Util.getStringWidth("§la§cb"));
        assertEquals(13, Util.getStringWidth("a§"));
    }

    @Test
    void alignmentDotsFillUpToButNeverPastTheTarget() {
        // Dots are added only while the total width stays within the target. 48 leaves room for
        // one dot and 47 for none, and a target below the text's width gives an empty string.
        assertEquals(".".repeat(18), Util.getAlignmentDots("Balance", 100));
        assertEquals(".", Util.getAlignmentDots("Balance", 48));
        assertEquals("", Util.getAlignmentDots("Balance", 47));
        assertEquals("", Util.getAlignmentDots("Balance", 10));
    }
}
