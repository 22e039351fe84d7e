/*
 * Answers paged and aggregate market reads for listings and transaction history, each as one task
 * on the database's async executor. Every paged query first counts its matches, clamps the
 * requested page against that count, then loads that page's rows on the same connection. A request
 * past the end therefore shows the last page rather than an empty one. Page carries the rows with
 * the index, size and total that navigation needs, and derives page counts and next/previous flags
 * from them.
 */
package dev.galvotra.auctionhouse.market;

import dev.galvotra.auctionhouse.database.DatabaseManager;
import dev.galvotra.auctionhouse.database.ListingRepository;
import dev.galvotra.auctionhouse.database.TransactionRepository;
import dev.galvotra.auctionhouse.model.Listing;
import dev.galvotra.auctionhouse.model.ListingStatus;
import dev.galvotra.auctionhouse.model.MarketTransaction;
import dev.galvotra.auctionhouse.model.SortOrder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Read-only market queries. Everything runs through the database's async
 * executor and returns a {@link CompletableFuture}.
 */
public final class MarketService {

    private final DatabaseManager database;
    private final ListingRepository listings;
    private final TransactionRepository transactions;

    public MarketService(DatabaseManager database, ListingRepository listings,
                         TransactionRepository transactions) {
        this.database = database;
        this.listings = listings;
        this.transactions = transactions;
    }

    /** Counts the matches and loads one browse page, clamping the page index to the available pages. */
    public CompletableFuture<Page<Listing>> browse(String category, String search, SortOrder sort,
                                                   int pageIndex, int pageSize) {
        // One Query object drives both the count and the row load, so the total describes exactly
        // the filtered set being paged.
        ListingRepository.Query query = ListingRepository.Query.of(category, search, sort);
        return database.executeAsync(connection -> {
            int total = listings.countBrowse(connection, query);
            // The offset is computed from the clamped index, e.g. index 4 with size 10 starts at
            // row 40.
            int safePageIndex = clampPage(pageIndex, total, pageSize);
            List<Listing> items = listings.browse(connection, query, safePageIndex * pageSize, pageSize);
            return new Page<>(items, safePageIndex, pageSize, total);
        });
    }

    public CompletableFuture<Page<Listing>> ownListings(UUID seller, int pageIndex, int pageSize) {
        return database.executeAsync(connection -> {
            int total = listings.countBySeller(connection, seller, ListingStatus.ACTIVE);
            int safePageIndex = clampPage(pageIndex, total, pageSize);
            List<Listing> items = listings.findBySeller(connection, seller, ListingStatus.ACTIVE,
                    safePageIndex * pageSize, pageSize);
            return new Page<>(items, safePageIndex, pageSize, total);
        });
    }

    public CompletableFuture<Page<MarketTransaction>> history(UUID player, int pageIndex, int pageSize) {
        return database.executeAsync(connection -> {
            int total = transactions.countForPlayer(connection, player);
            int safePageIndex = clampPage(pageIndex, total, pageSize);
            List<MarketTransaction> items = transactions.findForPlayer(connection, player,
                    safePageIndex * pageSize, pageSize);
            return new Page<>(items, safePageIndex, pageSize, total);
        });
    }

    public CompletableFuture<Integer> countSales(UUID seller) {
        return database.executeAsync(connection -> transactions.countSalesBy(connection, seller));
    }

    public CompletableFuture<Double> totalEarned(UUID seller) {
        return database.executeAsync(connection -> transactions.totalEarnedBy(connection, seller));
    }

    /**
     * A page size of zero or less returns page 0 instead of dividing by zero. With total 45 and
     * size 10, lastPage is 44 / 10 = 4, so index 7 becomes 4 and -2 becomes 0. With total 0, (0 -
     * 1) / 10 truncates to 0.
     */
    private static int clampPage(int pageIndex, int total, int pageSize) {
        if (pageSize <= 0) {
            return 0;
        }
        int lastPage = Math.max(0, (total - 1) / pageSize);
        return Math.min(Math.max(0, pageIndex), lastPage);
    }

    /** One page of results with enough metadata to drive navigation controls. */
    public record Page<T>(List<T> items, int pageIndex, int pageSize, int total) {

        /**
         * Ceiling division: total 45 and size 10 give 54 / 10 = 5. An empty result still counts as
         * one page.
         */
        public int totalPages() {
            if (pageSize <= 0) {
                return 1;
            }
            return Math.max(1, (total + pageSize - 1) / pageSize);
        }

        /** Page number as a human reads it, starting at one. */
        public int displayPage() {
            return pageIndex + 1;
        }

        public boolean hasPrevious() {
            return pageIndex > 0;
        }

        /**
         * With index 4 of 5 pages, 5 < 5 is false, so the last page has no next.
         */
        public boolean hasNext() {
            return pageIndex + 1 < totalPages();
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }
}
