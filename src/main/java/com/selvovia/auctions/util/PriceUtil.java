package com.selvovia.auctions.util;

import java.util.regex.Pattern;

public final class PriceUtil {
    /**
     * Digits with an optional sign and decimal point: "100", "2.5", ".5". Words such as NaN or
     * Infinity, exponents and grouping commas are not prices.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private PriceUtil() {
    }

    /**
     * Throws NumberFormatException for anything but a plain decimal number. A very long one can
     * still parse to infinity, which callers must reject.
     */
    public static double parse(String text) {
        if (!DECIMAL.matcher(text).matches()) throw new NumberFormatException("Not a plain decimal number: " + text);
        return Double.parseDouble(text);
    }
}
