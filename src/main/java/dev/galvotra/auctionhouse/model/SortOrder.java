package dev.galvotra.auctionhouse.model;

import java.util.Locale;

/**
 * The orders a market page can be sorted in. Each one is served by a status-leading listing
 * index, and {@code id} breaks ties so paging never repeats or skips rows.
 */
public enum SortOrder {

    /** Most recently listed first. */
    NEWEST("created_at DESC, id DESC"),

    /** Longest listed first. */
    OLDEST("created_at ASC, id ASC"),

    /** Cheapest first. */
    PRICE_LOW("price ASC, id ASC"),

    /** Most expensive first. */
    PRICE_HIGH("price DESC, id DESC");

    private final String orderBy;

    SortOrder(final String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * @return the ORDER BY text spliced into the browse query; never user input
     */
    public String sqlOrderBy() {
        return this.orderBy;
    }

    /**
     * @return the order after this one, wrapping from the last back to the first
     */
    public SortOrder next() {
        final SortOrder[] orders = values();
        return orders[(ordinal() + 1) % orders.length];
    }

    /**
     * Parses a configured order name.
     *
     * @param raw      the configured value, matched case-insensitively
     * @param fallback returned for {@code null} or an unknown name
     */
    public static SortOrder fromString(final String raw, final SortOrder fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return SortOrder.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            return fallback;
        }
    }
}
