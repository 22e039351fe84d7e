/*
 * Keeps the database layout as SQL text: a version table that can hold only one row (its id must
 * equal 1), plus tables for players, listings, the sale ledger and item claims, with their
 * indexes. A fresh install runs statements() in list order, with the version table first. Every
 * statement uses IF NOT EXISTS, so running the list against a database that already has these
 * objects leaves them unchanged. Later version steps come from migrationTo, which the caller looks
 * up one version number at a time.
 */
package dev.galvotra.auctionhouse.database;

import java.util.List;

/**
 * The versioned schema. Fresh installs run {@link #statements()}; {@link #migrationTo} holds the statements
 * for individual version steps.
 */
final class Schema {

    /**
     * Private so the class is never instantiated; it only exposes static members.
     */
    private Schema() {
    }

    /** The single-row version table. */
    static final String VERSION_TABLE = """
            CREATE TABLE IF NOT EXISTS market_schema (
                id      INTEGER PRIMARY KEY CHECK (id = 1),
                version INTEGER NOT NULL
            )
            """;

    /** Statements for a fresh database. */
    static List<String> statements() {
        // Order matters here: each CREATE INDEX comes after the CREATE TABLE it refers to. Most
        // listing indexes start with status, matching queries that filter on status first. The
        // unique index on transactions.listing_id makes a second ledger insert for the same
        // listing fail with an error instead of adding a duplicate. The listings column sold_at
        // defaults to 0, which the listing code uses as its "no sale time" value.
        return List.of(
                VERSION_TABLE,
                """
                CREATE TABLE IF NOT EXISTS market_players (
                    uuid       TEXT    PRIMARY KEY NOT NULL,
                    name       TEXT    NOT NULL,
                    first_seen INTEGER NOT NULL,
                    last_seen  INTEGER NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS listings (
                    id           INTEGER PRIMARY KEY AUTOINCREMENT,
                    seller_uuid  TEXT    NOT NULL,
                    seller_name  TEXT    NOT NULL,
                    item_data    BLOB    NOT NULL,
                    material     TEXT    NOT NULL,
                    display_name TEXT    NOT NULL,
                    search_key   TEXT    NOT NULL,
                    amount       INTEGER NOT NULL,
                    price        REAL    NOT NULL,
                    category     TEXT    NOT NULL,
                    status       TEXT    NOT NULL,
                    created_at   INTEGER NOT NULL,
                    expires_at   INTEGER NOT NULL,
                    buyer_uuid   TEXT,
                    buyer_name   TEXT,
                    sold_at      INTEGER NOT NULL DEFAULT 0
                )
                """,
                "CREATE INDEX IF NOT EXISTS idx_listings_status_price "
                        + "ON listings (status, price, id)",
                "CREATE INDEX IF NOT EXISTS idx_listings_status_created "
                        + "ON listings (status, created_at, id)",
                "CREATE INDEX IF NOT EXISTS idx_listings_status_category "
                        + "ON listings (status, category, id)",
                "CREATE INDEX IF NOT EXISTS idx_listings_seller "
                        + "ON listings (seller_uuid, status, id)",
                "CREATE INDEX IF NOT EXISTS idx_listings_expiry "
                        + "ON listings (status, expires_at)",
                """
                CREATE TABLE IF NOT EXISTS transactions (
                    id              INTEGER PRIMARY KEY AUTOINCREMENT,
                    listing_id      INTEGER NOT NULL,
                    seller_uuid     TEXT    NOT NULL,
                    seller_name     TEXT    NOT NULL,
                    buyer_uuid      TEXT    NOT NULL,
                    buyer_name      TEXT    NOT NULL,
                    item_data       BLOB    NOT NULL,
                    material        TEXT    NOT NULL,
                    display_name    TEXT    NOT NULL,
                    amount          INTEGER NOT NULL,
                    price           REAL    NOT NULL,
                    tax             REAL    NOT NULL,
                    seller_received REAL    NOT NULL,
                    created_at      INTEGER NOT NULL
                )
                """,
                "CREATE INDEX IF NOT EXISTS idx_tx_buyer "
                        + "ON transactions (buyer_uuid, created_at DESC)",
                "CREATE INDEX IF NOT EXISTS idx_tx_seller "
                        + "ON transactions (seller_uuid, created_at DESC)",
                // At most one ledger row per listing.
                "CREATE UNIQUE INDEX IF NOT EXISTS idx_tx_listing_unique "
                        + "ON transactions (listing_id)",
                """
                CREATE TABLE IF NOT EXISTS claims (
                    id         INTEGER PRIMARY KEY AUTOINCREMENT,
                    owner_uuid TEXT    NOT NULL,
                    item_data  BLOB    NOT NULL,
                    reason     TEXT    NOT NULL,
                    listing_id INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL
                )
                """,
                "CREATE INDEX IF NOT EXISTS idx_claims_owner "
                        + "ON claims (owner_uuid, id)");
    }

    /** The statements for the migration step to {@code version}; empty when there are none. */
    static List<String> migrationTo(int version) {
        // The switch has only a default branch, so every version number currently yields an empty
        // list. A step that needs SQL gets a case here that returns its statements in the order
        // they must run.
        return switch (version) {
            default -> List.of();
        };
    }
}
