/*
 * Carries one player's purchase from a click to a finished sale, and repairs sales that a shutdown
 * left half done. `purchase` checks the economy, the cooldown and a per-listing lock, then reads
 * the listing off-thread. The scheduler hands each database result back to the next step in turn:
 * `validateThenBuy`, `reserve`, `settle` and `record`. Money moves only after the row is reserved,
 * and the ledger, claim and player writes share one database transaction. The `inFlight` lock is
 * shared by every step and is cleared through `finish` on each exit path.
 * `recoverStaleReservations` and `reconcileInterruptedSales` work on rows that such an interrupted
 * run left behind.
 */
package dev.galvotra.auctionhouse.market;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.config.SoundConfig;
import dev.galvotra.auctionhouse.database.ClaimRepository;
import dev.galvotra.auctionhouse.database.DatabaseManager;
import dev.galvotra.auctionhouse.database.ListingRepository;
import dev.galvotra.auctionhouse.database.PlayerRepository;
import dev.galvotra.auctionhouse.database.TransactionRepository;
import dev.galvotra.auctionhouse.economy.EconomyService;
import dev.galvotra.auctionhouse.model.ClaimReason;
import dev.galvotra.auctionhouse.model.Listing;
import dev.galvotra.auctionhouse.model.MarketTransaction;
import dev.galvotra.auctionhouse.platform.PlatformScheduler;
import dev.galvotra.auctionhouse.util.CurrencyFormatter;
import dev.galvotra.auctionhouse.util.TaxCalculator;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs a purchase end to end.
 *
 * <p>The listing row is reserved for the buyer first, money moves second, and
 * the sale is written down last. Each failed step undoes the ones before it.</p>
 *
 * <p>Database work runs through {@link DatabaseManager}; results are handed back
 * to the player through {@link PlatformScheduler}.</p>
 */
public final class PurchaseService {

    /** A reservation older than this is presumed lost in a shutdown mid-purchase. */
    private static final long RESERVATION_STALE_AFTER_MILLIS = 60_000L;

    private final Plugin plugin;
    private final DatabaseManager database;
    private final ListingRepository listings;
    private final TransactionRepository transactions;
    private final ClaimRepository claims;
    private final PlayerRepository players;
    private final EconomyService economy;
    private final MarketConfig config;
    private final Messages messages;
    private final ClaimService claimService;
    private final CurrencyFormatter currency;
    private final PlatformScheduler scheduler;

    /** Listings with a purchase already under way, mapped to the buyer. Keyed by id, not UUID. */
    private final Map<Long, UUID> inFlight = new ConcurrentHashMap<>();
    /** Last purchase attempt per player, for the cooldown. */
    private final Map<UUID, Long> lastAttempt = new ConcurrentHashMap<>();

    /**
     * Stores the collaborators only; no database or economy work happens until `purchase` or a
     * recovery method is called.
     */
    public PurchaseService(final Plugin plugin, final DatabaseManager database, final ListingRepository listings,
            final TransactionRepository transactions, final ClaimRepository claims, final PlayerRepository players,
            final EconomyService economy, final MarketConfig config, final Messages messages,
            final ClaimService claimService, final CurrencyFormatter currency, final PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.database = database;
        this.listings = listings;
        this.transactions = transactions;
        this.claims = claims;
        this.players = players;
        this.economy = economy;
        this.config = config;
        this.messages = messages;
        this.claimService = claimService;
        this.currency = currency;
        this.scheduler = scheduler;
    }

    /**
     * Attempts to buy {@code listingId} for {@code buyer}.
     *
     * <p>The listing is looked up asynchronously before it is validated.</p>
     */
    public void purchase(final Player buyer, final long listingId) {
        // Runs before the cooldown check, so an attempt made while the economy is down leaves no
        // cooldown timestamp.
        if (!this.economy.isAvailable()) {
            this.messages.send(buyer, "economy.unavailable");
            return;
        }
        // Rejects silently. `isOnCooldown` stamps every attempt, rejected ones included, so
        // repeated clicks keep pushing the window forward.
        if (this.isOnCooldown(buyer)) {
            return;
        }
        // The lock is atomic per listing id. A second buyer on the same listing gets the
        // in-progress message until the first run calls `finish`, or until `forgetPlayer` drops
        // that buyer.
        if (this.inFlight.putIfAbsent(listingId, buyer.getUniqueId()) != null) {
            this.messages.send(buyer, "buy.in-progress");
            return;
        }

        // Only the read happens here. The row can still change between this read and the
        // reservation, which is why `reserve` asks the database again.
        final CompletableFuture<Optional<Listing>> lookup =
                this.database.executeAsync(connection -> this.listings.findById(connection, listingId));
        // The failure branch clears the lock itself because `validateThenBuy` never runs on that
        // path.
        this.scheduler.whenDone(lookup, buyer, found -> this.validateThenBuy(buyer, listingId, found), error -> {
            this.inFlight.remove(listingId);
            this.plugin.getLogger().log(Level.SEVERE, "Could not read listing " + listingId, error);
            this.messages.send(buyer, "generic.database-error");
        });
    }

