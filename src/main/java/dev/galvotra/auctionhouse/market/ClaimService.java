package dev.galvotra.auctionhouse.market;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.database.ClaimRepository;
import dev.galvotra.auctionhouse.database.DatabaseManager;
import dev.galvotra.auctionhouse.model.Claim;
import dev.galvotra.auctionhouse.model.ClaimReason;
import dev.galvotra.auctionhouse.platform.PlatformScheduler;
import dev.galvotra.auctionhouse.serialization.ItemCodec;
import dev.galvotra.auctionhouse.serialization.ItemSerializer;
import dev.galvotra.auctionhouse.util.Inventories;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Returns items to the players who own them.
 *
 * <p>Items wait as stored claims until the owner collects them. A claim is
 * deleted before its item is handed over, so each item is given at most once.
 */
public final class ClaimService {

    private final Plugin plugin;
    private final DatabaseManager database;
    private final ClaimRepository claims;
    private final MarketConfig config;
    private final Messages messages;
    private final ItemCodec codec;
    private final PlatformScheduler scheduler;

    public ClaimService(Plugin plugin, DatabaseManager database, ClaimRepository claims, MarketConfig config,
                        Messages messages, ItemCodec codec, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.database = database;
        this.claims = claims;
        this.config = config;
        this.messages = messages;
        this.codec = codec;
        this.scheduler = scheduler;
    }

    /** Queued on the caller's connection so it joins the caller's transaction. */
    public long queue(Connection connection, UUID owner, byte[] itemBytes, ClaimReason reason,
                      long sourceListingId, long now) throws SQLException {
        return claims.insert(connection, owner, itemBytes, reason, sourceListingId, now);
    }

    /**
     * Stores an item again for a player who left before it could be handed over; their inventory
     * was saved when they left, so an item given then would be lost.
     */
    void requeue(UUID owner, byte[] itemBytes, ClaimReason reason, long sourceListingId, long createdAt) {
        database.transactionAsync(connection -> queue(connection, owner, itemBytes, reason, sourceListingId, createdAt))
                .whenComplete((id, error) -> {
                    if (error != null) {
                        plugin.getLogger().log(Level.SEVERE, "Could not store an item again for " + owner
                                + " after they left; it is lost", PlatformScheduler.unwrap(error));
                    }
                });
    }

    public CompletableFuture<Integer> pendingCount(UUID owner) {
        return database.executeAsync(connection -> claims.countByOwner(connection, owner));
    }

    /**
     * Loads up to the configured number of items owed to the player, then hands
     * them back one at a time, stopping when the inventory has no room.
     */
    public void deliverAll(Player player) {
        UUID owner = player.getUniqueId();
        // Only up to maxClaimsPerPlayer claims are loaded. Any beyond that stay stored for a later
        // call.
        CompletableFuture<List<Claim>> pending = database.executeAsync(connection ->
                claims.findByOwner(connection, owner, config.maxClaimsPerPlayer()));

        scheduler.whenDone(pending, player, queued -> {
            if (queued.isEmpty()) {
                return;
            }
            deliverSequentially(player, queued, 0, 0);
        }, error -> plugin.getLogger().log(Level.WARNING,
                "Could not read pending item returns for " + player.getName(), error));
    }

    /**
     * Claims are handed over one at a time. The next step starts only after the previous delete
     * has completed, so each space check sees the items already given.
     */
    private void deliverSequentially(Player player, List<Claim> queued, int index, int delivered) {
        // When the player goes offline, the claims not yet reached are counted as remaining.
        if (index >= queued.size() || !player.isOnline()) {
            announceResult(player, delivered, queued.size() - index);
            return;
        }

        Claim claim = queued.get(index);
        ItemStack item;
        try {
            item = codec.deserialize(claim.itemBytes());
        } catch (ItemSerializer.ItemDeserializationException ex) {
            // Left in storage; move on to the next one.
            plugin.getLogger().log(Level.SEVERE,
                    "Pending return #" + claim.id() + " for " + player.getName()
                            + " could not be decoded and was left queued", ex);
            // A claim that cannot be decoded is counted as neither delivered nor remaining.
            deliverSequentially(player, queued, index + 1, delivered);
            return;
        }

        // Space is checked before the row is deleted, so a full inventory leaves this claim and
        // all later ones queued.
        if (!Inventories.hasSpaceFor(player, item)) {
            announceResult(player, delivered, queued.size() - index);
            return;
        }

        UUID owner = player.getUniqueId();
        // The delete is limited to this owner and reports whether this call removed the row.
        // Deleting before giving means a concurrent delivery cannot hand out the same item twice.
        CompletableFuture<Boolean> consumed = database.transactionAsync(connection ->
                claims.delete(connection, claim.id(), owner));

        scheduler.whenDone(consumed, player, won -> {
            int totalDelivered = delivered;
            if (Boolean.TRUE.equals(won) && !player.isOnline()) {
                // The player left after the row was deleted, so the item is stored again.
                requeue(owner, claim.itemBytes(), claim.reason(), claim.listingId(), claim.createdAt());
            } else if (Boolean.TRUE.equals(won)) {
                // A false result means the item was dropped at the player's feet. It still counts
                // as delivered.
                if (!Inventories.giveOrDrop(player, item)) {
                    // Did not fit; it was dropped instead.
                    messages.send(player, "claims.dropped");
                }
                totalDelivered++;
            }
            // If another click already collected this row, skip silently.
            deliverSequentially(player, queued, index + 1, totalDelivered);
        }, error -> {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not deliver pending return #" + claim.id() + " to " + player.getName(), error);
            // On failure delivery stops, and the claim whose delete failed is reported as
            // remaining.
            announceResult(player, delivered, queued.size() - index);
        });
    }

    private void announceResult(Player player, int delivered, int remaining) {
        // Offline players get no summary.
        if (!player.isOnline()) {
            return;
        }
        if (delivered > 0) {
            messages.send(player, "claims.delivered", Messages.of("amount", String.valueOf(delivered)));
        }
        if (remaining > 0) {
            messages.send(player, "claims.pending", Messages.of("amount", String.valueOf(remaining)));
        }
    }

    /** Tells the player when returned items are waiting. */
    public void notifyPending(Player player) {
        scheduler.whenDone(pendingCount(player.getUniqueId()), player, count -> {
            // A null count is treated as nothing pending.
            if (count != null && count > 0) {
                messages.send(player, "claims.waiting", Messages.of("amount", String.valueOf(count)));
            }
        }, error -> plugin.getLogger().log(Level.FINE, "Could not count pending returns", error));
    }
}
