// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A block such as a hopper moving an item between inventories. */
public class InventoryMoveItemEvent extends Event implements Cancellable {

    private final Inventory source;
    private final ItemStack item;
    private final Inventory destination;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination) {
        this.source = source;
        this.item = item;
        this.destination = destination;
    }

    public Inventory getSource() {
        return source;
    }

    public ItemStack getItem() {
        return item;
    }

    public Inventory getDestination() {
        return destination;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
