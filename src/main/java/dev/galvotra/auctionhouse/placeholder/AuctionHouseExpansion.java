package dev.galvotra.auctionhouse.placeholder;

import dev.galvotra.auctionhouse.MarketContext;
import dev.galvotra.auctionhouse.platform.ServerPlatform;
import dev.galvotra.auctionhouse.util.Prices;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI hook exposing {@code %sxah_<name>%} placeholders.
 *
 * <p>Each placeholder is resolved from a short-lived per-player snapshot so that
 * frequent requests do not query the database every time. A snapshot is refreshed
 * asynchronously after {@link #CACHE_TTL_MILLIS}; until the first result arrives the
 * placeholder renders as {@code 0}.</p>
 *
 * <h3>Available placeholders</h3>
 * <ul>
 *   <li>{@code %sxah_balance%} — server-currency balance, formatted.</li>
 *   <li>{@code %sxah_balance_raw%} — balance as a plain number.</li>
 *   <li>{@code %sxah_active_listings%} — live listings owned by the player.</li>
 *   <li>{@code %sxah_sold_items%} — number of the player's listings that sold.</li>
 *   <li>{@code %sxah_total_sales%} — lifetime marketplace earnings, formatted.</li>
 *   <li>{@code %sxah_total_sales_raw%} — lifetime earnings as a plain number.</li>
 *   <li>{@code %sxah_pending_returns%} — items waiting to be collected.</li>
 *   <li>{@code %sxah_max_listings%} — configured listing cap.</li>
 *   <li>{@code %sxah_tax_percent%} — configured sale tax percentage (0 when disabled).</li>
 * </ul>
 */
public final class AuctionHouseExpansion extends PlaceholderExpansion {

    /** How long a snapshot is trusted before it is recomputed in the background. */
    private static final long CACHE_TTL_MILLIS = 15_000L;

    private final MarketContext context;
    private final Map<UUID, Snapshot> cache = new ConcurrentHashMap<>();

    public AuctionHouseExpansion(MarketContext context) {
        this.context = context;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "sxah";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return ServerPlatform.pluginVersion(context.plugin());
    }

    /** Keep the expansion registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            return "";
        }
        // Lowercasing with Locale.ROOT makes matching case-insensitive on any server locale, so a
        // Turkish locale cannot turn "I" into a dotless i and miss a case.
        return switch (params.toLowerCase(Locale.ROOT)) {
            // When no economy is available, the formatted balance renders empty but balance_raw
            // renders "0", so numeric consumers can still parse the raw value.
            case "balance" -> context.economy().isAvailable()
                    ? context.currency().format(context.economy().balance(player)) : "";
            case "balance_raw" -> context.economy().isAvailable()
                    ? String.valueOf(Prices.round(context.economy().balance(player))) : "0";
            case "active_listings" -> String.valueOf(snapshot(player).activeListings());
            case "sold_items" -> String.valueOf(snapshot(player).soldItems());
            case "total_sales" -> context.currency().format(snapshot(player).totalSales());
            case "total_sales_raw" -> String.valueOf(Prices.round(snapshot(player).totalSales()));
            case "pending_returns" -> String.valueOf(snapshot(player).pendingReturns());
            case "max_listings" -> String.valueOf(context.config().maxListingsPerPlayer());
            case "tax_percent" -> context.config().taxEnabled()
                    ? String.valueOf(context.config().taxPercentage()) : "0";
            default -> null; // unknown placeholder -> PlaceholderAPI leaves it untouched
        };
    }

    // -------------------------------------------------------------------
    // Snapshot cache
    // -------------------------------------------------------------------

    /**
     * Returns the cached snapshot for a player, scheduling an asynchronous refresh
     * when it is missing or stale. Never blocks the caller.
     */
    private Snapshot snapshot(OfflinePlayer player) {
        UUID playerId = player.getUniqueId();
        Snapshot current = cache.get(playerId);
        long now = System.currentTimeMillis();

        // On the first request, a zeroed snapshot already marked as refreshing is stored before
        // the query starts. Requests that arrive meanwhile see zeros and do not start a second
        // query; putIfAbsent lets only one of two racing requests store it.
        if (current == null) {
            current = Snapshot.empty(now);
            if (cache.putIfAbsent(playerId, current) == null) {
                refresh(playerId);
            }
        } else if (now - current.refreshedAt() > CACHE_TTL_MILLIS && !current.refreshing()
                && cache.replace(playerId, current, current.markRefreshing())) {
            // The snapshot is flagged as refreshing before the query starts, so later requests
            // keep serving the old values and only one refresh is in flight. The flag is set only
            // while the entry is still the one read, so newer results are never overwritten. The
            // check is strictly greater: data from t=0 refreshes at t=15001 ms but not at t=15000.
            refresh(playerId);
        }
        // This returns the value read before any refresh was scheduled, so the request that
        // triggers a refresh still renders the old or zero values.
        return current;
    }

    private void refresh(UUID playerId) {
        // The four queries run independently, and thenCombine waits for all of them. If any query
        // fails, the whole chain completes with an error and none of the new values are kept.
        context.listings().countActiveListings(playerId)
                .thenCombine(context.market().countSales(playerId), Combined::new)
                .thenCombine(context.market().totalEarned(playerId), Combined::withEarnings)
                .thenCombine(context.claims().pendingCount(playerId), Combined::withPending)
                .whenComplete((combined, error) -> {
                    if (error != null) {
                        // Keep the previous values but allow a retry next cycle.
                        context.plugin().getLogger()
                                .log(Level.FINE, "Could not refresh marketplace placeholders", error);
                        // markStale sets refreshedAt to 0 and clears the refreshing flag, so the
                        // next request is past the TTL and retries. computeIfPresent does not
                        // recreate an entry that clearCache removed in the meantime.
                        cache.computeIfPresent(playerId, (id, stale) -> stale.markStale());
                        return;
                    }
                    // The timestamp is taken when the results arrive, so the TTL counts from
                    // completion rather than from the request. A successful refresh stores its
                    // entry even if clearCache ran while it was in flight.
                    cache.put(playerId, new Snapshot(combined.active, combined.sales,
                            combined.earnings, combined.pending, System.currentTimeMillis(), false));
                });
    }

    /** Drops every cached snapshot. */
    public void clearCache() {
        cache.clear();
    }

    /** Accumulator collecting the four asynchronous queries into one snapshot. */
    private record Combined(int active, int sales, double earnings, int pending) {

        /**
         * The results arrive boxed, and a null from any query counts as zero rather than failing
         * the unboxing.
         */
        Combined(Integer active, Integer sales) {
            this(active == null ? 0 : active, sales == null ? 0 : sales, 0d, 0);
        }

        Combined withEarnings(Double value) {
            return new Combined(active, sales, value == null ? 0d : value, pending);
        }

        Combined withPending(Integer value) {
            return new Combined(active, sales, earnings, value == null ? 0 : value);
        }
    }

    /** Immutable per-player aggregate plus bookkeeping for cache freshness. */
    private record Snapshot(int activeListings, int soldItems, double totalSales,
                            int pendingReturns, long refreshedAt, boolean refreshing) {

        /**
         * This is marked as refreshing because the caller starts a refresh immediately; otherwise
         * a parallel request could start another one.
         */
        static Snapshot empty(long now) {
            return new Snapshot(0, 0, 0d, 0, now, true);
        }

        Snapshot markRefreshing() {
            return new Snapshot(activeListings, soldItems, totalSales, pendingReturns, refreshedAt, true);
        }

        Snapshot markStale() {
            return new Snapshot(activeListings, soldItems, totalSales, pendingReturns, 0L, false);
        }
    }
}
