package dev.galvotra.auctionhouse.database;

import java.sql.Connection;
import java.sql.SQLException;

/** A database task that may throw {@link SQLException}. */
@FunctionalInterface
public interface SqlTask<T> {

    /**
     * Any SQLException from the task reaches whoever runs it unchanged.
     */
    T run(Connection connection) throws SQLException;
}
