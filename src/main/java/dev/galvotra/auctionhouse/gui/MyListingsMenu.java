/*
 * Shows the viewer's own active listings page by page and cancels one when its slot is clicked.
 * loadContent asks the market for a page in the background, and the scheduler's callback stores
 * the page and the index it reports in the shared BrowseState before the base class shows the
 * inventory. redraw maps each filled item slot to its listing in slotToListing, which onClick
 * consumes. A cancelled listing's id goes into the cancelled set, so later redraws hide it even if
 * a reload still reports it as active.
 */
package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.auctionhouse.market.MarketService;
import dev.galvotra.auctionhouse.model.Listing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Paged list of the viewer's active listings. A click on one cancels it, and its item is
 * returned through the claims.
 */
public final class MyListingsMenu extends Menu {

    /**
     * Per-viewer state from the manager; its own-listings page index is what loadContent requests
     * and what the page buttons move.
     */
    private final BrowseState state;
    /**
     * Rebuilt by each redraw for the listings drawn now; onClick removes an entry when it is used.
     */
    private final Map<Integer, Listing> slotToListing = new HashMap<>();
    /**
     * Listings cancelled from this menu. They stay hidden even when a reload races the
     * cancellation and still finds them active.
     */
    private final Set<Long> cancelled = new HashSet<>();

    /**
     * Empty page used until the first load completes.
     */
    private MarketService.Page<Listing> page = new MarketService.Page<>(List.of(), 0, 1, 0);

    MyListingsMenu(GuiManager gui, Player viewer) {
        super(gui, viewer, "my-listings");
        this.state = gui.browseState(viewer);
    }

    @Override
    protected void loadContent(Runnable whenLoaded) {
        // A configured page size of zero or less becomes 1, so the query always asks for at least
        // one row.
        int pageSize = Math.max(1, layout.pageSize());
        CompletableFuture<MarketService.Page<Listing>> pending =
                context.market().ownListings(viewer.getUniqueId(), state.ownListingsPage(), pageSize);

        // On failure whenLoaded never runs, so the menu is neither opened nor redrawn, and the
        // player only gets the database error message.
        context.scheduler().whenDone(pending, viewer, loaded -> {
            page = loaded;
            // Keeps the index the market returned, which may differ from the one requested, so the
            // next previous or next click steps from the page actually shown.
            state.setOwnListingsPage(loaded.pageIndex());
            whenLoaded.run();
        }, error -> {
            context.plugin().getLogger().log(Level.SEVERE, "Could not load a player's listings", error);
            context.messages().send(viewer, "generic.database-error");
        });
    }

    /**
     * The same values fill the title and every button, so they always agree on the page shown.
     */
    private TagResolver[] placeholders() {
        return new TagResolver[]{
                Messages.of("page", String.valueOf(page.displayPage())),
                Messages.of("pages", String.valueOf(page.totalPages())),
                Messages.of("total", String.valueOf(page.total()))
        };
    }

    @Override
    protected TagResolver[] titlePlaceholders() {
        return placeholders();
    }

    @Override
    protected void redraw() {
        slotToListing.clear();
        List<Integer> slots = layout.itemSlots();
        // Hiding cancelled ids can leave fewer listings than the page held; their item slots stay
        // empty because drawFiller skips item slots.
        List<Listing> items = page.items().stream().filter(listing -> !cancelled.contains(listing.id())).toList();
        // Stops at whichever runs out first: with 28 item slots and 5 listings, only the first 5
        // slots of the list are filled.
        for (int index = 0; index < slots.size() && index < items.size(); index++) {
            Listing listing = items.get(index);
            getInventory().setItem(slots.get(index), gui.renderer().marketIcon(listing, "my-listings.entry-lore"));
            slotToListing.put(slots.get(index), listing);
        }

        TagResolver[] placeholders = placeholders();
        // Also shown when every listing on the page was cancelled from this menu, since the check
        // runs after filtering.
        if (items.isEmpty()) {
            drawButton("empty", placeholders);
        }
        if (page.hasPrevious()) {
            drawButton("previous", placeholders);
        }
        if (page.hasNext()) {
            drawButton("next", placeholders);
        }
        drawButton("page-info", placeholders);
        drawButton("back", placeholders);
        drawButton("close", placeholders);
        // Drawn last, so it only covers slots that the listings and buttons left empty.
        drawFiller();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Removing the entry, not just reading it, means a second click on the emptied slot before
        // the refresh finds nothing and cannot cancel the same listing twice.
        Listing listing = slotToListing.remove(slot);
        if (listing != null) {
            cancelled.add(listing.id());
            getInventory().setItem(slot, null);
            context.listings().cancel(viewer, listing.id());
            // The cancellation runs in the background; the page is loaded again once it had time
            // to commit.
            context.scheduler().forPlayerLater(viewer, this::refresh, 2L);
            return;
        }

        String button = buttonAt(slot);
        if (button == null) {
            return;
        }
        switch (button) {
            case "previous" -> {
                // buttonAt also finds placed buttons that were not drawn, such as previous on the
                // first page, so the page bounds are checked again here.
                if (page.hasPrevious()) {
                    // loadContent reads this index back, and the loaded page's index then replaces
                    // it.
                    state.setOwnListingsPage(state.ownListingsPage() - 1);
                    context.playSound(viewer, "page-turn");
                    refresh();
                }
            }
            case "next" -> {
                if (page.hasNext()) {
                    state.setOwnListingsPage(state.ownListingsPage() + 1);
                    context.playSound(viewer, "page-turn");
                    refresh();
                }
            }
            case "back" -> {
                context.playSound(viewer, "click");
                gui.openMarket(viewer);
            }
            case "close" -> viewer.closeInventory();
            default -> {
            }
        }
    }
}
