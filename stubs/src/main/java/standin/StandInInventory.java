// Stand-in server: chest, crafting and player inventories.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots holding copies of the items set; getItem returns the stored stack itself. */
class StandInInventory implements Inventory {

    private final InventoryType type;
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    final String title;

    StandInInventory(InventoryType type, int size, InventoryHolder holder, String title) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int amount = item.getAmount();
            int max = Math.min(64, item.getMaxStackSize());
            // First onto similar stacks with room, then into empty slots.
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                    ItemStack here = slots[slot];
                    boolean fits = pass == 0 ? here != null && here.isSimilar(item) && here.getAmount() < max : here == null;
                    if (!fits) {
                        continue;
                    }
                    int put = Math.min(amount, max - (here == null ? 0 : here.getAmount()));
                    if (here == null) {
                        here = item.clone();
                        here.setAmount(put);
                        slots[slot] = here;
                    } else {
                        here.setAmount(here.getAmount() + put);
                    }
                    amount -= put;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(index, rest);
            }
        }
        return left;
    }

    /** A player's 36 storage slots; slot 0 is the held one. */
    static final class OfPlayer extends StandInInventory implements PlayerInventory {

        OfPlayer(HumanEntity owner) {
            // Only the 36 storage slots exist here, so getSize and getContents give 36, whereas a
            // Paper player inventory also holds the armour and off-hand slots (41 in all).
            super(InventoryType.PLAYER, 36, owner, "Inventory");
        }

        @Override
        public ItemStack getItemInMainHand() {
            // The main hand is always slot 0 in this stub, unlike Paper, where it follows the
            // selected hotbar slot (0 to 8).
            ItemStack held = getItem(0);
            return held != null ? held : new ItemStack(Material.AIR, 0);
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(0, item);
        }
    }
}
