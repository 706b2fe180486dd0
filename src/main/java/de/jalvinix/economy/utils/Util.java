package de.jalvinix.economy.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for economy calculations and formatting
 * Provides character width calculations for perfect alignment
 */
public class Util {
    
    // Minecraft default font character widths (in pixels, excluding spacing)
    private static final Map<Character, Integer> CHAR_WIDTHS = new HashMap<>();
    
    // Default character width for unknown characters
    private static final int DEFAULT_CHAR_WIDTH = 6;
    
    // Dot character width
    private static final int DOT_WIDTH = 2;
    
    static {
        // Narrow characters
        CHAR_WIDTHS.put(' ', 4); // Space
        CHAR_WIDTHS.put('i', 2); // i (thin)
        CHAR_WIDTHS.put('l', 3); // l
        CHAR_WIDTHS.put('!', 2); // !
        CHAR_WIDTHS.put('|', 2); // |
        CHAR_WIDTHS.put('.', 2); // .
        CHAR_WIDTHS.put(',', 2); // ,
        CHAR_WIDTHS.put(';', 2); // ;
        CHAR_WIDTHS.put(':', 2); // :
        CHAR_WIDTHS.put('\'', 2); // '
        CHAR_WIDTHS.put('`', 3); // `
        
        // Medium width characters
        CHAR_WIDTHS.put('I', 4); // I (capital i)
        CHAR_WIDTHS.put('t', 4); // t
        CHAR_WIDTHS.put('f', 5); // f
        CHAR_WIDTHS.put('k', 5); // k
        CHAR_WIDTHS.put('[', 4); // [
        CHAR_WIDTHS.put(']', 4); // ]
        CHAR_WIDTHS.put('{', 4); // {
        CHAR_WIDTHS.put('}', 4); // }
        CHAR_WIDTHS.put('(', 4); // (
        CHAR_WIDTHS.put(')', 4); // )
        CHAR_WIDTHS.put('<', 5); // <
        CHAR_WIDTHS.put('>', 5); // >
        CHAR_WIDTHS.put('"', 4); // "
        CHAR_WIDTHS.put('*', 4); // *
        
        // Standard 6 pixel characters (default width)
        // Special characters
        CHAR_WIDTHS.put('1', 6); // 1
        CHAR_WIDTHS.put('@', 7); // @
        CHAR_WIDTHS.put('~', 7); // ~
    }
    
    /**
     * Get the pixel width of a character in Minecraft's font
     * 
     * @param c the character
     * @return the character width in pixels
     */
    public static int getCharWidth(char c) {
        return CHAR_WIDTHS.getOrDefault(c, DEFAULT_CHAR_WIDTH);
    }
    
    /**
     * Calculate the pixel width of a string in Minecraft
     * 
     * @param text the text to measure
     * @return the width in pixels
     */
    public static int getStringWidth(String text) {
        // Null and empty both measure 0.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        
        int width = 0;
        boolean isBold = false;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            // Skip formatting codes, tracking bold on/off
            if (c == '§' && i + 1 < text.length()) {
                // A '§' plus its code character counts as zero width. 'l' turns bold on, 'r' turns
                // it off, and any other code leaves bold unchanged. A trailing '§' with nothing
                // after it is measured as a normal character of default width.
                char code = text.charAt(i + 1);
                if (code == 'l' || code == 'L') {
                    isBold = true;
                } else if (code == 'r' || code == 'R') {
                    isBold = false;
                }
                // Skip the code character as well
                i++;
                continue;
            }
            
            int charWidth = getCharWidth(c);
            
            // Bold adds 1 pixel to the width
            if (isBold) {
                charWidth += 1;
            }
            
            // Minecraft adds 1 pixel of spacing between characters
            width += charWidth + 1;
        }
        
        // Remove the last character's spacing
        if (width > 0) {
            width -= 1;
        }
        
