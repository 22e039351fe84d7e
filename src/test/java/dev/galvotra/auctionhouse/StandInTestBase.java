package dev.galvotra.auctionhouse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the stand-in host in a fresh folder with the plug-in loaded from the class path. */
public abstract class StandInTestBase {

    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected JavaPlugin plugin;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(folder, true);
        plugin = server.loadFromClassPath();
        assertTrue(plugin.isEnabled());
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Stops the server and starts it again on the same folder. */
    protected void restart() {
        server.stop();
        server = StandInServer.start(folder, true);
        plugin = server.loadFromClassPath();
    }

    /** Joins {@code name} holding {@code amount} of {@code material} and lists it at {@code price}. */
    protected Player sell(String name, Material material, int amount, String price) {
        Player player = server.player(name) == null ? server.join(name) : server.player(name);
        player.getInventory().setItemInMainHand(new ItemStack(material, amount));
        server.dispatch(player, "ah sell " + price);
        server.settle();
        return player;
    }

    /** Joins {@code name} and runs {@code /ah}. */
    protected Player open(String name) {
        Player player = server.join(name);
        open(player);
        return player;
    }

    protected void open(Player player) {
        server.dispatch(player, "ah");
        server.settle();
    }

    /** The last message {@code receiver} got. */
    protected String lastMessage(CommandSender receiver) {
        var messages = server.messages(receiver);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** Runs the loop until {@code done} holds, at most about 5 s: settle does not see the database threads. */
    protected void await(BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            server.runFor(100);
        }
    }

    /** A connection of the test's own to the market database. */
    protected Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/AuctionHouse/market.db"));
    }

    /** Runs one statement on the market database: the first column of its first row, or null. */
    protected String sql(String statement, Object... values) throws SQLException {
        try (Connection connection = database(); PreparedStatement query = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                query.setObject(i + 1, values[i]);
            }
            if (!query.execute()) {
                return null;
            }
            try (ResultSet rows = query.getResultSet()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    /** The ids of the returned items waiting in the database, such as "1,3"; unchecked, so that await can poll it. */
    protected String queuedReturns() {
        try {
            return String.valueOf(sql("SELECT group_concat(id) FROM (SELECT id FROM claims ORDER BY id)"));
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A logger that adds each record to {@code into} as {@code LEVEL message}. */
    public static Logger recordingLogger(List<String> into) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                into.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
