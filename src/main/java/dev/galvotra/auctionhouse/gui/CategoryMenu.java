/*
 * Draws one icon per category into the layout's item slots, plus "all", "back" and "close"
 * buttons, and records which slot holds which category id. A click on a category slot stores the
 * id in the viewer's shared BrowseState, which also resets the market page, and reopens the
 * market. Every other click goes through the button lookup.
 */
package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.config.ButtonConfig;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.model.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class CategoryMenu extends Menu {

    private final BrowseState state;
    /**
     * Filled by redraw and read by onClick; category slots are checked before ordinary buttons.
     */
    private final Map<Integer, String> slotToCategory = new HashMap<>();

    CategoryMenu(GuiManager gui, Player viewer) {
        super(gui, viewer, "categories");
        this.state = gui.browseState(viewer);
    }

    @Override
    protected void redraw() {
        // Cleared so a slot from an earlier draw cannot point at a stale category id.
        slotToCategory.clear();

        List<Integer> slots = layout.itemSlots();
        List<Category> categories = context.categories().categories();
        // Stops at the shorter of the two lists, so categories beyond the available slots are not
        // shown.
        for (int index = 0; index < slots.size() && index < categories.size(); index++) {
            Category category = categories.get(index);
            int slot = slots.get(index);
            // The comparison ignores case and decides which lore variant the icon gets.
            boolean selected = category.id().equalsIgnoreCase(state.category());
            String loreKey = selected ? "categories.selected-lore" : "categories.entry-lore";
            getInventory().setItem(slot, icon(category.icon(), category.displayName(),
                    context.messages().rawList(loreKey), Messages.of("category", category.displayName())));
            slotToCategory.put(slot, category.id());
        }

        drawButton("all", Messages.of("category", context.messages().raw("categories.all")));
        drawButton("back");
        drawButton("close");
        drawFiller();

        // The "all" slot goes into the category map after drawing, so clicking it selects
        // Category.ALL through the category path instead of the button path; this is skipped when
        // the button is not placed.
        ButtonConfig all = layout.button("all");
        if (all.isPlaced()) {
            slotToCategory.put(all.slot(), Category.ALL);
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();

        String categoryId = slotToCategory.get(slot);
        if (categoryId != null) {
            // An id that the category registry does not report as known makes the click do
            // nothing.
            if (!context.categories().isKnown(categoryId)) {
                return;
            }
            state.setCategory(categoryId);
            context.playSound(viewer, "click");
            gui.openMarket(viewer);
            return;
        }

        String button = buttonAt(slot);
        if (button == null) {
            return;
        }
        // Only "back" and "close" react; any other button is ignored.
        if (button.equals("back")) {
            context.playSound(viewer, "click");
            gui.openMarket(viewer);
        } else if (button.equals("close")) {
            viewer.closeInventory();
        }
    }
}
