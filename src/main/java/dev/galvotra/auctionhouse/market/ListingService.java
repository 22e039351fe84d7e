/*
 * Turns the item in a seller's main hand into a stored listing and moves finished listings' items
 * into claims. Selling checks the item and price, empties the hand, then inserts the listing in a
 * database transaction. If that insert is refused or fails, the item goes back to the seller.
 * Cancel, admin removal and expiry each change a listing's status and insert a claim with its item
 * bytes in the same transaction, so the status change and the claim are written together.
 * Player-facing results arrive through the scheduler's whenDone callbacks tied to the player.
 * Static helpers build the stored display name and search text, and maintenance methods expire,
 * purge and recategorise listings.
 */
package dev.galvotra.auctionhouse.market;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.config.SoundConfig;
import dev.galvotra.auctionhouse.database.ClaimRepository;
import dev.galvotra.auctionhouse.database.DatabaseManager;
import dev.galvotra.auctionhouse.database.ListingRepository;
import dev.galvotra.auctionhouse.database.PlayerRepository;
import dev.galvotra.auctionhouse.model.ClaimReason;
import dev.galvotra.auctionhouse.model.Listing;
import dev.galvotra.auctionhouse.model.ListingStatus;
import dev.galvotra.auctionhouse.platform.PlatformScheduler;
import dev.galvotra.auctionhouse.serialization.ItemCodec;
import dev.galvotra.auctionhouse.util.CurrencyFormatter;
import dev.galvotra.auctionhouse.util.Inventories;
import dev.galvotra.auctionhouse.util.Prices;
import dev.galvotra.auctionhouse.util.Text;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Creates and removes listings.
 *
 * <p>Listing an item takes it out of the seller's hand and stores it with the
 * listing. Cancelled, removed and expired listings queue the item as a claim
 * for the seller to collect through {@link ClaimService}.
 */
public final class ListingService {

    private final Plugin plugin;
    private final DatabaseManager database;
    private final ListingRepository listings;
    private final ClaimRepository claims;
    private final PlayerRepository players;
    private final MarketConfig config;
    private final Messages messages;
    private final CategoryResolver categories;
    private final ClaimService claimService;
    private final CurrencyFormatter currency;
    private final ItemCodec codec;
    private final PlatformScheduler scheduler;

    public ListingService(Plugin plugin, DatabaseManager database, ListingRepository listings,
                          ClaimRepository claims, PlayerRepository players, MarketConfig config,
                          Messages messages, CategoryResolver categories, ClaimService claimService,
                          CurrencyFormatter currency, ItemCodec codec, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.database = database;
        this.listings = listings;
        this.claims = claims;
        this.players = players;
        this.config = config;
        this.messages = messages;
        this.categories = categories;
        this.claimService = claimService;
        this.currency = currency;
        this.codec = codec;
        this.scheduler = scheduler;
    }

