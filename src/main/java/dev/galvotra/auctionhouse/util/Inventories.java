package dev.galvotra.auctionhouse.util;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Room checks and hand-overs for the players' storage slots. */
public final class Inventories {

    private Inventories() {
    }

    /** True when the whole stack fits into the empty slots and the partial stacks of the same item. */
    public static boolean hasSpaceFor(Player player, ItemStack item) {
        int room = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                room += item.getMaxStackSize();
            } else if (slot.isSimilar(item)) {
                room += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
            if (room >= item.getAmount()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the stack to the player; what does not fit is dropped at the player's feet.
     *
     * @return true when all of it fitted
     */
    public static boolean giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
        for (ItemStack rest : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
        return leftover.isEmpty();
    }
}
