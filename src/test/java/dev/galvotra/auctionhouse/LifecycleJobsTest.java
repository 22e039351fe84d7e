/*
 * Drives the whole plugin on a StandInServer: each test acts through commands and menu clicks,
 * calls settle() to let queued work finish, and checks chat messages, inventory counts and rows
 * read with sql(). Some tests first rewrite config.yml or messages.yml with edit(), which fails if
 * the expected default text is gone, and then reload or restart so the change applies. Others stop
 * the server, change database rows directly and start it again on the same folder to exercise
 * start-up recovery.
 */
package dev.galvotra.auctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.gui.Menu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Returned items, placeholders, reload, admin removal, expiry and purge, start-up recovery and a late economy. */
class LifecycleJobsTest extends StandInTestBase {

    @Test
    void returnedItemsWaitForRoomThenComeOnJoinAndClaim() {
        // Two listings by alice, which the menu clicks below cancel one after the other.
        Player alice = sell("alice", Material.IRON_INGOT, 3, "50");
        sell("alice", Material.DIAMOND, 5, "100");
        // All 36 storage slots hold full stone stacks, so neither cancelled item can be handed
        // over and both wait as returns.
        for (int slot = 0; slot < 36; slot++) {
            alice.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        click(alice, -1);
        click(alice, 50);
        click(alice, 0);
        // The first cancel clears slot 0 and refreshes the page, which moves the other listing
        // into slot 0, so the second click cancels it too.
        click(alice, 0);
        assertTrue(lastMessage(alice).contains("2 item(s) are still waiting"), lastMessage(alice));

        server.quit("alice");
        alice = server.join("alice");
        server.settle();
        assertTrue(lastMessage(alice).contains("2 item(s) are still waiting"), lastMessage(alice));

        // One free slot is room for one stack only, so this claim delivers the diamonds and the
        // iron keeps waiting.
        alice.getInventory().setItem(0, null);
        server.dispatch(alice, "ah claim");
        server.settle();
        assertTrue(lastMessage(alice).contains("1 item(s) are still waiting"), lastMessage(alice));
        assertEquals(5, count(alice, Material.DIAMOND));
        assertEquals(0, count(alice, Material.IRON_INGOT));

        alice.getInventory().setItem(1, null);
        server.dispatch(alice, "ah claim");
        server.settle();
        assertEquals(3, count(alice, Material.IRON_INGOT));
        // Claims hand over only what fits and never drop the rest on the ground.
        assertTrue(server.dropped().isEmpty());
    }

    @Test
    void listingRefusedAtTheLimitComesBackDropsWhenTheInventoryIsFullOrWaitsForASellerWhoLeft() throws Exception {
        // A limit of one, so the second listing below is refused because alice already has one.
        edit("config.yml", "max-listings-per-player: 20", "max-listings-per-player: 1");
        server.dispatch(server.console(), "ah reload");
        Player alice = sell("alice", Material.DIAMOND, 1, "100");
        alice.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 2));
        // Holding the write lock keeps the listing transaction waiting, so the inventory is full
        // (the hand was emptied for the listing) before the refusal can arrive.
        try (Connection lock = database(); Statement statement = lock.createStatement()) {
            statement.execute("BEGIN IMMEDIATE");
            server.dispatch(alice, "ah sell 100");
            for (int slot = 0; slot < 36; slot++) {
                // The emeralds already left the hand for the listing; filling storage now means
                // their return cannot fit and must be dropped.
                alice.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
            }
            // Releasing the lock lets the waiting listing transaction run and hit the limit.
            statement.execute("ROLLBACK");
        }
        await(() -> lastMessage(alice).contains("most listings allowed"));
        List<String> told = server.messages(alice);
        // The drop notice is sent before the refusal, so it is the second-to-last message.
        assertTrue(told.get(told.size() - 2).contains("dropped at your feet"), told.toString());
        assertTrue(told.get(told.size() - 1).contains("most listings allowed (1)"), told.toString());
        assertEquals(Material.EMERALD, server.dropped().get(server.dropped().size() - 1).getType());

