/*
 * Routes inventory events for marketplace menus, which are found by an inventory holder that is a
 * Menu. Clicks on a view whose top inventory is a menu are always denied, and only plain clicks by
 * the menu's own viewer inside the top grid reach Menu.onClick. Drags touching the top grid and
 * item moves to or from a menu are cancelled, and closing a menu calls Menu.onClose. Exceptions
 * from a menu are logged, and a failed click also closes the player's inventory.
 */
package dev.galvotra.auctionhouse.listener;

import dev.galvotra.auctionhouse.gui.GuiManager;
import dev.galvotra.auctionhouse.gui.Menu;

import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Routes inventory events for marketplace menus. Every click on a menu is
 * fully cancelled before it is handed to the open {@link Menu}.
 */
public final class GuiListener implements Listener {

    private final Plugin plugin;
    private final GuiManager gui;

    public GuiListener(Plugin plugin, GuiManager gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu == null) {
            return;
        }

        // Whatever the click, a menu never allows the item to be taken.
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Anyone else viewing the same menu has the click cancelled, but the menu is never told
        // about it.
        if (!player.getUniqueId().equals(menu.viewer().getUniqueId())) {
            return;
        }

        // Shift-clicks, hotbar swaps and collect-to-cursor are cancelled
        // without being routed to the menu.
        if (event.getClick().isShiftClick()
                || event.getClick().isKeyboardClick()
                || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            return;
        }
        // Raw slots from 0 to the top size minus one are the menu's grid. For a 54-slot menu,
        // slots 0 to 53 are routed, slots 54 and up belong to the player's own inventory, and
        // negative slots such as clicks outside the window are dropped.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }

        // Throwable is caught so a broken menu cannot escape the handler, and closing the
        // inventory takes the player out of that menu.
        try {
            menu.onClick(event);
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "A marketplace menu failed to handle a click", ex);
            player.closeInventory();
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu == null) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // One raw slot inside the top grid cancels the whole drag. Drags that stay in the player's
        // inventory go through.
        for (int slot : event.getRawSlots()) {
            if (slot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Runs last and without ignoreCancelled, because a close event cannot be cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu == null) {
            return;
        }
        try {
            menu.onClose();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.WARNING, "A marketplace menu failed to close cleanly", ex);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        // Both ends are checked, so another container can neither push items into a menu nor pull
        // items out of one.
        if (menuOf(event.getDestination()) != null || menuOf(event.getSource()) != null) {
            event.setCancelled(true);
        }
    }

    /** Returns the marketplace menu behind {@code inventory}, or {@code null}. */
    private Menu menuOf(Inventory inventory) {
        // Player inventories are skipped because their holder is the player, never a Menu.
        if (inventory == null || inventory.getType() == InventoryType.PLAYER) {
            return null;
        }
        InventoryHolder holder = inventory.getHolder();
        return holder instanceof Menu menu ? menu : null;
    }

    /**
     * Closes every marketplace menu currently open by an online player.
     */
    public static void closeAllMenus(Plugin plugin) {
        // Only the top inventory of each open view is checked, so players looking at other
        // containers keep them open.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            if (top.getHolder() instanceof Menu) {
                player.closeInventory();
            }
        }
    }
}
