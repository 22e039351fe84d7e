package dev.galvotra.auctionhouse.database;

import dev.galvotra.auctionhouse.model.Category;
import dev.galvotra.auctionhouse.model.Listing;
import dev.galvotra.auctionhouse.model.ListingStatus;
import dev.galvotra.auctionhouse.model.SortOrder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/** Data access for listings. Every status transition is a conditional UPDATE. */
public final class ListingRepository {

    /**
     * Shared by every SELECT whose rows go through map, which reads columns by name, so their
     * order here does not matter. search_key is written on insert but never selected back.
     */
    private static final String COLUMNS =
            "id, seller_uuid, seller_name, item_data, material, display_name, amount, price, "
                    + "category, status, created_at, expires_at, buyer_uuid, buyer_name, sold_at";

    /** Params for a browse query. {@code category}/{@code search} may be blank. When {@code seller} is set the query
     * is scoped to that seller's active listings only. */
    public record Query(String category, String search, SortOrder sort, UUID seller) {

        /**
         * A null seller means the query is not scoped to one seller.
         */
        public static Query of(String category, String search, SortOrder sort) {
            return new Query(category, search, sort, null);
        }
    }

    /** The SQL tail shared by the browse and count queries — a WHERE clause plus its parameters. User text only
     * ever reaches the query as a bound parameter. */
    private record Filter(String where, List<Object> parameters) {

        /** Binds the filter's parameters starting at {@code index}; returns the next free index. */
        int bind(PreparedStatement statement, int index) throws SQLException {
            // Parameters bind in the order filterFor appended their placeholders, so the two lists
            // must stay in step.
            for (Object parameter : parameters) {
                statement.setObject(index++, parameter);
            }
            // For example, three parameters bound from index 1 return 4, where the caller binds
            // LIMIT.
            return index;
        }
    }

    /** The escape character declared in LIKE queries and applied by {@link #escapeLike}. */
    private static final char LIKE_ESCAPE = '\\';

