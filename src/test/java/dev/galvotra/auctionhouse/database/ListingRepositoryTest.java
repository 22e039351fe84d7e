/*
 * Runs the listing and transaction repositories against a real database that DatabaseManager
 * starts in a temporary folder with the default config. Each SQL task is submitted through
 * executeAsync and joined, so the test thread waits for the result and a failure arrives wrapped
 * in CompletionException. The tests cover which status changes each player may make, how
 * MarketService filters, sorts and pages the browse view, and how the ledger shows both buyer and
 * seller and rolls back a failed transaction.
 */
package dev.galvotra.auctionhouse.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.market.MarketService;
import dev.galvotra.auctionhouse.model.Listing;
import dev.galvotra.auctionhouse.model.ListingStatus;
import dev.galvotra.auctionhouse.model.MarketTransaction;
import dev.galvotra.auctionhouse.model.SortOrder;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListingRepositoryTest {

    /**
     * New random ids each run. Only their being distinct matters.
     */
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();
    private static final UUID CARL = UUID.randomUUID();

    @TempDir
    Path folder;
    private DatabaseManager database;
    private final ListingRepository listings = new ListingRepository();
    private final TransactionRepository transactions = new TransactionRepository();

    @BeforeEach
    void open() throws SQLException {
        MarketConfig config = new MarketConfig(Logger.getAnonymousLogger());
        // An empty YAML document gives every setting its default.
        config.load(new YamlConfiguration());
        database = new DatabaseManager(folder.toFile(), config, Logger.getAnonymousLogger());
        database.start();
    }

    @AfterEach
    void close() {
        database.shutdown();
    }

    private <T> T run(SqlTask<T> task) {
        // join blocks until the database thread finishes, so each step sees the rows written by
        // the step before it.
        return database.executeAsync(task).join();
    }

    private boolean ok(SqlTask<Boolean> task) {
        return run(task);
    }

    private long list(UUID seller, String searchKey, String category, double price) {
        // The SOLD status and id 0 given here do not carry over: a new row reads back as ACTIVE
        // under the id that insert returns.
        Listing listing = new Listing(0, seller, "seller", new byte[]{1}, "stone", "Stone", 1, price, category,
                ListingStatus.SOLD, System.currentTimeMillis(), 0, null, null, 0);
        return run(connection -> listings.insert(connection, listing, searchKey));
    }

    private Listing find(long id) {
        return run(connection -> listings.findById(connection, id)).orElseThrow();
    }

    private static MarketTransaction sale(long listingId, UUID seller, UUID buyer, long at) {
        // Price 10, tax 1 and seller received 9, at the given timestamp.
        return new MarketTransaction(0, listingId, seller, "s", buyer, "b", new byte[]{1}, "stone", "Stone",
                1, 10, 1, 9, at);
    }

    @Test
    void statusChangesOnlyFromTheRightStateAndByTheRightPlayer() {
        long id = list(ALICE, "stone", "blocks", 10);
        assertEquals(ListingStatus.ACTIVE, find(id).status());
        // Bob's reservation succeeds. Every later attempt by others, and even the seller's cancel
        // or an expiry, fails while the listing is reserved.
        assertTrue(ok(c -> listings.reserveForPurchase(c, id, BOB, "bob", 5)));
        assertFalse(ok(c -> listings.reserveForPurchase(c, id, CARL, "carl", 6)));
        assertFalse(ok(c -> listings.markSold(c, id, CARL, 7)));
        assertFalse(ok(c -> listings.releaseReservation(c, id, CARL)));
        assertFalse(ok(c -> listings.cancelAsSeller(c, id, ALICE)));
        assertFalse(ok(c -> listings.expire(c, id)));
        assertEquals(BOB, find(id).buyerId());

        // Only the reserving buyer can release it. That puts the listing back to ACTIVE with no
        // buyer, and a sale then needs a new reservation.
        assertTrue(ok(c -> listings.releaseReservation(c, id, BOB)));
        assertEquals(ListingStatus.ACTIVE, find(id).status());
        assertNull(find(id).buyerId());
        assertFalse(ok(c -> listings.markSold(c, id, BOB, 8)));
        assertFalse(ok(c -> listings.cancelAsSeller(c, id, BOB)));
        // Cancelling needs the seller, and a cancelled listing can no longer expire.
        assertTrue(ok(c -> listings.cancelAsSeller(c, id, ALICE)));
        assertFalse(ok(c -> listings.expire(c, id)));
        assertEquals(ListingStatus.CANCELLED, find(id).status());

        long sold = list(ALICE, "stone", "blocks", 10);
        assertTrue(ok(c -> listings.reserveForPurchase(c, sold, CARL, "carl", 9)));
        // Reserving and then marking sold by the same buyer completes the sale, and after that the
        // reservation can no longer be released.
        assertTrue(ok(c -> listings.markSold(c, sold, CARL, 10)));
        assertFalse(ok(c -> listings.releaseReservation(c, sold, CARL)));
        assertEquals(ListingStatus.SOLD, find(sold).status());

        long due = list(ALICE, "stone", "blocks", 10);
        // Only a listing that is still ACTIVE and unreserved is shown to expire.
        assertTrue(ok(c -> listings.expire(c, due)));
        assertEquals(ListingStatus.EXPIRED, find(due).status());
    }

    @Test
    void browseFiltersAndPages() {
        long sword = list(ALICE, "diamond_sword sharp alice", "weapons", 10);
        long iron = list(ALICE, "iron_sword alice", "weapons", 20);
        long off = list(BOB, "50% off bread bob", "food", 30);
        long bread = list(BOB, "a_b 500 bread bob", "food", 40);
        long stone = list(BOB, "axb stone bob", "blocks", 50);
        long gone = list(BOB, "sword bob", "weapons", 5);
        // The cancelled listing is left out of every browse result below, even though its key
        // holds "sword".
        run(c -> listings.cancelAsSeller(c, gone, BOB));
        MarketService market = new MarketService(database, listings, transactions);

        // Every term must match, in any case and spacing; % and _ are literal characters.
        assertEquals(List.of(sword, iron), ids(market, null, "sword"));
        assertEquals(List.of(sword), ids(market, null, "  SHARP   Sword "));
        // If % were a wildcard, "50%" would also match "500" in the bread key. Likewise _ in "a_b"
        // would match "axb" in the stone key.
        assertEquals(List.of(off), ids(market, null, "50%"));
        assertEquals(List.of(bread), ids(market, null, "a_b"));
        // The only listing matching both terms is cancelled, so nothing comes back.
        assertEquals(List.of(), ids(market, null, "sword bob"));
        assertEquals(List.of(sword, iron), ids(market, "WEAPONS", null));
        // "all" removes the category filter, and case does not matter, as the "WEAPONS" lookup
        // shows.
        assertEquals(List.of(sword, iron, off, bread, stone), ids(market, "all", null));
        // A query with a seller id returns only that seller's rows. Bob's two bread listings come
        // back cheapest first, 30 and then 40.
        assertEquals(List.of(off, bread), run(c -> listings.browse(c,
                new ListingRepository.Query(null, "bread", SortOrder.PRICE_LOW, BOB), 0, 10))
                .stream().map(Listing::id).toList());

        // Five rows at two a page: asking past the end gives the last page.
        MarketService.Page<Listing> last = market.browse("all", "", SortOrder.PRICE_HIGH, 99, 2).join();
        assertEquals(List.of(sword), last.items().stream().map(Listing::id).toList());
        assertEquals(2, last.pageIndex());
        assertEquals(3, last.totalPages());
        assertTrue(last.hasPrevious());
        assertFalse(last.hasNext());
        MarketService.Page<Listing> first = market.browse("all", "", SortOrder.PRICE_HIGH, 0, 2).join();
        // The first page holds the two dearest listings, stone at 50 and bread at 40.
        assertEquals(List.of(stone, bread), first.items().stream().map(Listing::id).toList());
        assertTrue(first.hasNext());
        assertFalse(first.hasPrevious());
    }

    private static List<Long> ids(MarketService market, String category, String search) {
        return market.browse(category, search, SortOrder.PRICE_LOW, 0, 10).join().items().stream()
                .map(Listing::id).toList();
    }

    @Test
    void ledgerHoldsOneRowPerListingAndShowsBothRoles() {
        MarketService market = new MarketService(database, listings, transactions);
        run(c -> transactions.insert(c, sale(1, ALICE, BOB, 100)));
        run(c -> transactions.insert(c, sale(2, BOB, ALICE, 200)));

        MarketService.Page<MarketTransaction> bob = market.history(BOB, 0, 10).join();
        // Bob is the seller in the first sale and the buyer in the second. Both sales show, with
        // the later timestamp first.
        assertEquals(List.of(2L, 1L), bob.items().stream().map(MarketTransaction::listingId).toList());
        assertEquals(2, market.history(ALICE, 0, 10).join().total());
        // With no rows the page index is clamped to 0 and there is still one page, which is empty.
        MarketService.Page<MarketTransaction> none = market.history(CARL, 3, 10).join();
        assertEquals(0, none.pageIndex());
        assertEquals(1, none.totalPages());
        assertTrue(none.isEmpty());

        // A second ledger row for listing 1 throws, and the transaction takes the listing row back.
        Listing listing = new Listing(0, CARL, "carl", new byte[]{1}, "stone", "Stone", 1, 10, "blocks",
                ListingStatus.ACTIVE, 0, 0, null, null, 0);
        // The same listing id 1 in a second ledger row makes the insert throw. join wraps the
        // SQLException in a CompletionException.
        CompletionException failed = assertThrows(CompletionException.class, () -> database.transactionAsync(c -> {
            listings.insert(c, listing, "stone");
            return transactions.insert(c, sale(1, CARL, BOB, 300));
        }).join());
        assertInstanceOf(SQLException.class, failed.getCause());
        // Carl has no listings, so the listing inserted in the failed transaction was rolled back
        // with it.
        assertEquals(0, market.ownListings(CARL, 0, 10).join().total());
        assertEquals(2, market.history(BOB, 0, 10).join().total());
    }
}
