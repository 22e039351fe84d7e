/*
 * Writes sale records to the transactions table and reads them back as MarketTransaction values,
 * paged or as counts and sums per player. Each method works on a Connection passed in by the
 * caller and neither commits nor closes it, so transaction boundaries stay with the caller. Player
 * ids are stored as UUID text, so each lookup binds the same toString form that insert writes.
 * Reads share COLUMNS and mapAll, which rebuild each row by column name.
 */
package dev.galvotra.auctionhouse.database;

import dev.galvotra.auctionhouse.model.MarketTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Data access for the trade ledger. */
public final class TransactionRepository {

    /**
     * mapAll reads each field by these column names, so any renamed column must change in both
     * places.
     */
    private static final String COLUMNS = "id, listing_id, seller_uuid, seller_name, buyer_uuid, buyer_name, "
            + "item_data, material, display_name, amount, price, tax, seller_received, created_at";

    /** Inserts a sale record and returns its generated id. */
    public long insert(Connection connection, MarketTransaction transaction) throws SQLException {
        // The 13 placeholders map to parameter indexes 1 to 13 below. The id is left to the
        // database. A listing_id that already has a row violates the unique index and makes
        // executeUpdate throw.
        String sql = "INSERT INTO transactions (listing_id, seller_uuid, seller_name, buyer_uuid, buyer_name, "
                + "item_data, material, display_name, amount, price, tax, seller_received, created_at) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS is required, or getGeneratedKeys below has no key to return.
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setLong(1, transaction.listingId());
            // Stored as UUID text; findForPlayer, the counts and totalEarnedBy compare against
            // this same string form.
            statement.setString(2, transaction.sellerId().toString());
            statement.setString(3, transaction.sellerName());
            statement.setString(4, transaction.buyerId().toString());
            statement.setString(5, transaction.buyerName());
            statement.setBytes(6, transaction.itemBytes());
            statement.setString(7, transaction.materialKey());
            statement.setString(8, transaction.displayName());
            statement.setInt(9, transaction.amount());
            statement.setDouble(10, transaction.price());
            statement.setDouble(11, transaction.tax());
            statement.setDouble(12, transaction.sellerReceived());
            // The timestamp goes into created_at, which orders the player history.
            statement.setLong(13, transaction.timestamp());
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    // The first key column holds the id of the new row.
                    return keys.getLong(1);
                }
            }
        }
        // Reached only when the insert ran but returned no key row.
        throw new SQLException("Transaction insert did not return a generated id");
    }

    /** Sales where the player bought or sold, newest first, paged. */
    public List<MarketTransaction> findForPlayer(Connection connection, UUID playerId, int offset, int limit)
            throws SQLException {
        // OR matches the player on either side of a sale, and a row where they are both sides is
        // returned once. The id DESC tie-breaker gives sales with equal timestamps a fixed order,
        // so they don't move between pages.
        String sql = "SELECT " + COLUMNS + " FROM transactions "
                + "WHERE buyer_uuid = ? OR seller_uuid = ? "
                + "ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The same string is bound to both placeholders.
            String id = playerId.toString();
            statement.setString(1, id);
            statement.setString(2, id);
            statement.setInt(3, limit);
            // A negative offset becomes 0 (for example, -10 gives the first page). The limit is
            // passed through unchanged.
            statement.setInt(4, Math.max(0, offset));
            return mapAll(statement);
        }
    }

    /** How many sale records reference the player, for the history page count. */
    public int countForPlayer(Connection connection, UUID playerId) throws SQLException {
        // Uses the same WHERE clause as findForPlayer, so the count matches the rows that paging
        // walks through.
        String sql = "SELECT COUNT(*) FROM transactions WHERE buyer_uuid = ? OR seller_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            String id = playerId.toString();
            statement.setString(1, id);
            statement.setString(2, id);
            try (ResultSet rs = statement.executeQuery()) {
                // COUNT(*) always returns a row; the 0 only covers an empty result set.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Completed sales where the player was the seller. */
    public int countSalesBy(Connection connection, UUID sellerId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM transactions WHERE seller_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, sellerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Lifetime earnings of a seller after tax. */
    public double totalEarnedBy(Connection connection, UUID sellerId) throws SQLException {
        // SUM over zero rows is NULL; COALESCE turns that into 0, so a seller with no sales gets
        // 0.0.
        String sql = "SELECT COALESCE(SUM(seller_received), 0) FROM transactions WHERE seller_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, sellerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                // The total is a floating-point sum of REAL values and may carry rounding error.
                return rs.next() ? rs.getDouble(1) : 0.0D;
            }
        }
    }

    /**
     * Runs the prepared statement and collects every row in the order the query returns them. The
     * caller's try block closes the statement.
     */
    private List<MarketTransaction> mapAll(PreparedStatement statement) throws SQLException {
        List<MarketTransaction> transactions = new ArrayList<>();
        try (ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // buyer_uuid is parsed without a null check because the schema declares it NOT
                // NULL. Malformed UUID text makes UUID.fromString throw IllegalArgumentException.
                transactions.add(new MarketTransaction(
                        rs.getLong("id"),
                        rs.getLong("listing_id"),
                        UUID.fromString(rs.getString("seller_uuid")),
                        rs.getString("seller_name"),
                        UUID.fromString(rs.getString("buyer_uuid")),
                        rs.getString("buyer_name"),
                        rs.getBytes("item_data"),
                        rs.getString("material"),
                        rs.getString("display_name"),
                        rs.getInt("amount"),
                        rs.getDouble("price"),
                        rs.getDouble("tax"),
                        rs.getDouble("seller_received"),
                        rs.getLong("created_at")));
            }
        }
        // Empty when no rows match.
        return transactions;
    }
}
