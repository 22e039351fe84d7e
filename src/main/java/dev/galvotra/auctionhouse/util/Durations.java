package dev.galvotra.auctionhouse.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the durations written in config.yml, such as {@code 30s}, {@code 5m} or {@code 7d}. */
public final class Durations {

    /** A whole number followed by one unit: s, m, h, d or w. */
    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*([smhdw])");

    private Durations() {
    }

    /**
     * Converts a duration to milliseconds. {@code 0} on its own means never and gives 0.
     *
     * @return the milliseconds, or -1 for null, an unknown unit or a value too large to hold
     */
    public static long parseMillis(String raw) {
        if (raw == null) {
            return -1L;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.equals("0")) {
            return 0L;
        }
        Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            return -1L;
        }
        long unit = switch (matcher.group(2)) {
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            default -> 7L * 86_400_000L;
        };
        try {
            return Math.multiplyExact(Long.parseLong(matcher.group(1)), unit);
        } catch (ArithmeticException | NumberFormatException ex) {
            return -1L;
        }
    }
}