    /** Inserts a fresh ACTIVE listing and returns its generated id. */
    public long insert(Connection connection, Listing listing, String searchKey) throws SQLException {
        // sold_at starts at 0, the same value release and restore write back, and status is always
        // ACTIVE whatever the passed listing holds.
        String sql = "INSERT INTO listings (seller_uuid, seller_name, item_data, material, display_name, "
                + "search_key, amount, price, category, status, created_at, expires_at, sold_at) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, listing.sellerId().toString());
            statement.setString(2, listing.sellerName());
            statement.setBytes(3, listing.itemBytes());
            statement.setString(4, listing.materialKey());
            statement.setString(5, listing.displayName());
            statement.setString(6, searchKey);
            statement.setInt(7, listing.amount());
            statement.setDouble(8, listing.price());
            statement.setString(9, listing.category());
            statement.setString(10, ListingStatus.ACTIVE.name());
            statement.setLong(11, listing.createdAt());
            statement.setLong(12, listing.expiresAt());
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
        }
        // Reached only when the driver yields no generated-key row.
        throw new SQLException("Listing insert did not return a generated id");
    }

    /**
     * ACTIVE to RESERVED. Succeeds only for the single caller whose UPDATE matched the ACTIVE row.
     */
    public boolean reserveForPurchase(Connection connection, long listingId, UUID buyerId, String buyerName, long now)
            throws SQLException {
        // The status = ACTIVE condition makes this a compare-and-set: of two concurrent buyers
        // only one UPDATE matches. sold_at here records the reservation time that
        // findStaleReservations compares against, and markSold later overwrites it.
        String sql = "UPDATE listings SET status = ?, buyer_uuid = ?, buyer_name = ?, sold_at = ? "
                + "WHERE id = ? AND status = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.RESERVED.name());
            statement.setString(2, buyerId.toString());
            statement.setString(3, buyerName);
            statement.setLong(4, now);
            statement.setLong(5, listingId);
            statement.setString(6, ListingStatus.ACTIVE.name());
            // id is the primary key, so 1 means this caller won and 0 means the row was missing or
            // no longer ACTIVE.
            return statement.executeUpdate() == 1;
        }
    }

    /** RESERVED to SOLD, only for the buyer holding the reservation. */
    public boolean markSold(Connection connection, long listingId, UUID buyerId, long now) throws SQLException {
        // Matching buyer_uuid stops one buyer from completing another buyer's reservation.
        String sql = "UPDATE listings SET status = ?, sold_at = ? WHERE id = ? AND status = ? AND buyer_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.SOLD.name());
            statement.setLong(2, now);
            statement.setLong(3, listingId);
            statement.setString(4, ListingStatus.RESERVED.name());
            statement.setString(5, buyerId.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /** RESERVED back to ACTIVE, only for the buyer holding the reservation. */
    public boolean releaseReservation(Connection connection, long listingId, UUID buyerId) throws SQLException {
        // Clearing the buyer and resetting sold_at to 0 returns the row to the same shape insert
        // produces.
        String sql = "UPDATE listings SET status = ?, buyer_uuid = NULL, buyer_name = NULL, sold_at = 0 "
                + "WHERE id = ? AND status = ? AND buyer_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.ACTIVE.name());
            statement.setLong(2, listingId);
            statement.setString(3, ListingStatus.RESERVED.name());
            statement.setString(4, buyerId.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /** RESERVED listings whose reservation time lies before {@code olderThan}. */
    public List<Listing> findStaleReservations(Connection connection, long olderThan, int limit) throws SQLException {
        // While RESERVED, sold_at holds the reservation time. Ordering by id keeps batches stable
        // across repeated calls.
        String sql = "SELECT " + COLUMNS + " FROM listings WHERE status = ? AND sold_at < ? ORDER BY id ASC LIMIT ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.RESERVED.name());
            statement.setLong(2, olderThan);
            statement.setInt(3, limit);
            return mapAll(statement);
        }
    }

    /** RESERVED back to ACTIVE regardless of the buyer. */
    public boolean restoreReservation(Connection connection, long listingId) throws SQLException {
        // No buyer check, but still conditional on RESERVED, so a row that reached SOLD in the
        // meantime is left alone and false is returned.
        String sql = "UPDATE listings SET status = ?, buyer_uuid = NULL, buyer_name = NULL, sold_at = 0 "
                + "WHERE id = ? AND status = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.ACTIVE.name());
            statement.setLong(2, listingId);
            statement.setString(3, ListingStatus.RESERVED.name());
            return statement.executeUpdate() == 1;
        }
    }

    /** ACTIVE to CANCELLED, only for the seller. Returns false when the listing is not ACTIVE. */
    public boolean cancelAsSeller(Connection connection, long listingId, UUID sellerId) throws SQLException {
        // A wrong seller and a non-ACTIVE listing both return false and are not told apart.
        String sql = "UPDATE listings SET status = ? WHERE id = ? AND status = ? AND seller_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.CANCELLED.name());
            statement.setLong(2, listingId);
            statement.setString(3, ListingStatus.ACTIVE.name());
            statement.setString(4, sellerId.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /** Admin force-cancel counterpart of {@link #cancelAsSeller}; still never touches a RESERVED or SOLD row. */
    public boolean cancelAsAdmin(Connection connection, long listingId) throws SQLException {
        String sql = "UPDATE listings SET status = ? WHERE id = ? AND status = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.CANCELLED.name());
            statement.setLong(2, listingId);
            statement.setString(3, ListingStatus.ACTIVE.name());
            return statement.executeUpdate() == 1;
        }
    }

    /** ACTIVE to EXPIRED. */
    public boolean expire(Connection connection, long listingId) throws SQLException {
        // Conditional on ACTIVE, so a listing reserved after findExpired selected it is not
        // expired.
        String sql = "UPDATE listings SET status = ? WHERE id = ? AND status = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.EXPIRED.name());
            statement.setLong(2, listingId);
            statement.setString(3, ListingStatus.ACTIVE.name());
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Rewrites the cached category on every ACTIVE listing of {@code materialKey} whose category differs.
     * Returns the number of rows changed.
     */
    public int updateCategory(Connection connection, String materialKey, String category) throws SQLException {
        // category <> ? skips rows already correct, so the returned count covers only real
        // changes.
        String sql = "UPDATE listings SET category = ? WHERE material = ? AND status = ? AND category <> ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, category);
            statement.setString(2, materialKey);
            statement.setString(3, ListingStatus.ACTIVE.name());
            statement.setString(4, category);
            return statement.executeUpdate();
        }
    }

    /** Deletes SOLD, EXPIRED and CANCELLED rows older than the cutoff. Returns the number removed. */
    public int purgeFinishedBefore(Connection connection, long cutoffMillis) throws SQLException {
        // Age is measured from created_at, not from when the listing finished. ACTIVE and RESERVED
        // rows are never deleted.
        String sql = "DELETE FROM listings WHERE status IN (?, ?, ?) AND created_at < ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.SOLD.name());
            statement.setString(2, ListingStatus.EXPIRED.name());
            statement.setString(3, ListingStatus.CANCELLED.name());
            statement.setLong(4, cutoffMillis);
            return statement.executeUpdate();
        }
    }

    /**
     * Returns a listing in any status; empty when no row has this id.
     */
    public Optional<Listing> findById(Connection connection, long listingId) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM listings WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, listingId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? Optional.of(map(rs)) : Optional.empty();
            }
        }
    }

    /** ACTIVE listings matching the query, paged. */
    public List<Listing> browse(Connection connection, Query query, int offset, int limit) throws SQLException {
        Filter filter = filterFor(query);
        // The sort text is spliced into the SQL, while filter values are bound. LIMIT and OFFSET
        // take the indexes after the filter's parameters.
        String sql = "SELECT " + COLUMNS + " FROM listings WHERE " + filter.where()
                + " ORDER BY " + query.sort().sqlOrderBy() + " LIMIT ? OFFSET ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = filter.bind(statement, 1);
            statement.setInt(index++, limit);
            // A negative offset is clamped to 0; limit is passed through as given.
            statement.setInt(index, Math.max(0, offset));
            return mapAll(statement);
        }
    }

    /** Total matching rows, for the page count of the matching browse. */
    public int countBrowse(Connection connection, Query query) throws SQLException {
        Filter filter = filterFor(query);
        // Uses the same filter as browse so the count matches the pages browse returns.
        String sql = "SELECT COUNT(*) FROM listings WHERE " + filter.where();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            filter.bind(statement, 1);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** One seller's listings in a given status, newest first, paged. */
    public List<Listing> findBySeller(
            Connection connection, UUID sellerId, ListingStatus status, int offset, int limit)
            throws SQLException {
        // id DESC breaks created_at ties so paging does not repeat or skip rows.
        String sql = "SELECT " + COLUMNS + " FROM listings WHERE seller_uuid = ? AND status = ? "
                + "ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, sellerId.toString());
            statement.setString(2, status.name());
            statement.setInt(3, limit);
            statement.setInt(4, Math.max(0, offset));
            return mapAll(statement);
        }
    }

    /** How many listings of a seller sit in a given status. */
    public int countBySeller(Connection connection, UUID sellerId, ListingStatus status) throws SQLException {
        String sql = "SELECT COUNT(*) FROM listings WHERE seller_uuid = ? AND status = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, sellerId.toString());
            statement.setString(2, status.name());
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** ACTIVE listings whose expiry has passed. */
    public List<Listing> findExpired(Connection connection, long now, int limit) throws SQLException {
        // Rows with expires_at of 0 are never returned here. Oldest expiry first, so a limited
        // batch takes the most overdue listings.
        String sql = "SELECT " + COLUMNS + " FROM listings WHERE status = ? AND expires_at > 0 AND expires_at <= ? "
                + "ORDER BY expires_at ASC LIMIT ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.ACTIVE.name());
            statement.setLong(2, now);
            statement.setInt(3, limit);
            return mapAll(statement);
        }
    }

    /** SOLD listings with a buyer but no matching transaction. */
    public List<Listing> findSoldWithoutLedgerEntry(Connection connection, int limit) throws SQLException {
        // Finds SOLD listings whose transactions row is absent. The unique index on listing_id
        // keeps at most one such row.
        String sql = "SELECT " + COLUMNS + " FROM listings l "
                + "WHERE l.status = ? AND l.buyer_uuid IS NOT NULL "
                + "AND NOT EXISTS (SELECT 1 FROM transactions t WHERE t.listing_id = l.id) "
                + "ORDER BY l.id ASC LIMIT ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.SOLD.name());
            statement.setInt(2, limit);
            return mapAll(statement);
        }
    }

    /** Distinct materials that currently have ACTIVE listings. */
    public List<String> activeMaterials(Connection connection) throws SQLException {
        String sql = "SELECT DISTINCT material FROM listings WHERE status = ?";
        List<String> materials = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ListingStatus.ACTIVE.name());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    materials.add(rs.getString(1));
                }
            }
        }
        return materials;
    }

    /** Assembles the WHERE clause; user text only ever reaches the query as a bound parameter. */
    private Filter filterFor(Query query) {
        // The WHERE clause always starts with the status condition, so it is never empty and the
        // first parameter is always ACTIVE.
        StringBuilder where = new StringBuilder("status = ?");
        List<Object> parameters = new ArrayList<>();
        parameters.add(ListingStatus.ACTIVE.name());

        String category = query.category();
        // Null, blank or "all" in any case means no category filter. The value is lowercased, so
        // only lowercase stored categories can match.
        if (category != null && !category.isBlank() && !category.equalsIgnoreCase(Category.ALL)) {
            where.append(" AND category = ?");
            parameters.add(category.toLowerCase(Locale.ROOT));
        }
        if (query.seller() != null) {
            where.append(" AND seller_uuid = ?");
            parameters.add(query.seller().toString());
        }
        // One LIKE per term, joined with AND: "diamond sword" gives two clauses that must both
        // match.
        for (String term : searchTerms(query.search())) {
            where.append(" AND search_key LIKE ? ESCAPE '").append(LIKE_ESCAPE).append('\'');
            // For example, the term 50% becomes %50\%%, which matches a literal percent sign.
            parameters.add("%" + escapeLike(term) + "%");
        }
        return new Filter(where.toString(), parameters);
    }

    /**
     * Splits a raw search string into its terms — every term must match, so {@code diamond sword} narrows the list.
     * Lowercased; capped so a pasted wall of text cannot turn into an arbitrarily large statement.
     */
    static List<String> searchTerms(String rawSearch) {
        // Null or blank input gives no terms and therefore no LIKE clauses.
        if (rawSearch == null || rawSearch.isBlank()) {
            return List.of();
        }
        // Splits on runs of whitespace after trimming. Terms past the eighth are silently dropped,
        // so at most 8 LIKE clauses are built.
        return Arrays.stream(rawSearch.trim().toLowerCase(Locale.ROOT).split("\\s+"))
                .filter(term -> !term.isEmpty())
                .limit(8)
                .toList();
    }

    /**
     * Escapes user text for a LIKE parameter: the escape character and every wildcard become literals.
     */
    static String escapeLike(String term) {
        // The +4 only sizes the initial buffer; longer output still grows.
        StringBuilder escaped = new StringBuilder(term.length() + 4);
        for (char character : term.toCharArray()) {
            // For example, a_b becomes a\_b, and a lone backslash is doubled.
            if (character == LIKE_ESCAPE || character == '%' || character == '_') {
                escaped.append(LIKE_ESCAPE);
            }
            escaped.append(character);
        }
        return escaped.toString();
    }

    /**
     * Runs the query and closes the ResultSet; the caller closes the statement.
     */
    private List<Listing> mapAll(PreparedStatement statement) throws SQLException {
        List<Listing> listings = new ArrayList<>();
        try (ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                listings.add(map(rs));
            }
        }
        return listings;
    }

    private Listing map(ResultSet rs) throws SQLException {
        // buyer_uuid is the only nullable UUID column, so it is checked before parsing, since
        // UUID.fromString rejects null.
        String rawBuyer = rs.getString("buyer_uuid");
        return new Listing(
                rs.getLong("id"),
                UUID.fromString(rs.getString("seller_uuid")),
                rs.getString("seller_name"),
                rs.getBytes("item_data"),
                rs.getString("material"),
                rs.getString("display_name"),
                rs.getInt("amount"),
                rs.getDouble("price"),
                rs.getString("category"),
                ListingStatus.fromString(rs.getString("status")),
                rs.getLong("created_at"),
                rs.getLong("expires_at"),
                rawBuyer == null ? null : UUID.fromString(rawBuyer),
                rs.getString("buyer_name"),
                rs.getLong("sold_at"));
    }
}
