package dev.galvotra.auctionhouse.model;

import java.util.Locale;

/**
 * Why an item is sitting in a player's claims awaiting collection.
 */
public enum ClaimReason {

    /** A listing ran out its duration without selling. */
    EXPIRED,

    /** The seller cancelled their own listing. */
    CANCELLED,

    /** The item was bought — this is the buyer's side. */
    PURCHASE,

    /** An administrator removed the listing. */
    ADMIN_REMOVED;

    /**
     * Parses a reason stored in the database.
     *
     * @param raw the stored value; {@code null} or unknown values default to
     *            {@link #EXPIRED} so a claim is never dropped because of one
     */
    public static ClaimReason fromString(final String raw) {
        // A null value falls back to EXPIRED, like an unknown name below.
        if (raw == null) {
            return EXPIRED;
        }
        try {
            // Upper-cased with Locale.ROOT so a lower-case stored value still matches, whatever
            // the server locale.
            return ClaimReason.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            return EXPIRED;
        }
    }
}
