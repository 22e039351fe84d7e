package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.MarketContext;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.model.Listing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/**
 * Keeps per-player browse state and pending search prompts, keyed by UUID. The maps are concurrent
 * because menus are opened from per-player scheduler tasks.
 */
public final class GuiManager {

    private final MarketContext context;
    private final ItemRenderer renderer;

    private final Map<UUID, BrowseState> browseStates = new ConcurrentHashMap<>();
    private final Map<UUID, Long> awaitingSearch = new ConcurrentHashMap<>();

    /**
     * A prompt answered more than 60 seconds after it was opened is treated as expired.
     */
    private static final long SEARCH_PROMPT_TIMEOUT_MILLIS = 60_000L;

    public GuiManager(MarketContext context) {
        this.context = context;
        this.renderer = new ItemRenderer(context);
    }

    public MarketContext context() {
        return context;
    }

    public ItemRenderer renderer() {
        return renderer;
    }

    /** The browse state of {@code player}. Persists between menu rebuilds. */
    public BrowseState browseState(Player player) {
        // Created lazily with the configured default sort. It lives until forget or clearAll
        // removes it.
        return browseStates.computeIfAbsent(player.getUniqueId(),
                id -> new BrowseState(context.config().defaultSort()));
    }

    public void openMarket(Player player) {
        open(player, () -> new MarketMenu(this, player));
    }

    public void openMyListings(Player player) {
        open(player, () -> new MyListingsMenu(this, player));
    }

    public void openHistory(Player player) {
        open(player, () -> new HistoryMenu(this, player));
    }

    public void openCategories(Player player) {
        open(player, () -> new CategoryMenu(this, player));
    }

    public void openConfirm(Player player, Listing listing) {
        open(player, () -> new ConfirmMenu(this, player, listing));
    }

    private void open(Player player, Supplier<Menu> factory) {
        // Opens one tick later, on the player's scheduler, if the player is still online.
        context.scheduler().forPlayerLater(player, () -> {
            if (player.isOnline()) {
                factory.get().open();
            }
        }, 1L);
    }

    /** Close the inventory and wait for the next chat message as a search term. */
    public void promptForSearch(Player player) {
        // The timestamp lets consumeSearchPrompt reject late replies. A new prompt replaces any
        // older one.
        awaitingSearch.put(player.getUniqueId(), System.currentTimeMillis());
        player.closeInventory();
        context.messages().send(player, "search.prompt");
    }

    /**
     * Whether {@code player} currently owes us a search term.
     * <p>
     * Consumes the prompt, so this can only be true once.
     */
    public boolean consumeSearchPrompt(Player player) {
        // Removed whether or not it has expired, so a stale prompt never lingers.
        Long openedAt = awaitingSearch.remove(player.getUniqueId());
        if (openedAt == null) {
            return false;
        }
        // Example: prompted at t, a reply at t+60000 ms still counts and one at t+60001 ms does
        // not.
        return System.currentTimeMillis() - openedAt <= SEARCH_PROMPT_TIMEOUT_MILLIS;
    }

    public void cancelSearchPrompt(Player player) {
        awaitingSearch.remove(player.getUniqueId());
    }

    /**
     * Apply a search term and reopen the market.
     * <p>
     * {@code "cancel"} abandons the prompt without changing the filter, and a blank term clears
     * the filter.
     */
    public void applySearch(Player player, String rawTerm) {
        String term = rawTerm == null ? "" : rawTerm.trim();

        // Checked before truncation and in any letter case. The existing filter is left unchanged.
        if (term.equalsIgnoreCase("cancel")) {
            context.messages().send(player, "search.cancelled");
            openMarket(player);
            return;
        }

        // Search terms are capped at 64 characters.
        if (term.length() > 64) {
            term = term.substring(0, 64);
        }

        BrowseState state = browseState(player);
        state.setSearch(term.isEmpty() ? null : term);
        // Needed because setSearch does not reset the page itself.
        state.setPage(0);

        if (term.isEmpty()) {
            context.messages().send(player, "search.cleared");
        } else {
            context.messages().send(player, "search.applied", Messages.of("query", term));
        }

        openMarket(player);
    }

    /**
     * Drops the browse state and any pending prompt for this id. A later browseState call starts
     * again from the default sort.
     */
    public void forget(UUID playerId) {
        browseStates.remove(playerId);
        awaitingSearch.remove(playerId);
    }

    public void clearAll() {
        browseStates.clear();
        awaitingSearch.clear();
        renderer.clearCache();
    }
}
