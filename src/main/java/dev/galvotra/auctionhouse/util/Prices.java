package dev.galvotra.auctionhouse.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Price handling: money is a {@code double}, rounding is half-up to 2 dp, and the
 * formatter is built with a pinned locale.
 */
public final class Prices {

    /** Hard ceiling for any price the plugin will accept. */
    public static final double MAX_SUPPORTED = 1e15;

    private Prices() {
    }

    /** Rounds to two decimal places, half-up. */
    public static double round(double value) {
        // valueOf goes through the double's shortest decimal string, so 1.005 rounds to 1.01, not
        // 1.00. NaN or infinite input throws here.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Parses a price the way a player would type it: {@code 1,500} style digit grouping aside,
     * an optional magnitude suffix (k/m/b) is honoured, so {@code 1.5k} reads as 1500. Returns
     * {@code NaN} when the input is not a finite, non-negative number or exceeds
     * {@link #MAX_SUPPORTED}.
     */
    public static double parse(String raw) {
        if (raw == null) return Double.NaN;
        // Commas and underscores are dropped wherever they appear, so "1,5" reads as 15.
        String value = raw.trim().toLowerCase(Locale.ROOT).replace(",", "").replace("_", "");
        if (value.isEmpty()) return Double.NaN;

        double multiplier = 1.0;
        char last = value.charAt(value.length() - 1);
        if (last == 'k' || last == 'm' || last == 'b') {
            multiplier = switch (last) {
                case 'k' -> 1_000d;
                case 'm' -> 1_000_000d;
                default -> 1_000_000_000d;
            };
            value = value.substring(0, value.length() - 1);
            // A bare suffix such as "k" has no number left and is rejected.
            if (value.isEmpty()) return Double.NaN;
        }

        final double parsed;
        try {
            parsed = Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return Double.NaN;
        }
        // Huge exponents like "1e400" parse to Infinity and are rejected here. Lowercased "nan" or
        // "infinity" already failed to parse.
        if (!Double.isFinite(parsed) || parsed < 0) return Double.NaN;

        // Rounding happens after scaling, e.g. "1.2345k" gives 1234.5. A product past the double
        // range is rejected first, since round cannot take infinity.
        double scaled = parsed * multiplier;
        if (!Double.isFinite(scaled)) return Double.NaN;
        double result = round(scaled);
        // The ceiling is checked on the rounded value, so "1000000b" (exactly 1e15) is accepted.
        if (!Double.isFinite(result) || result > MAX_SUPPORTED) return Double.NaN;
        return result;
    }

    /** Shared DecimalFormat construction so the locale is always pinned (groups, separators). */
    public static DecimalFormat formatter(String pattern) {
        // US symbols pin '.' as the decimal and ',' as the grouping separator whatever the server
        // locale is.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        return new DecimalFormat(pattern, symbols);
    }
}
