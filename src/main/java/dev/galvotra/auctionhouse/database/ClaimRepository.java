package dev.galvotra.auctionhouse.database;

import dev.galvotra.auctionhouse.model.Claim;
import dev.galvotra.auctionhouse.model.ClaimReason;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Data access for items waiting to be collected. */
public final class ClaimRepository {

    /** Queues an item for {@code owner} and returns the generated id. */
    public long insert(Connection connection, UUID owner, byte[] itemBytes, ClaimReason reason,
                       long listingId, long now) throws SQLException {
        String sql = "INSERT INTO claims (owner_uuid, item_data, reason, listing_id, created_at) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, owner.toString());
            statement.setBytes(2, itemBytes);
            statement.setString(3, reason.name());
            statement.setLong(4, listingId);
            statement.setLong(5, now);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
        }
        throw new SQLException("Claim insert did not return a generated id");
    }

    /** How many items wait for {@code owner}. */
    public int countByOwner(Connection connection, UUID owner) throws SQLException {
        String sql = "SELECT COUNT(*) FROM claims WHERE owner_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, owner.toString());
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Up to {@code limit} of the owner's claims, oldest first. */
    public List<Claim> findByOwner(Connection connection, UUID owner, int limit) throws SQLException {
        String sql = "SELECT id, owner_uuid, item_data, reason, listing_id, created_at FROM claims "
                + "WHERE owner_uuid = ? ORDER BY id ASC LIMIT ?";
        List<Claim> claims = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, owner.toString());
            statement.setInt(2, limit);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    claims.add(new Claim(
                            rs.getLong("id"),
                            UUID.fromString(rs.getString("owner_uuid")),
                            rs.getBytes("item_data"),
                            ClaimReason.fromString(rs.getString("reason")),
                            rs.getLong("listing_id"),
                            rs.getLong("created_at")));
                }
            }
        }
        return claims;
    }

    /** Deletes one of the owner's claims; true only when this call removed the row. */
    public boolean delete(Connection connection, long id, UUID owner) throws SQLException {
        String sql = "DELETE FROM claims WHERE id = ? AND owner_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, id);
            statement.setString(2, owner.toString());
            return statement.executeUpdate() == 1;
        }
    }
}
