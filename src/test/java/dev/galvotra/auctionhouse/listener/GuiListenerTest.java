/*
 * Drives the market menu through StandInServer's click, number-key, drag, item-move and chat calls
 * and checks which events the listener cancels. The first test lets a second player view ann's
 * menu and shows that clicks, drags and moves that could shift items are cancelled without being
 * routed, while a plain left click on a listing opens its confirm screen. The second test covers
 * the search prompt, which consumes exactly one chat reply and keeps the old filter when
 * cancelled.
 */
package dev.galvotra.auctionhouse.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.StandInTestBase;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class GuiListenerTest extends StandInTestBase {

    @Test
    void menuClicksThatCouldMoveItemsAreCancelledAndNotRouted() {
        sell("ann", Material.DIAMOND, 5, "100");
        Player ann = open("ann");
        Inventory menu = ann.getOpenInventory().getTopInventory();
        Player eve = server.join("eve");
        eve.openInventory(menu);

        // A shift-click, a number-key swap, a click on slot 60 and eve's plain left click are all
        // cancelled; eve reached the menu through openInventory directly rather than through the
        // market.
        assertTrue(server.click(ann, 0, ClickType.SHIFT_LEFT).isCancelled());
        assertTrue(server.numberKey(ann, 0, 1).isCancelled());
        assertTrue(server.click(ann, 60, ClickType.LEFT).isCancelled());
        assertTrue(server.click(eve, 0, ClickType.LEFT).isCancelled());
        server.settle();
        // None of those clicks was routed, since both players still hold the very same menu object
        // instead of a confirm screen.
        assertSame(menu, ann.getOpenInventory().getTopInventory());
        assertSame(menu, eve.getOpenInventory().getTopInventory());

        // A drag touching slot 0, where the listing sits, is cancelled, while one over slots 60
        // and 61 only is let through.
        assertTrue(server.drag(ann, Set.of(0, 60)).isCancelled());
        assertFalse(server.drag(ann, Set.of(60, 61)).isCancelled());
        ItemStack stone = new ItemStack(Material.STONE);
        // Moving an item between the menu and the player's own inventory is cancelled in both
        // directions.
        assertTrue(server.moveItem(menu, ann.getInventory(), stone).isCancelled());
        assertTrue(server.moveItem(ann.getInventory(), menu, stone).isCancelled());

        // A plain click on the listing is routed and opens its confirm screen.
        server.click(ann, 0, ClickType.LEFT);
        server.settle();
        assertTrue(ann.getOpenInventory().getTitle().contains("Confirm"));
    }

    @Test
    void searchPromptTakesOneReplyAndCancelKeepsTheFilter() {
        Player ann = open("ann");
        // Clicking slot 47 starts the search prompt; the next chat line is cancelled and taken as
        // the filter, and the line after it, "hello", is ordinary chat again.
        server.click(ann, 47, ClickType.LEFT);
        assertTrue(server.chat(ann, "diamond").isCancelled());
        server.settle();
        assertFalse(server.chat(ann, "hello").isCancelled());
        assertTrue(describe(ann, 47).contains("Current: diamond"), describe(ann, 47));

        server.click(ann, 47, ClickType.LEFT);
        // Replying "Cancel" ends the prompt with a message and leaves the earlier filter "diamond"
        // in place.
        assertTrue(server.chat(ann, "Cancel").isCancelled());
        server.settle();
        assertTrue(lastMessage(ann).contains("Search cancelled"), lastMessage(ann));
        assertTrue(describe(ann, 47).contains("Current: diamond"), describe(ann, 47));
    }

    /**
     * Returns StandInServer's text for the item in the given slot of the player's open top
     * inventory, so lore such as "Current: diamond" can be searched.
     */
    private static String describe(Player player, int slot) {
        return StandInServer.describe(player.getOpenInventory().getTopInventory().getItem(slot));
    }
}
