/*
 * Tests the claim queue, where items a player is owed are stored as rows of the claims table and
 * handed over when the player joins or runs "ah claim". ann sells listings 1 to 3 (diamonds,
 * emeralds, gold) and the console removes them with "ah remove", which queues the items while she
 * cannot take them. Rows inserted directly with five bytes that fail to decode check that one
 * broken claim neither blocks the others nor gets deleted. The second test holds the database's
 * write lock while ann joins and leaves, to show an item whose hand-over is interrupted is stored
 * again.
 */
package dev.galvotra.auctionhouse.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.StandInTestBase;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ClaimServiceTest extends StandInTestBase {

    /**
     * Removes a listing as the console would and lets the resulting work finish before the test
     * reads any state.
     */
    private void remove(long id) {
        server.dispatch(server.console(), "ah remove " + id);
        server.settle();
    }

    /**
     * Descriptions of the non-empty slots of the player's inventory, in slot order.
     */
    private List<String> carried(Player player) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && !item.getType().isAir()).map(StandInServer::describe).toList();
    }

    @Test
    void undecodableClaimsAndFullInventoriesStayQueued() throws Exception {
        sell("ann", Material.DIAMOND, 5, "100");
        sell("ann", Material.EMERALD, 3, "100");
        Player ann = sell("ann", Material.GOLD_INGOT, 2, "100");
        server.quit("ann");
        // Listing 1 is removed while ann is offline, so its diamonds become a claim; the broken
        // row inserted next sits between it and the emeralds queued by removing listing 2.
        remove(1);
        sql("INSERT INTO claims (owner_uuid, item_data, reason, listing_id, created_at) VALUES (?, ?, 'EXPIRED', 0, 0)",
                ann.getUniqueId().toString(), new byte[]{9, 9, 9, 9, 9});
        remove(2);

        // Joining delivers both good claims around the broken one, which stays queued.
        ann = server.join("ann");
        server.settle();
        assertEquals(List.of("DIAMOND x5", "EMERALD x3"), carried(ann));
        assertTrue(server.messages(ann).stream().anyMatch(line -> line.contains("collected 2")));

        // All 36 main-inventory slots are filled with full stacks of stone, so the gold from
        // listing 3 has nowhere to go and is queued, with a message that 1 item is waiting.
        for (int slot = 0; slot < 36; slot++) {
            ann.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        remove(3);
        assertTrue(lastMessage(ann).contains("1 item(s) are still waiting"), lastMessage(ann));
        // Freeing slot 0 gives "ah claim" room to deliver the gold there.
        ann.getInventory().setItem(0, null);
        server.dispatch(ann, "ah claim");
        server.settle();
        assertEquals("GOLD_INGOT x2", StandInServer.describe(ann.getInventory().getItem(0)));
        // One claim row remains and its data is 5 bytes long, which is the broken row; the three
        // delivered claims were deleted.
        assertEquals("1:5", sql("SELECT COUNT(*) || ':' || MAX(length(item_data)) FROM claims"));
    }

    @Test
    void itemForAPlayerWhoLeftDuringTheHandOverIsQueuedAgain() throws Exception {
        Player ann = sell("ann", Material.DIAMOND, 5, "100");
        server.quit("ann");
        sql("INSERT INTO claims (owner_uuid, item_data, reason, listing_id, created_at) VALUES (?, ?, 'EXPIRED', 0, 0)",
                ann.getUniqueId().toString(), new byte[]{9, 9, 9, 9, 9});
        remove(1);

        // The broken claim is logged in the step that starts deleting the diamonds' row, and that
        // delete waits on the held write lock until ann has left.
        try (Connection lock = database(); Statement statement = lock.createStatement()) {
            // BEGIN IMMEDIATE takes the write lock at once on this second connection, so the
            // plugin's delete of the diamonds' row must wait until the rollback.
            statement.execute("BEGIN IMMEDIATE");
            server.join("ann");
            // Waiting for the decode failure in the log shows the join's hand-over has reached the
            // blocked delete.
            await(() -> server.logs().stream().anyMatch(line -> line.contains("could not be decoded")));
            // ann leaves while the delete is still waiting; the rollback then releases the lock so
            // the delete can go ahead.
            server.quit("ann");
            statement.execute("ROLLBACK");
        }
        // The diamonds' row 2 is deleted and stored again as row 3.
        await(() -> queuedReturns().equals("1,3"));
        Player back = server.join("ann");
        // On rejoining, the re-queued diamonds are delivered.
        await(() -> !carried(back).isEmpty());
        assertEquals(List.of("DIAMOND x5"), carried(back));
    }
}
