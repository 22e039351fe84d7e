package dev.galvotra.auctionhouse.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

/** Data access for the players the market has seen. */
public final class PlayerRepository {

    /** Records a player: first_seen is kept, name and last_seen are updated. */
    public void upsert(Connection connection, UUID uuid, String name, long now) throws SQLException {
        String sql = "INSERT INTO market_players (uuid, name, first_seen, last_seen) VALUES (?, ?, ?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setLong(3, now);
            statement.setLong(4, now);
            statement.executeUpdate();
        }
    }
}
