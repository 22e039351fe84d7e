package dev.galvotra.auctionhouse.model;

import java.util.Locale;

/**
 * Where a listing stands. Only ACTIVE listings are on sale; RESERVED holds a listing for one
 * buyer while the money moves.
 */
public enum ListingStatus {

    /** On sale. */
    ACTIVE,

    /** Held for one buyer while the purchase is paid. */
    RESERVED,

    /** Bought. */
    SOLD,

    /** Taken off the market by its seller or an administrator. */
    CANCELLED,

    /** Ran out its duration without selling. */
    EXPIRED;

    /**
     * Parses a status stored in the database.
     *
     * @param raw the stored value; {@code null} or unknown values default to {@link #EXPIRED},
     *            so an unreadable row is never offered for sale
     */
    public static ListingStatus fromString(final String raw) {
        if (raw == null) {
            return EXPIRED;
        }
        try {
            return ListingStatus.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            return EXPIRED;
        }
    }
}