    /** Lists whatever the seller is holding in their main hand at the given price. */
    public void sellHeldItem(Player seller, double rawPrice) {
        ItemStack held = seller.getInventory().getItemInMainHand();
        if (held.getType().isAir() || held.getAmount() <= 0) {
            messages.send(seller, "sell.no-item");
            return;
        }
        if (!isSellable(held)) {
            messages.send(seller, "sell.item-not-allowed");
            return;
        }

        // The price is rounded before the limit checks, so the bounds apply to the value that is
        // stored. The finite check also rejects NaN: every comparison with NaN is false, so NaN
        // would otherwise pass both bounds.
        double price = Prices.round(rawPrice);
        if (!Double.isFinite(price) || price < config.minimumPrice()) {
            messages.send(seller, "sell.price-too-low", Messages.of("minimum", currency.format(config.minimumPrice())));
            return;
        }
        if (price > config.maximumPrice()) {
            messages.send(seller, "sell.price-too-high", Messages.of("maximum", currency.format(config.maximumPrice())));
            return;
        }

        // A serialization failure is shown to the seller as a disallowed item; the hand is still
        // untouched at this point.
        byte[] itemBytes;
        try {
            itemBytes = codec.serialize(held);
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not serialize an item offered for sale by " + seller.getName(), ex);
            messages.send(seller, "sell.item-not-allowed");
            return;
        }
        // Sizes are shown in whole KiB by integer division, e.g. 70000 bytes against a 65536 limit
        // reports size 68 and limit 64.
        if (itemBytes.length > config.maxItemDataBytes()) {
            messages.send(seller, "sell.item-too-large",
                    Messages.of("size", String.valueOf(itemBytes.length / 1024)),
                    Messages.of("limit", String.valueOf(config.maxItemDataBytes() / 1024)));
            return;
        }

        // The clone is the only copy left once the hand slot is cleared. It is used for the
        // listing fields, the success message and any return of the item. The hand is emptied
        // before the async insert runs, so the same stack cannot be offered twice while the
        // transaction is pending.
        ItemStack snapshot = held.clone();
        seller.getInventory().setItemInMainHand(null);

        long now = System.currentTimeMillis();
        // An expiration of 0 stores expiresAt as 0, meaning no expiry. Otherwise, e.g. now 1,000
        // and 86,400,000 ms gives 86,401,000.
        long expiresAt = config.expirationMillis() == 0 ? 0 : now + config.expirationMillis();
        // Material key and category are fixed at listing time; recategoriseActiveListings updates
        // the category later if the catalogue changes.
        Listing pending = new Listing(0, seller.getUniqueId(), seller.getName(), itemBytes,
                snapshot.getType().getKey().getKey().toLowerCase(Locale.ROOT),
                plainName(snapshot), snapshot.getAmount(), price, categories.resolve(snapshot.getType()),
                ListingStatus.ACTIVE, now, expiresAt,
                null, null, 0);
        String searchKey = buildSearchKey(snapshot, seller.getName());

        // The active-listing count and the insert share one transaction, so the limit is checked
        // against the same state the insert writes into. -1 tells the callback the limit was hit.
        CompletableFuture<Long> created = database.transactionAsync(connection -> {
            int active = listings.countBySeller(connection, seller.getUniqueId(),
                    ListingStatus.ACTIVE);
            // With a limit of 5 and 5 active listings, nothing is inserted and -1 is returned.
            if (active >= config.maxListingsPerPlayer()) {
                return -1L;
            }
            players.upsert(connection, seller.getUniqueId(), seller.getName(), now);
            return listings.insert(connection, pending, searchKey);
        });

        // A null or negative id means no listing exists, so the emptied hand's item must be handed
        // back here.
        scheduler.whenDone(created, seller, listingId -> {
            if (listingId == null || listingId < 0) {
                returnItem(seller, snapshot);
                messages.send(seller, "sell.limit-reached", Messages.of("limit", String.valueOf(config.maxListingsPerPlayer())));
                return;
            }
            messages.send(seller, "sell.success",
                    Messages.of("item", plainName(snapshot)),
                    Messages.of("amount", String.valueOf(snapshot.getAmount())),
                    Messages.of("price", currency.format(price)),
                    Messages.of("id", String.valueOf(listingId)));
            playSound(seller, "listing-created");
        }, error -> {
            plugin.getLogger().log(Level.SEVERE, "Could not create a listing for " + seller.getName()
                    + "; the item was returned", error);
            returnItem(seller, snapshot);
            messages.send(seller, "sell.failed");
        });
    }

    /**
     * Offline sellers get the item as a CANCELLED claim with source listing id 0. Online sellers
     * receive it in their inventory, or dropped at their feet when giveOrDrop reports it did not
     * fit.
     */
    private void returnItem(Player seller, ItemStack item) {
        // A seller who left meanwhile finds the item among their returned items.
        if (!seller.isOnline()) {
            claimService.requeue(seller.getUniqueId(), codec.serialize(item), ClaimReason.CANCELLED, 0,
                    System.currentTimeMillis());
        } else if (!Inventories.giveOrDrop(seller, item)) {
            messages.send(seller, "claims.dropped");
        }
    }