    /**
     * Checks run cheapest first, and none of them writes anything. That is why every rejection
     * here only releases the lock and tells the buyer.
     */
    private void validateThenBuy(final Player buyer, final long listingId, final Optional<Listing> found) {
        if (found.isEmpty() || !found.get().isActive()) {
            this.finish(listingId);
            this.messages.send(buyer, "buy.no-longer-available");
            this.playSound(buyer, "error");
            return;
        }

        final Listing listing = found.get();
        // A seller may buy their own listing only when the config allows it.
        if (listing.isSeller(buyer.getUniqueId()) && !this.config.allowBuyingOwnListings()) {
            this.finish(listingId);
            this.messages.send(buyer, "buy.own-listing");
            this.playSound(buyer, "error");
            return;
        }

        // Cheap pre-check.
        if (!this.economy.has(buyer, listing.price())) {
            this.finish(listingId);
            this.messages.send(buyer, "buy.insufficient-funds",
                    Messages.of("price", this.currency.format(listing.price())),
                    Messages.of("balance", this.currency.format(this.economy.balance(buyer))));
            this.playSound(buyer, "error");
            return;
        }

        // The balance checked above can change before `settle` withdraws, so the withdraw result
        // is what actually decides payment.
        this.reserve(buyer, listing);
    }

    /** Claims the listing row for this buyer, so it cannot sell twice. */
    private void reserve(final Player buyer, final Listing listing) {
        // One timestamp serves as the reservation time, the sold time, the ledger timestamp and
        // the claim time. `recoverStaleReservations` compares it against its cutoff.
        final long now = System.currentTimeMillis();
        // Runs as a database transaction. The boolean reports whether this buyer won the row.
        final CompletableFuture<Boolean> reserved = this.database.transactionAsync(connection ->
                this.listings.reserveForPurchase(connection, listing.id(), buyer.getUniqueId(), buyer.getName(), now));

        this.scheduler.whenDone(reserved, buyer, won -> {
            // A null result counts as a lost reservation, not as an error.
            if (!Boolean.TRUE.equals(won)) {
                this.finish(listing.id());
                this.messages.send(buyer, "buy.no-longer-available");
                this.playSound(buyer, "error");
                return;
            }
            this.settle(buyer, listing, now);
        }, error -> {
            this.finish(listing.id());
            this.plugin.getLogger().log(Level.SEVERE, "Could not reserve listing " + listing.id(), error);
            this.messages.send(buyer, "generic.database-error");
        });
    }

    /** Moves the money once the listing is reserved for the buyer. */
    private void settle(final Player buyer, final Listing listing, final long now) {
        // The split is computed once and reused by every later step. The buyer is charged `price`,
        // the seller gets `sellerReceives`, and `tax` is only routed after the sale is recorded.
        final TaxCalculator.Split split =
                TaxCalculator.split(listing.price(), this.config.taxEnabled(), this.config.taxPercentage());

        // The buyer is charged before the seller is paid, so a failed charge needs only the
        // reservation released.
        final EconomyService.EconomyResult charged = this.economy.withdraw(buyer, split.price());
        if (!charged.success()) {
            this.releaseReservation(listing.id(), buyer.getUniqueId());
            this.finish(listing.id());
            this.messages.send(buyer, "buy.payment-failed", Messages.of("reason", charged.error()));
            this.playSound(buyer, "error");
            return;
        }

        // The offline lookup lets a seller who is not on the server still be paid.
        final OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.sellerId());
        final EconomyService.EconomyResult paid = this.economy.deposit(seller, split.sellerReceives());
        if (!paid.success()) {
            // Never keep the buyer's money when the seller could not be paid:
            // refund them immediately and put the listing back.
            final EconomyService.EconomyResult refunded = this.economy.deposit(buyer, split.price());
            // The reservation is released whether or not the refund worked. The log line records
            // which of the two outcomes happened.
            this.releaseReservation(listing.id(), buyer.getUniqueId());
            this.finish(listing.id());
            this.plugin.getLogger().severe("Could not pay seller " + listing.sellerId() + " for listing "
                    + listing.id() + " (" + paid.error() + "); " + (refunded.success() ? "the buyer was refunded in full"
                    : "refunding " + split.price() + " to the buyer " + buyer.getName() + " failed too ("
                    + refunded.error() + ")"));
            this.messages.send(buyer, "buy.payment-failed", Messages.of("reason", paid.error()));
            this.playSound(buyer, "error");
            return;
        }

