// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING, HOPPER
}