        // A seller who leaves before the refusal arrives finds the item waiting as a return.
        alice.getInventory().setItemInMainHand(new ItemStack(Material.GOLD_INGOT, 4));
        try (Connection lock = database(); Statement statement = lock.createStatement()) {
            statement.execute("BEGIN IMMEDIATE");
            server.dispatch(alice, "ah sell 100");
            // Alice leaves while the lock is still held, so the refusal arrives with its seller
            // offline.
            server.quit("alice");
            statement.execute("ROLLBACK");
        }
        await(() -> queuedReturns().equals("1"));
        Player back = server.join("alice");
        // Delivery on join happens in the background, hence the wait before the exact count.
        await(() -> count(back, Material.GOLD_INGOT) > 0);
        assertEquals(4, count(back, Material.GOLD_INGOT));
    }

    @Test
    void placeholdersShowZeroUntilTheFirstRefresh() {
        Player alice = sell("alice", Material.DIAMOND, 1, "100");
        sell("alice", Material.IRON_INGOT, 1, "50");
        String text = "%sxah_active_listings% %sxah_pending_returns% %sxah_max_listings% %sxah_tax_percent% %sxah_x%";
        // Before the first refresh the listing and return counts read 0, while the configured
        // limit 20 and the tax percent 5.0 are already known; the unknown %sxah_x% is left as
        // written.
        assertEquals("0 0 20 5.0 %sxah_x%", server.placeholders(alice, text));
        await(() -> server.placeholders(alice, text).startsWith("2"));
        assertEquals("2 0 20 5.0 %sxah_x%", server.placeholders(alice, text));
    }

    @Test
    void reloadAppliesNewTextsAndCategoriesForOpsOnly() throws Exception {
        Player alice = sell("alice", Material.DIAMOND, 1, "100");
        click(alice, -1);
        assertTrue(alice.getOpenInventory().getTopInventory().getHolder() instanceof Menu);
        server.dispatch(alice, "ah reload");
        // Alice is not an operator, so her reload is refused and listing 1 keeps its category.
        assertTrue(lastMessage(alice).contains("permission"), lastMessage(alice));
        assertEquals("valuables", sql("SELECT category FROM listings WHERE id = 1"));

        // A gems category taking diamonds is placed before weapons; after the reload the stored
        // diamond listing is recategorised as gems.
        edit("config.yml", "categories:\n  - id: weapons",
                "categories:\n  - id: gems\n    materials: [diamond]\n  - id: weapons");
        edit("messages.yml", "The market configuration was reloaded.", "Reloaded fine.");
        server.dispatch(server.console(), "ah reload");
        server.settle();
        assertTrue(lastMessage(server.console()).endsWith("Reloaded fine."), lastMessage(server.console()));
        // The reload closes the menu alice had open.
        assertFalse(alice.getOpenInventory().getTopInventory().getHolder() instanceof Menu);
        assertEquals("gems", sql("SELECT category FROM listings WHERE id = 1"));
    }

    @Test
    void adminRemovalReturnsTheItemToItsSeller() {
        Player alice = sell("alice", Material.DIAMOND, 2, "100");
        Player bob = server.join("bob");
        // Without operator rights bob is refused and alice's diamonds stay listed.
        server.dispatch(bob, "ah remove 1");
        server.settle();
        assertTrue(lastMessage(bob).contains("permission"), lastMessage(bob));
        assertEquals(0, count(alice, Material.DIAMOND));

        bob.setOp(true);
        server.dispatch(bob, "ah remove 1");
        server.settle();
        assertTrue(lastMessage(bob).contains("Listing #1 by alice was removed"), lastMessage(bob));
        assertEquals(2, count(alice, Material.DIAMOND));
        // A listing already removed (1) and one that never existed (99) get the same reply, and
        // alice's count stays at 2, so nothing is returned twice.
        for (String id : List.of("1", "99")) {
            server.dispatch(bob, "ah remove " + id);
            server.settle();
            assertTrue(lastMessage(bob).contains("no active listing #" + id), lastMessage(bob));
        }
        assertEquals(2, count(alice, Material.DIAMOND));
    }

    @Test
    void dueListingsExpireIntoClaimsAndOldFinishedRowsArePurged() throws Exception {
        // A 2 s expiry checked every second, with finished rows purged after one hour; restart()
        // applies all three.
        edit("config.yml", "expiration: 7d", "expiration: 2s");
        edit("config.yml", "check-interval: 1m", "check-interval: 1s");
        edit("config.yml", "purge-finished-after: 30d", "purge-finished-after: 1h");
        restart();
        Player alice = sell("alice", Material.DIAMOND, 3, "100");
        long now = System.currentTimeMillis();
        // Two cancelled rows created 7,200,000 ms (two hours) and 600,000 ms (ten minutes) ago;
        // with the one-hour purge only the older one goes, leaving a count of 1.
        for (long age : new long[] {7_200_000L, 600_000L}) {
            sql("INSERT INTO listings (seller_uuid, seller_name, item_data, material, display_name, search_key,"
                    + " amount, price, category, status, created_at, expires_at) VALUES ('x', 'x', x'00', 'stone',"
                    + " 'Stone', 'stone', 1, 1, 'blocks', 'CANCELLED', " + (now - age) + ", 0)");
        }
        // Four seconds covers the 2 s expiry plus at least one 1 s check.
        server.runFor(4_000);
        server.settle();
        assertEquals("EXPIRED", sql("SELECT status FROM listings WHERE id = 1"));
        assertEquals("1", sql("SELECT COUNT(*) FROM claims WHERE reason = 'EXPIRED' AND listing_id = 1"));
        assertEquals("1", sql("SELECT COUNT(*) FROM listings WHERE status = 'CANCELLED'"));
        // Expired items go to claims and are not placed in the inventory until alice claims them.
        assertEquals(0, count(alice, Material.DIAMOND));

        server.dispatch(alice, "ah claim");
        server.settle();
        assertEquals(3, count(alice, Material.DIAMOND));
    }

    @Test
    void startUpRestoresStaleReservationsAndRepairsSalesWithoutLedger() throws Exception {
        sell("alice", Material.DIAMOND, 1, "100");
        sell("alice", Material.IRON_INGOT, 2, "200");
        sell("alice", Material.COAL, 1, "100");
        server.stop();
        long now = System.currentTimeMillis();
        String bob = "buyer_uuid = '" + StandInServer.offlineId("bob") + "', buyer_name = 'bob'";
        // Reserved 61 s ago, this row must be restored to ACTIVE with its buyer cleared, while the
        // row reserved 5 s ago must stay RESERVED.
        sql("UPDATE listings SET status = 'RESERVED', " + bob + ", sold_at = " + (now - 61_000) + " WHERE id = 1");
        // A sale with no transaction row: start-up must write one with 200 price, 10 tax at 5% and
        // 190 for the seller, and queue a PURCHASE claim that gives bob his 2 iron ingots when he
        // joins.
        sql("UPDATE listings SET status = 'SOLD', " + bob + ", sold_at = " + now + " WHERE id = 2");
        sql("UPDATE listings SET status = 'RESERVED', " + bob + ", sold_at = " + (now - 5_000) + " WHERE id = 3");
        startAgain(true);

        assertEquals("ACTIVE", sql("SELECT status FROM listings WHERE id = 1"));
        assertNull(sql("SELECT buyer_uuid FROM listings WHERE id = 1"));
        assertEquals("RESERVED", sql("SELECT status FROM listings WHERE id = 3"));
        assertEquals("bob 200.0 10.0 190.0", sql("SELECT buyer_name || ' ' || price || ' ' || tax || ' '"
                + " || seller_received FROM transactions WHERE listing_id = 2"));
        assertEquals("PURCHASE", sql("SELECT reason FROM claims WHERE listing_id = 2"));
        Player buyer = server.join("bob");
        server.settle();
        assertEquals(2, count(buyer, Material.IRON_INGOT));
    }

    @Test
    void buyingWaitsForALateEconomyAndTaxGoesToTheServerAccount() throws Exception {
        edit("config.yml", "destination: REMOVE", "destination: SERVER_ACCOUNT");
        edit("config.yml", "account: \"\"", "account: bank");
        server.stop();
        // Starts with no economy registered, so buying must be refused at first.
        startAgain(false);
        Player alice = sell("alice", Material.DIAMOND, 1, "100");
        Player bob = server.join("bob");
        server.economy().setBalance(bob, 500);
        buy(bob);
        assertTrue(lastMessage(bob).contains("no economy is connected"), lastMessage(bob));
        assertEquals(0, count(bob, Material.DIAMOND));

        // The economy is registered after start-up, and the next purchase picks it up.
        server.registerEconomy();
        server.settle();
        buy(bob);
        assertEquals(1, count(bob, Material.DIAMOND));
        // Bob pays 100 of his 500; alice receives 100 minus 5% tax, which is 95, and the 5 goes to
        // the bank account.
        assertEquals(400, server.economy().getBalance(bob), 1e-9);
        assertEquals(95, server.economy().getBalance(alice), 1e-9);
        assertEquals(5, server.economy().getBalance(server.getOfflinePlayer("bank")), 1e-9);
    }

    /** Opens the market, the first listing's confirm screen, and confirms. */
    private void buy(Player buyer) {
        // Runs /ah, opens the first listing's confirm screen at slot 0, then clicks slot 11 to
        // confirm.
        click(buyer, -1);
        click(buyer, 0);
        click(buyer, 11);
    }

    /** Clicks a slot of the open menu; slot -1 runs {@code /ah} instead. Then settles. */
    private void click(Player player, int slot) {
        if (slot < 0) {
            server.dispatch(player, "ah");
        } else {
            server.click(player, slot, ClickType.LEFT);
        }
        server.settle();
    }

    private void startAgain(boolean economy) {
        // The same folder is reused, so the database and edited config survive; the flag chooses
        // whether an economy exists at start.
        server = StandInServer.start(folder, economy);
        plugin = server.loadFromClassPath();
        server.settle();
    }

    private static int count(Player player, Material material) {
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            // Only storage contents are counted, so armour and off-hand slots are ignored.
            total += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return total;
    }

    private void edit(String file, String from, String to) throws Exception {
        Path path = folder.resolve("plugins/AuctionHouse/" + file);
        String text = Files.readString(path);
        // Fails when the expected text is missing, so a changed default file stops the test
        // instead of silently leaving the setting unchanged.
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }
}
