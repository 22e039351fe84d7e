// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

/** Items dragged across slots of a window. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