        // For example, 'ab' is 6+1+6 = 13 pixels, and '§lab' is 7+1+7 = 15.
        return width;
    }
    
    /**
     * Get the dot string needed to fill the line up to the target width
     * The dots will be added immediately after the existing text
     * 
     * @param existingText the text before the dots
     * @param targetWidth the total width the line should reach
     * @return the dot string needed
     */
    public static String getAlignmentDots(String existingText, int targetWidth) {
        int existingWidth = getStringWidth(existingText);
        int remainingWidth = targetWidth - existingWidth;
        
        if (remainingWidth <= 0) {
            return "";
        }
        
        // Each dot takes 3 pixels (2 for dot + 1 spacing)
        int dotFullWidth = DOT_WIDTH + 1; // 3 pixels
        
        // Integer division rounds down, so the dots never pass targetWidth. 'Balance' measures 45,
        // so with targetWidth 100 the remaining 55 gives 18 dots.
        int dotCount = remainingWidth / dotFullWidth;
        
        // Only a remainder of 1 or 2 pixels gets here.
        if (dotCount <= 0) {
            return "";
        }
        
        return ".".repeat(dotCount);
    }
    
    /**
     * Apply rounding to a BigDecimal
     * 
     * @param amount the amount to round
     * @param decimalPlaces the number of decimal places
     * @param roundingMode the rounding mode (ROUND_UP, ROUND_DOWN, ROUND_NEAREST)
     * @return the rounded amount, or null for an unknown rounding mode
     */
    public static BigDecimal applyRounding(BigDecimal amount, int decimalPlaces, String roundingMode) {
        // Values that already fit are only padded, so 1.5 at 2 places becomes 1.50. UNNECESSARY
        // cannot throw because no nonzero digit is dropped. This path ignores roundingMode, so an
        // unknown or null mode matters only when rounding is needed.
        if (amount.stripTrailingZeros().scale() <= decimalPlaces) {
            return amount.setScale(decimalPlaces, RoundingMode.UNNECESSARY);
        }
        
        // Mode names are matched case-insensitively.
        return switch (roundingMode.toUpperCase()) {
            // ROUND_UP and ROUND_DOWN round toward positive and negative infinity. At 2 places,
            // 1.234 gives 1.24 and 1.23, while -1.234 gives -1.23 and -1.24. ROUND_NEAREST rounds
            // halves away from zero, so 1.235 gives 1.24.
            case "ROUND_UP" -> amount.setScale(decimalPlaces, RoundingMode.CEILING);
            case "ROUND_DOWN" -> amount.setScale(decimalPlaces, RoundingMode.FLOOR);
            case "ROUND_NEAREST" -> amount.setScale(decimalPlaces, RoundingMode.HALF_UP);
            default -> null;
        };
    }
    
    /**
     * Check if a BigDecimal has no more decimal places than allowed
     */
    public static boolean hasValidDecimalPlaces(BigDecimal amount, int maxDecimalPlaces) {
        // Trailing zeros do not count: 1.500 has scale 1, and 100 strips to 1E+2 with scale -2.
        // Whole numbers therefore pass for any non-negative limit.
        return amount.stripTrailingZeros().scale() <= maxDecimalPlaces;
    }
    
    /**
     * Validate if a default balance config value is valid
     * Checks if it's between 0 and max balance
     * 
     * @param defaultBalance the default balance to validate
     * @param maxBalance the maximum allowed balance
     * @param maxDecimalPlaces the maximum allowed decimal places
     * @return true if the default balance is valid, false otherwise
     */
    public static boolean isValidDefaultBalance(BigDecimal defaultBalance, BigDecimal maxBalance, int maxDecimalPlaces) {
        // Check if default balance is negative
        if (defaultBalance.compareTo(BigDecimal.ZERO) < 0) {
            return false;
        }
        
        // Check if default balance exceeds max balance
        if (defaultBalance.compareTo(maxBalance) > 0) {
            return false;
        }
        
        // Check if default balance has too many decimal places
        if (!hasValidDecimalPlaces(defaultBalance, maxDecimalPlaces)) {
            return false;
        }
        
        // Reaching here means 0 <= defaultBalance <= maxBalance, with both ends inclusive.
        // compareTo ignores scale, so 5.00 equals a max of 5.
        return true;
    }
    
}
