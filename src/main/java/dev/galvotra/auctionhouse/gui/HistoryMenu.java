/*
 * Shows the viewer's market transactions one page at a time. loadContent asks the market service
 * for the page stored in BrowseState; when the result arrives on the viewer's scheduler, it keeps
 * the page, writes the returned index back into BrowseState and runs the callback that lets
 * drawing continue. The title and the buttons read page counts from the current page. The previous
 * and next buttons move the stored index by one and call refresh.
 */
package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.auctionhouse.market.MarketService;
import dev.galvotra.auctionhouse.model.MarketTransaction;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class HistoryMenu extends Menu {

    private final BrowseState state;

    /**
     * An empty page so placeholders and redraw have something to read before the first load
     * finishes.
     */
    private MarketService.Page<MarketTransaction> page = new MarketService.Page<>(List.of(), 0, 1, 0);

    HistoryMenu(GuiManager gui, Player viewer) {
        super(gui, viewer, "history");
        this.state = gui.browseState(viewer);
    }

    @Override
    protected void loadContent(Runnable whenLoaded) {
        // At least 1, so a layout with no item slots still asks for a valid page size.
        int pageSize = Math.max(1, layout.pageSize());
        CompletableFuture<MarketService.Page<MarketTransaction>> pending =
                context.market().history(viewer.getUniqueId(), state.historyPage(), pageSize);

        context.scheduler().whenDone(pending, viewer, loaded -> {
            page = loaded;
            // Stores the index the service returned, which may differ from the one requested, so
            // previous and next count from the page actually shown.
            state.setHistoryPage(loaded.pageIndex());
            whenLoaded.run();
        }, error -> {
            context.plugin().getLogger().log(Level.SEVERE, "Could not load market history", error);
            context.messages().send(viewer, "generic.database-error");
        });
    }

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
        drawEntries();
        drawChrome();
    }

    private void drawEntries() {
        List<Integer> slots = layout.itemSlots();
        List<MarketTransaction> items = page.items();

        for (int index = 0; index < slots.size() && index < items.size(); index++) {
            MarketTransaction transaction = items.get(index);
            // Decides whether the entry is drawn from the buyer's side or the seller's side.
            boolean viewerWasBuyer = transaction.buyerId().equals(viewer.getUniqueId());
            getInventory().setItem(slots.get(index),
                    gui.renderer().historyIcon(transaction, viewerWasBuyer, "history.entry-lore"));
        }

        // An empty page shows the "empty" button instead of entries.
        if (items.isEmpty()) {
            drawButton("empty");
        }
    }

    private void drawChrome() {
        TagResolver[] placeholders = placeholders();
        // The arrows are drawn only when a page exists in that direction.
        if (page.hasPrevious()) {
            drawButton("previous", placeholders);
        }
        if (page.hasNext()) {
            drawButton("next", placeholders);
        }
        drawButton("page-info", placeholders);
        drawButton("back", placeholders);
        drawButton("close", placeholders);
        drawFiller();
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        String button = buttonAt(event.getRawSlot());
        if (button == null) {
            return;
        }
        switch (button) {
            case "previous" -> {
                // The same check is repeated on click, so a slot where the arrow was not drawn
                // does nothing.
                if (page.hasPrevious()) {
                    state.setHistoryPage(state.historyPage() - 1);
                    context.playSound(viewer, "page-turn");
                    refresh();
                }
            }
            case "next" -> {
                if (page.hasNext()) {
                    state.setHistoryPage(state.historyPage() + 1);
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