    /**
     * Rejects material types that exist only as blocks (isItem false), besides air and empty
     * stacks.
     */
    private boolean isSellable(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getAmount() > 0 && item.getType().isItem();
    }

    /** Takes a listing off the market and queues the item for its seller to collect. */
    public void cancel(Player seller, long listingId) {
        UUID sellerId = seller.getUniqueId();
        long now = System.currentTimeMillis();

        // The listing is re-read inside the transaction, so ownership and the active state are
        // checked against current data. If cancelAsSeller changes nothing, no claim is inserted,
        // so the item is not queued without the status change.
        CompletableFuture<Boolean> cancelled = database.transactionAsync(connection -> {
            Listing listing = listings.findById(connection, listingId).orElse(null);
            if (listing == null || !listing.isActive() || !listing.isSeller(sellerId)) {
                return false;
            }
            if (!listings.cancelAsSeller(connection, listingId, sellerId)) {
                return false;
            }
            claims.insert(connection, sellerId, listing.itemBytes(), ClaimReason.CANCELLED, listingId, now);
            return true;
        });

        scheduler.whenDone(cancelled, seller, success -> {
            // Boolean.TRUE.equals treats a null result like false.
            if (!Boolean.TRUE.equals(success)) {
                messages.send(seller, "cancel.not-cancellable");
                playSound(seller, "error");
                return;
            }
            messages.send(seller, "cancel.success", Messages.of("id", String.valueOf(listingId)));
            playSound(seller, "listing-cancelled");
            // Delivery starts right after a successful cancel, so the item usually reaches the
            // seller immediately instead of waiting as a claim.
            claimService.deliverAll(seller);
        }, error -> {
            plugin.getLogger().log(Level.SEVERE, "Could not cancel listing " + listingId, error);
            messages.send(seller, "generic.database-error");
        });
    }

    /** Administrative removal; the item is queued for the seller to collect. */
    public CompletableFuture<Optional<Listing>> adminRemove(long listingId) {
        long now = System.currentTimeMillis();
        // Same steps as cancel without the seller check; the removed listing is returned so the
        // caller can report on it, and empty means nothing was removed.
        return database.transactionAsync(connection -> {
            Listing listing = listings.findById(connection, listingId).orElse(null);
            if (listing == null || !listing.isActive()) {
                return Optional.empty();
            }
            if (!listings.cancelAsAdmin(connection, listingId)) {
                return Optional.empty();
            }
            claims.insert(connection, listing.sellerId(), listing.itemBytes(),
                    ClaimReason.ADMIN_REMOVED, listingId, now);
            return Optional.of(listing);
        });
    }

    /**
     * Expires up to one batch of due listings in one transaction and returns
     * how many were closed.
     */
    public CompletableFuture<Integer> expireDueListings() {
        // One timestamp serves both the due check and the claims' creation time.
        long now = System.currentTimeMillis();
        // The due batch is read outside the write transaction; the per-row expire result then
        // guards against rows that changed in between.
        return database.executeAsync(connection ->
                listings.findExpired(connection, now, config.expiryBatchSize())).thenCompose(expired -> {
            if (expired.isEmpty()) {
                return CompletableFuture.completedFuture(0);
            }
            return database.transactionAsync(connection -> {
                int count = 0;
                for (Listing listing : expired) {
                    if (!listings.expire(connection, listing.id())) {
                        // No longer active; it must not generate a claim.
                        continue;
                    }
                    claims.insert(connection, listing.sellerId(), listing.itemBytes(),
                            ClaimReason.EXPIRED, listing.id(), now);
                    count++;
                }
                return count;
            });
        });
    }

    /** Removes long-finished rows, honouring the configured retention window. */
    public CompletableFuture<Integer> purgeOldListings() {
        // A retention of zero or less turns purging off.
        long retention = config.purgeFinishedAfterMillis();
        if (retention <= 0) {
            return CompletableFuture.completedFuture(0);
        }
        // For example, a retention of 2,592,000,000 ms at now 3,000,000,000 gives a cutoff of
        // 408,000,000.
        long cutoff = System.currentTimeMillis() - retention;
        return database.transactionAsync(connection -> listings.purgeFinishedBefore(connection, cutoff));
    }

