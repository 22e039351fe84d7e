// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click in a window. Raw slots count the top inventory first, then the player's 27 main slots,
 * then the 9 hotbar slots; negative means outside the window.
 */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarButton = hotbarButton;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The hotbar key (0-8) of a NUMBER_KEY click, else -1. */
    public int getHotbarButton() {
        return hotbarButton;
    }

    /** The inventory holding the clicked slot, or null outside the window. */
    public Inventory getClickedInventory() {
        int top = getView().getTopInventory().getSize();
        if (rawSlot < 0) {
            return null;
        }
        return rawSlot < top ? getView().getTopInventory() : rawSlot < top + 36 ? getView().getBottomInventory() : null;
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        int top = getView().getTopInventory().getSize();
        if (rawSlot < top) {
            return rawSlot;
        }
        int below = rawSlot - top;
        return below < 27 ? below + 9 : below - 27;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }
}
