package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.auctionhouse.market.MarketService;
import dev.galvotra.auctionhouse.model.Category;
import dev.galvotra.auctionhouse.model.Listing;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The market: one page of active listings, filtered and sorted by the viewer's
 * {@link BrowseState}. A click on a listing opens its purchase confirmation.
 */
public final class MarketMenu extends Menu {

    private final BrowseState state;
    private final Map<Integer, Listing> slotToListing = new HashMap<>();

    /**
     * Empty page used until the first load completes.
     */
    private MarketService.Page<Listing> page = new MarketService.Page<>(List.of(), 0, 1, 0);

    MarketMenu(GuiManager gui, Player viewer) {
        super(gui, viewer, "market");
        this.state = gui.browseState(viewer);
    }

    @Override
    protected void loadContent(Runnable whenLoaded) {
        int pageSize = Math.max(1, layout.pageSize());
        CompletableFuture<MarketService.Page<Listing>> pending = context.market()
                .browse(state.category(), state.search(), state.sort(), state.page(), pageSize);

        context.scheduler().whenDone(pending, viewer, loaded -> {
            page = loaded;
            // The service clamps the page index, and the state follows it.
            state.setPage(loaded.pageIndex());
            whenLoaded.run();
        }, error -> {
            context.plugin().getLogger().log(Level.SEVERE, "Could not load the market", error);
            context.messages().send(viewer, "generic.database-error");
        });
    }

    private TagResolver[] placeholders() {
        String query = state.hasSearch() ? state.search() : context.messages().raw("market.no-search");
        return new TagResolver[]{
                Messages.of("page", String.valueOf(page.displayPage())),
                Messages.of("pages", String.valueOf(page.totalPages())),
                Messages.of("total", String.valueOf(page.total())),
                Messages.of("sort", context.messages().raw(
                        "market.sort." + state.sort().name().toLowerCase(Locale.ROOT).replace('_', '-'))),
                Messages.of("query", query),
                Messages.of("category", categoryName())
        };
    }

    private String categoryName() {
        for (Category category : context.categories().categories()) {
            if (category.id().equalsIgnoreCase(state.category())) {
                return category.displayName();
            }
        }
        // "all", or an id no longer configured.
        return context.messages().raw("categories.all");
    }

    @Override
    protected TagResolver[] titlePlaceholders() {
        return placeholders();
    }

    @Override
    protected void redraw() {
        slotToListing.clear();
        List<Integer> slots = layout.itemSlots();
        List<Listing> items = page.items();
        for (int index = 0; index < slots.size() && index < items.size(); index++) {
            Listing listing = items.get(index);
            getInventory().setItem(slots.get(index), gui.renderer().marketIcon(listing, "market.listing-lore"));
            slotToListing.put(slots.get(index), listing);
        }

        TagResolver[] placeholders = placeholders();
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
        if (context.config().sortEnabled()) {
            drawButton("sort", placeholders);
        }
        if (context.config().searchEnabled()) {
            drawButton("search", placeholders);
        }
        if (context.config().categoriesEnabled()) {
            drawButton("categories", placeholders);
        }
        if (context.config().myListingsEnabled()) {
            drawButton("my-listings", placeholders);
        }
        if (context.config().historyEnabled()) {
            drawButton("history", placeholders);
        }
        drawButton("close", placeholders);
        drawFiller();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        Listing listing = slotToListing.get(slot);
        if (listing != null) {
            context.playSound(viewer, "click");
            gui.openConfirm(viewer, listing);
            return;
        }

        String button = buttonAt(slot);
        if (button == null) {
            return;
        }
        switch (button) {
            case "previous" -> {
                if (page.hasPrevious()) {
                    state.setPage(state.page() - 1);
                    context.playSound(viewer, "page-turn");
                    refresh();
                }
            }
            case "next" -> {
                if (page.hasNext()) {
                    state.setPage(state.page() + 1);
                    context.playSound(viewer, "page-turn");
                    refresh();
                }
            }
            case "sort" -> {
                if (context.config().sortEnabled()) {
                    state.cycleSort();
                    context.playSound(viewer, "click");
                    refresh();
                }
            }
            case "search" -> {
                if (context.config().searchEnabled()) {
                    context.playSound(viewer, "click");
                    // A right click clears a set search; any other click asks for a new one.
                    if (event.getClick().isRightClick() && state.hasSearch()) {
                        gui.applySearch(viewer, "");
                    } else {
                        gui.promptForSearch(viewer);
                    }
                }
            }
            case "categories" -> {
                if (context.config().categoriesEnabled()) {
                    context.playSound(viewer, "click");
                    gui.openCategories(viewer);
                }
            }
            case "my-listings" -> {
                if (context.config().myListingsEnabled()) {
                    context.playSound(viewer, "click");
                    gui.openMyListings(viewer);
                }
            }
            case "history" -> {
                if (context.config().historyEnabled()) {
                    context.playSound(viewer, "click");
                    gui.openHistory(viewer);
                }
            }
            case "close" -> viewer.closeInventory();
            default -> {
            }
        }
    }
}