        // Reached only when both the buyer leg and the seller leg succeeded.
        this.record(buyer, listing, split, now);
    }

    /** Writes the sale down. Only on success does the buyer see it as done. */
    private void record(final Player buyer, final Listing listing, final TaxCalculator.Split split, final long now) {
        // The ledger row is built from the reserved listing and the split, so it records the
        // amounts actually moved, not the config at a later time.
        final MarketTransaction transaction = new MarketTransaction(0, listing.id(), listing.sellerId(),
                listing.sellerName(), buyer.getUniqueId(), buyer.getName(), listing.itemBytes(), listing.materialKey(),
                listing.displayName(), listing.amount(), split.price(), split.tax(), split.sellerReceives(), now);

        // The log is written before the database commit, so this line can appear for a sale that
        // is later reversed.
        this.plugin.getLogger().info("Sale: listing " + listing.id() + " " + listing.materialKey() + " x"
                + listing.amount() + " from " + listing.sellerName() + " to " + buyer.getName()
                + " for " + split.price() + " (tax " + split.tax() + ")");

        // Read here so the database lambda uses a plain value and does not touch the Player.
        final UUID buyerId = buyer.getUniqueId();
        // All four writes commit or roll back together. If `markSold` finds the row no longer
        // reserved for this buyer, it throws, which rolls back and sends control to the reversal
        // branch below.
        final CompletableFuture<Boolean> recorded = this.database.transactionAsync(connection -> {
            if (!this.listings.markSold(connection, listing.id(), buyerId, now)) {
                throw new SQLException("Listing " + listing.id() + " was no longer reserved for this buyer");
            }
            this.transactions.insert(connection, transaction);
            this.claims.insert(connection, buyerId, listing.itemBytes(),
                    ClaimReason.PURCHASE, listing.id(), now);
            this.players.upsert(connection, buyerId, buyer.getName(), now);
            return true;
        });

        // The result is not read; reaching this branch means the transaction committed.
        this.scheduler.whenDone(recorded, buyer, ignored -> {
            this.finish(listing.id());
            // Tax is routed only once the sale is recorded, since a failed record reverses only
            // the buyer and seller legs.
            this.economy.routeTax(split.tax());
            this.messages.send(buyer, "buy.success",
                    Messages.of("item", listing.displayName()),
                    Messages.of("amount", String.valueOf(listing.amount())),
                    Messages.of("price", this.currency.format(split.price())));
            this.playSound(buyer, "purchase");
            // The item is a claim row now, so it is delivered from there.
            this.claimService.deliverAll(buyer);
            this.notifySeller(listing, buyer, split);
        }, error -> {
            // The sale could not be recorded, so undo the money on both
            // ends and put the listing back on sale.
            final EconomyService.EconomyResult refunded = this.economy.deposit(buyer, split.price());
            // Takes the seller's share back from the seller's account. This can fail, for example
            // if they already spent it, and the log reports that case separately from the buyer
            // refund.
            final EconomyService.EconomyResult recovered =
                    this.economy.withdraw(Bukkit.getOfflinePlayer(listing.sellerId()), split.sellerReceives());
            // This call is not awaited. The buyer is told about the failure before the listing is
            // actually back on sale.
            this.releaseReservation(listing.id(), buyerId);

            this.finish(listing.id());
            this.plugin.getLogger().log(Level.SEVERE, "Could not record the sale of listing " + listing.id() + "; "
                    + (refunded.success() ? "the buyer was refunded" : "refunding " + split.price() + " to the buyer "
                            + buyer.getName() + " failed (" + refunded.error() + ")")
                    + ", " + (recovered.success() ? "the seller's share was taken back" : "taking "
                            + split.sellerReceives() + " back from the seller " + listing.sellerName() + " failed ("
                            + recovered.error() + ")")
                    + " and the listing restored", error);
            this.messages.send(buyer, "generic.database-error");
            this.playSound(buyer, "error");
        });
    }

    /**
     * Only a seller who is online right now hears about the sale; nothing here queues a message
     * for later.
     */
    private void notifySeller(final Listing listing, final Player buyer, final TaxCalculator.Split split) {
        final Player seller = Bukkit.getPlayer(listing.sellerId());
        if (seller == null || !seller.isOnline()) {
            return;
        }
        this.messages.send(seller, "sell.item-sold",
                Messages.of("item", listing.displayName()),
                Messages.of("amount", String.valueOf(listing.amount())),
                Messages.of("buyer", buyer.getName()),
                Messages.of("price", this.currency.format(split.price())),
                Messages.of("received", this.currency.format(split.sellerReceives())),
                Messages.of("tax", this.currency.format(split.tax())));
        this.playSound(seller, "item-sold");
    }

    /** Puts a reserved listing back on sale after a failed payment. */
    private void releaseReservation(final long listingId, final UUID buyerId) {
        // The boolean result is ignored. Only an exception is logged, and callers continue without
        // waiting.
        this.database.transactionAsync(connection ->
                this.listings.releaseReservation(connection, listingId, buyerId)
        ).whenComplete((released, error) -> {
            if (error != null) {
                // The listing could not be put back, so say so loudly
                // for an administrator to clean up.
                this.plugin.getLogger().log(Level.SEVERE, "Could not restore listing " + listingId
                        + " after a failed purchase. It is marked SOLD but was never paid for; an administrator should remove it.",
                        PlatformScheduler.unwrap(error));
            }
        });
    }

    /**
     * Recovers reservations left behind by a restart while an economy call was
     * in flight. Returns how many were put back on sale.
     */
    public CompletableFuture<Integer> recoverStaleReservations() {
        // For example, at now = 1,000,000 the cutoff is 940,000, so only reservations made more
        // than a minute ago count as stale.
        final long cutoff = System.currentTimeMillis() - RESERVATION_STALE_AFTER_MILLIS;
        return this.database.transactionAsync(connection -> {
            int restored = 0;
            // At most 500 rows are handled per call, so a larger backlog needs repeated calls.
            for (final Listing stuck : this.listings.findStaleReservations(connection, cutoff, 500)) {
                // A row that the repository declines to restore is skipped and not counted.
                if (!this.listings.restoreReservation(connection, stuck.id())) {
                    continue;
                }
                this.plugin.getLogger().warning("Listing " + stuck.id() + " (" + stuck.materialKey() + " x"
                        + stuck.amount() + " for " + stuck.price() + ") was left reserved for "
                        + stuck.buyerName() + " by a shutdown and has been put back on sale. "
                        + "Check whether that player was charged.");
                restored++;
            }
            return restored;
        });
    }

    /**
     * Completes history for sales that committed without their ledger entry
     * (see {@link ListingRepository#findSoldWithoutLedgerEntry}). Returns how
     * many were repaired.
     */
    public CompletableFuture<Integer> reconcileInterruptedSales() {
        // One timestamp is shared by every claim and ledger row this run writes.
        final long now = System.currentTimeMillis();
        return this.database.transactionAsync(connection -> {
            int repaired = 0;
            // Repairs history and delivery only: a claim row and a ledger row are written, but no
            // money moves here.
            for (final Listing orphan : this.listings.findSoldWithoutLedgerEntry(connection, 500)) {
                // A sold row with no buyer id cannot be given a claim, so it is left as it is.
                if (orphan.buyerId() == null) {
                    continue;
                }
                // Tax is recomputed from the current config, so if the tax settings changed since
                // the sale, the ledger split reflects the new ones.
                final TaxCalculator.Split split = TaxCalculator.split(orphan.price(),
                        this.config.taxEnabled(), this.config.taxPercentage());
                this.claims.insert(connection, orphan.buyerId(), orphan.itemBytes(),
                        ClaimReason.PURCHASE, orphan.id(), now);
                // A missing buyer name is stored as "unknown" so the ledger row still has a name.
                this.transactions.insert(connection, new MarketTransaction(0, orphan.id(), orphan.sellerId(),
                        orphan.sellerName(), orphan.buyerId(),
                        orphan.buyerName() == null ? "unknown" : orphan.buyerName(), orphan.itemBytes(),
                        orphan.materialKey(), orphan.displayName(), orphan.amount(), split.price(), split.tax(),
                        split.sellerReceives(), now));
                repaired++;
            }
            return repaired;
        });
    }

    /**
     * A cooldown of zero or less turns the check off and records nothing.
     */
    private boolean isOnCooldown(final Player buyer) {
        final long cooldown = this.config.purchaseCooldownMillis();
        if (cooldown <= 0) {
            return false;
        }
        final long now = System.currentTimeMillis();
        // `put` replaces the old time even when the attempt is rejected. With a 1000 ms cooldown,
        // clicks at 0, 600 and 1200 are all rejected after the first, because 1200 − 600 < 1000.
        final Long previous = this.lastAttempt.put(buyer.getUniqueId(), now);
        return previous != null && now - previous < cooldown;
    }

    /**
     * Every exit path of a purchase ends here. A path that skipped it would keep the listing
     * locked until the buyer leaves.
     */
    private void finish(final long listingId) {
        this.inFlight.remove(listingId);
    }

    /** Drops a player's cooldown and pending-purchase lock when they leave. */
    public void forgetPlayer(final UUID playerId) {
        this.lastAttempt.remove(playerId);
        // Removes every listing lock this player holds, not just one.
        this.inFlight.values().removeIf(playerId::equals);
    }

    /**
     * A sound id with no config entry plays nothing.
     */
    private void playSound(final Player player, final String id) {
        final SoundConfig sound = this.config.sound(id);
        if (sound != null) {
            sound.play(player);
        }
    }
}
