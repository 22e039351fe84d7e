package dev.galvotra.auctionhouse.database;

import dev.galvotra.auctionhouse.config.MarketConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SQLite store. A fixed pool of connections is served by as many worker threads, so every
 * task runs off the server thread and always finds a free connection.
 */
public final class DatabaseManager {

    /** The schema version this build writes; older stored versions are migrated up to it. */
    static final int SCHEMA_VERSION = 1;

    private final File file;
    private final int poolSize;
    private final long busyTimeoutMillis;
    private final Logger logger;

    private final List<Connection> connections = new ArrayList<>();
    private BlockingQueue<Connection> idle;
    private ExecutorService workers;

    public DatabaseManager(File dataFolder, MarketConfig config, Logger logger) {
        this.file = new File(dataFolder, config.databaseFile());
        this.poolSize = config.poolSize();
        this.busyTimeoutMillis = config.busyTimeoutMillis();
        this.logger = logger;
    }

    /** Opens the pool and creates or migrates the schema. */
    public void start() throws SQLException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new SQLException("Could not create the folder " + parent);
        }
        Properties properties = new Properties();
        // Write transactions begin IMMEDIATE, so a second writer waits on busy_timeout instead of
        // failing at once when it upgrades a read lock.
        properties.setProperty("busy_timeout", String.valueOf(busyTimeoutMillis));
        properties.setProperty("transaction_mode", "IMMEDIATE");
        properties.setProperty("journal_mode", "WAL");
        idle = new ArrayBlockingQueue<>(poolSize);
        try {
            for (int i = 0; i < poolSize; i++) {
                Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath(), properties);
                connections.add(connection);
                idle.add(connection);
            }
            migrate(connections.get(0));
        } catch (SQLException ex) {
            closeConnections();
            throw ex;
        }
        AtomicInteger threadNumber = new AtomicInteger();
        workers = Executors.newFixedThreadPool(poolSize, runnable -> {
            Thread thread = new Thread(runnable, "AuctionHouse-DB-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Creates a fresh schema, or runs each migration step from the stored version up. */
    private void migrate(Connection connection) throws SQLException {
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            statement.execute(Schema.VERSION_TABLE);
            int stored = 0;
            try (ResultSet rs = statement.executeQuery("SELECT version FROM market_schema WHERE id = 1")) {
                if (rs.next()) {
                    stored = rs.getInt(1);
                }
            }
            if (stored == 0) {
                for (String sql : Schema.statements()) {
                    statement.execute(sql);
                }
            } else {
                for (int version = stored + 1; version <= SCHEMA_VERSION; version++) {
                    for (String sql : Schema.migrationTo(version)) {
                        statement.execute(sql);
                    }
                }
            }
            if (stored < SCHEMA_VERSION) {
                try (PreparedStatement update = connection.prepareStatement(
                        "INSERT OR REPLACE INTO market_schema (id, version) VALUES (1, ?)")) {
                    update.setInt(1, SCHEMA_VERSION);
                    update.executeUpdate();
                }
            }
            connection.commit();
        } catch (SQLException ex) {
            connection.rollback();
            throw ex;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /** Runs {@code task} on a pooled connection in auto-commit mode. */
    public <T> CompletableFuture<T> executeAsync(SqlTask<T> task) {
        return submit(task, false);
    }

    /** Runs {@code task} in one transaction: committed on return, rolled back on any throw. */
    public <T> CompletableFuture<T> transactionAsync(SqlTask<T> task) {
        return submit(task, true);
    }

    private <T> CompletableFuture<T> submit(SqlTask<T> task, boolean transaction) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                Connection connection = idle.poll();
                if (connection == null) {
                    throw new CompletionException(new SQLException("No database connection is free"));
                }
                try {
                    return transaction ? inTransaction(connection, task) : task.run(connection);
                } catch (SQLException | RuntimeException ex) {
                    throw new CompletionException(ex);
                } finally {
                    idle.add(connection);
                }
            }, workers);
        } catch (RejectedExecutionException ex) {
            return CompletableFuture.failedFuture(new SQLException("The database is not running", ex));
        }
    }

    private static <T> T inTransaction(Connection connection, SqlTask<T> task) throws SQLException {
        connection.setAutoCommit(false);
        try {
            T result = task.run(connection);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException ex) {
            try {
                connection.rollback();
            } catch (SQLException rollback) {
                ex.addSuppressed(rollback);
            }
            throw ex;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /** Lets queued work finish, then closes every connection. */
    public void shutdown() {
        if (workers != null) {
            workers.shutdown();
            try {
                if (!workers.awaitTermination(10, TimeUnit.SECONDS)) {
                    logger.warning("Database work did not finish within 10 seconds; closing anyway");
                    workers.shutdownNow();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        closeConnections();
    }

    private void closeConnections() {
        for (Connection connection : connections) {
            try {
                connection.close();
            } catch (SQLException ex) {
                logger.log(Level.WARNING, "Could not close a database connection", ex);
            }
        }
        connections.clear();
    }
}