    public CompletableFuture<Integer> countActiveListings(UUID seller) {
        return database.executeAsync(connection ->
                listings.countBySeller(connection, seller, ListingStatus.ACTIVE));
    }

    public CompletableFuture<List<Listing>> findOwnListings(UUID seller, int offset, int limit) {
        return database.executeAsync(connection -> listings.findBySeller(connection, seller,
                ListingStatus.ACTIVE, offset, limit));
    }

    /** Recomputes the category of every active listing after the catalogue changes. */
    public CompletableFuture<Integer> recategoriseActiveListings() {
        // Work is done per stored material key rather than per listing, and the counts of updated
        // rows are summed.
        return database.executeAsync(listings::activeMaterials).thenCompose(materials -> {
            if (materials.isEmpty()) {
                return CompletableFuture.completedFuture(0);
            }
            return database.transactionAsync(connection -> {
                int updated = 0;
                for (String materialKey : materials) {
                    // A stored key that no longer matches a material is filed under the fallback
                    // category instead of failing the batch.
                    Material material = Material.matchMaterial(materialKey);
                    String category = material == null ? CategoryResolver.FALLBACK : categories.resolve(material);
                    updated += listings.updateCategory(connection, materialKey, category);
                }
                return updated;
            });
        });
    }

    // ---------------------------------------------------------------------
    // Search support
    // ---------------------------------------------------------------------

    /**
     * Builds the lower-case search text stored per listing: the material key,
     * the material name, the plain item name, the seller name and every
     * enchantment key, capped at 512 characters.
     */
    static String buildSearchKey(ItemStack item, String sellerName) {
        // Example: an unnamed diamond_sword with sharpness, sold by "Trader", gives "diamond_sword
        // diamond sword diamond sword trader sharpness".
        StringBuilder tokens = new StringBuilder(64);
        tokens.append(item.getType().getKey().getKey().toLowerCase(Locale.ROOT)).append(' ');
        tokens.append(item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ')).append(' ');
        tokens.append(plainName(item).toLowerCase(Locale.ROOT)).append(' ');
        tokens.append(sellerName == null ? "" : sellerName.toLowerCase(Locale.ROOT)).append(' ');

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            for (Enchantment enchantment : meta.getEnchants().keySet()) {
                tokens.append(enchantment.getKey().getKey().toLowerCase(Locale.ROOT).replace('_', ' ')).append(' ');
            }
        }

        // Trimming removes the trailing separator, and the 512 cap is applied after trimming.
        String built = tokens.toString().trim();
        return built.length() > 512 ? built.substring(0, 512) : built;
    }

    /**
     * A display name is used only if something is left after stripping legacy formatting and
     * trimming, and it is capped at 128 characters. A blank name falls back to the prettified
     * material key.
     */
    static String plainName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String display = meta == null || !meta.hasDisplayName() ? null : meta.getDisplayName();
        if (display != null) {
            String cleaned = Text.stripLegacy(display).trim();
            if (!cleaned.isEmpty()) {
                return cleaned.length() > 128 ? cleaned.substring(0, 128) : cleaned;
            }
        }
        return prettify(item.getType().getKey().getKey());
    }

    /**
     * Example: "light_blue_wool" becomes "Light Blue Wool". Empty parts from doubled or edge
     * underscores are skipped, so "a__b" becomes "A B".
     */
    static String prettify(String materialKey) {
        String[] parts = materialKey.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder(materialKey.length());
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part, 1, part.length());
        }
        return out.toString();
    }

    /**
     * Sound ids with no configuration play nothing.
     */
    private void playSound(Player player, String id) {
        SoundConfig sound = config.sound(id);
        if (sound != null) {
            sound.play(player);
        }
    }
}
