/*
 * Plays the auction house as players would, sending commands, left and right clicks on menu slots,
 * and chat lines through the plug-in loaded by the base class, then reading menu titles, slot
 * contents, messages, balances and database rows. Every action is followed by a settle of the
 * server loop, so each check sees the menu the plug-in has finished drawing. Item deliveries that
 * go through database threads are polled with await instead. Slots 46 to 53 hold the sort, search,
 * category, page info, own-listings, history and next-page buttons.
 */
package dev.galvotra.auctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Browsing, selling, buying, search, categories, sort, own listings and history as a player does
 * them: commands, menu clicks and chat through the loaded plug-in.
 */
class MarketJobsTest extends StandInTestBase {

    private static final Material SWORD = Material.DIAMOND_SWORD;

    @Test
    void marketOpensPagedShowsEmptyPageAndPendingReturns() {
        Player ann = open("ann");
        assertEquals("Market (1/1)", title(ann));
        // A fresh market still has one page, and it shows a placeholder in the middle slot instead
        // of listings.
        assertTrue(at(ann, 22).startsWith("BARRIER x1 \"No listings\""));

        Player bob = sell("bob", Material.DIAMOND, 1, "5");
        // With all 36 storage slots full of dirt, the diamond sent back by the removal below
        // cannot fit, so it is kept as a pending return that the next open reports.
        for (int slot = 0; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        server.dispatch(server.console(), "ah remove 1");
        // The 46 listings are spread over seller0, seller1 and seller2, because i % 3 is joined to
        // the name. Their prices run from $1 to $46, so all of them pass the $1.00 minimum.
        for (int i = 0; i < 46; i++) {
            Player seller = server.join("seller" + i % 3);
            seller.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
            server.dispatch(seller, "ah sell " + (i + 1));
        }
        server.settle();

        open(bob);
        assertTrue(lastMessage(bob).contains("You have 1 item(s) waiting"));
        // 46 listings at 45 a page make two pages, so page 1 is full and the page info counts all
        // 46.
        assertEquals("Market (1/2)", title(bob));
        assertEquals(45, listed(bob).size());
        assertEquals("PAPER x1 \"Page 1 of 2\" | 46 listings", at(bob, 49));
        // On page 2 the 46th listing is alone: 46 - 45 = 1. Under the default newest-first order
        // it is the oldest stone listing.
        click(bob, 53);
        assertEquals("Market (2/2)", title(bob));
        assertEquals(List.of(Material.STONE), listed(bob));
    }

    @Test
    void sellListsHeldItemAndRefusesBadPriceEmptyHandAndLowPrice() {
        Player bob = sell("bob", Material.DIAMOND, 3, "1.5k");
        // "1.5k" is read as 1,500 and shown with grouping and two decimals. The first listing in a
        // new database gets #1.
        assertTrue(lastMessage(bob).endsWith("Listed 3x Diamond for $1,500.00 (listing #1)."), lastMessage(bob));
        assertTrue(bob.getInventory().getItemInMainHand().getType().isAir());
        open(bob);
        assertTrue(at(bob, 0).contains("Price: $1,500.00"));

        // The refused prices below must leave the held diamond where it is, and the test checks
        // this after both refusals.
        bob.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        server.dispatch(bob, "ah sell abc");
        assertTrue(lastMessage(bob).endsWith("'abc' is not a valid price. Use a number such as 250 or 1.5k."));
        server.dispatch(bob, "ah sell 0.5");
        assertTrue(lastMessage(bob).endsWith("The price must be at least $1.00."));
        assertEquals(Material.DIAMOND, bob.getInventory().getItemInMainHand().getType());
        bob.getInventory().setItemInMainHand(null);
        server.dispatch(bob, "ah sell 5");
        assertTrue(lastMessage(bob).endsWith("Hold the item you want to sell in your main hand."));
    }

    @Test
    void buyConfirmsThenMovesMoneyRecordsSaleAndDeliversItem() throws Exception {
        Player bob = sell("bob", SWORD, 1, "100");
        Player ann = server.join("ann");
        server.economy().setBalance(ann, 250);
        open(ann);
        click(ann, 0);
        assertEquals("Confirm purchase", title(ann));
        // The tax shown is 5% of the price, $5.00 of $100.00. It is taken from the seller, so the
        // buyer's total stays $100.00.
        assertTrue(at(ann, 4).contains("Price: $100.00 | Per item: $100.00 | Sale tax (paid by the seller): $5.00"));
        assertTrue(at(ann, 11).contains("Your balance: $250.00 | After buying: $150.00"));
        // Slot 11 is the confirm button of the purchase screen.
        click(ann, 11);

        // The sword reaches the buyer only after the database work ends, which settle does not
        // wait for, so the test polls for it.
        await(() -> ann.getInventory().getItem(0) != null);
        assertEquals(150.0, server.economy().getBalance(ann));
        // The seller gets the price less the tax: 100 - 5 = 95.
        assertEquals(95.0, server.economy().getBalance(bob));
        assertEquals(SWORD, ann.getInventory().getItem(0).getType());
        assertTrue(lastMessage(bob).endsWith("ann bought your 1x Diamond Sword for $100.00. You received $95.00 (tax $5.00)."));
        assertEquals("1", sql("SELECT COUNT(*) FROM transactions"));
        assertEquals("ann bob 100.0 5.0 95.0", sql("SELECT buyer_name || ' ' || seller_name || ' ' || price || ' '"
                + " || tax || ' ' || seller_received FROM transactions"));

        sell("bob", Material.DIAMOND, 1, "10");
        open(bob);
        // Under newest first, slot 0 holds bob's new diamond listing. Buying it is refused, and
        // his balance stays at 95.
        click(bob, 0);
        click(bob, 11);
        assertTrue(lastMessage(bob).endsWith("You cannot buy your own listing."));
        assertEquals(95.0, server.economy().getBalance(bob));
    }

    @Test
    void searchByChatPromptKeepsFilterOnCancelAndRightClickClears() {
        sell("bob", SWORD, 1, "10");
        sell("bob", Material.DIAMOND, 1, "10");
        sell("bob", Material.IRON_SWORD, 1, "10");
        Player ann = open("ann");
        click(ann, 47);
        assertTrue(lastMessage(ann).contains("Type your search in chat"));
        // The chat event is cancelled, so the search text is taken by the prompt and not sent as
        // chat. Each term has to match, so only the diamond sword passes: the iron sword lacks
        // "diamond" and the diamond lacks "sword".
        assertTrue(server.chat(ann, "diamond sword").isCancelled());
        server.settle();
        assertEquals(List.of(SWORD), listed(ann));

        click(ann, 47);
        // Cancelling the prompt leaves the sword-only filter that was set before.
        server.chat(ann, "cancel");
        server.settle();
        assertEquals(List.of(SWORD), listed(ann));
        // A right click on the search button clears the filter, and all three listings come back.
        server.click(ann, 47, ClickType.RIGHT);
        server.settle();
        assertEquals(3, listed(ann).size());
    }

    @Test
    void categoryFilterShowsOnlyItsListingsUntilAllIsPicked() {
        sell("bob", SWORD, 1, "10");
        sell("bob", Material.BREAD, 1, "10");
        sell("bob", Material.STONE, 1, "10");
        Player ann = open("ann");
        click(ann, 48);
        assertEquals("Categories", title(ann));
        assertTrue(at(ann, 12).startsWith("BREAD x1 \"Food\""));
        // Picking the Food entry leaves only the bread, and the category button then names the
        // filter.
        click(ann, 12);
        assertEquals(List.of(Material.BREAD), listed(ann));
        assertTrue(at(ann, 48).contains("Showing: Food"));

        click(ann, 48);
        // In the categories menu, slot 4 puts back the unfiltered view.
        click(ann, 4);
        assertEquals(3, listed(ann).size());
    }

    @Test
    void sortButtonCyclesNewestOldestCheapestDearest() {
        sell("bob", Material.STONE, 1, "20");
        sell("bob", Material.DIAMOND, 1, "10");
        sell("bob", Material.BREAD, 1, "30");
        Player ann = open("ann");
        // The default order is newest first, so the last listing sold, the bread, comes first.
        assertEquals(List.of(Material.BREAD, Material.DIAMOND, Material.STONE), listed(ann));
        String[] names = {"Oldest first", "Cheapest first", "Most expensive first"};
        // The prices are stone $20, diamond $10 and bread $30. Cheapest first is therefore
        // diamond, stone, bread, and most expensive first is bread, stone, diamond.
        List<List<Material>> orders = List.of(List.of(Material.STONE, Material.DIAMOND, Material.BREAD),
                List.of(Material.DIAMOND, Material.STONE, Material.BREAD),
                List.of(Material.BREAD, Material.STONE, Material.DIAMOND));
        for (int step = 0; step < 3; step++) {
            // Each click moves the sort button to the next order and redraws the listings in that
            // order.
            click(ann, 46);
            assertTrue(at(ann, 46).contains("Sort: " + names[step]));
            assertEquals(orders.get(step), listed(ann));
        }
    }

    @Test
    void myListingsShowsOwnAndCancelReturnsTheItem() {
        sell("ann", Material.BREAD, 1, "10");
        Player bob = sell("bob", Material.DIAMOND, 5, "10");
        sell("bob", Material.STONE, 1, "10");
        open(bob);
        click(bob, 50);
        assertEquals("My listings (1/1)", title(bob));
        // Ann's bread is left out. Bob's two listings show newest first, the stone (#3) and then
        // the diamonds (#2).
        assertEquals(List.of(Material.STONE, Material.DIAMOND), listed(bob));
        // Slot 1 holds the diamonds, listing #2. Other messages may follow the cancel notice, so
        // the test searches all messages instead of only the last one.
        click(bob, 1);
        assertTrue(server.messages(bob).stream().anyMatch(m -> m.endsWith("Listing #2 was cancelled; the item is on its way back.")));
        await(() -> bob.getInventory().getItem(0) != null);
        // All five diamonds come back as one stack in the first empty inventory slot.
        assertEquals("DIAMOND x5", StandInServer.describe(bob.getInventory().getItem(0)));
        assertEquals(List.of(Material.STONE), listed(bob));
    }

    @Test
    void historyShowsPurchaseToBuyerAndSalesToSellerPaged() throws Exception {
        Path config = pluginFile("config.yml");
        // (?s) lets .*? cross line breaks, and the lazy match stops at the first item-slots after
        // "history:". $1 keeps that prefix, so only the history screen drops to one entry slot,
        // which gives one sale a page.
        Files.writeString(config, Files.readString(config)
                .replaceFirst("(?s)(  history:\n.*?item-slots: )\"0-44\"", "$1\"0\""));
        server.dispatch(server.console(), "ah reload");
        Player bob = sell("bob", SWORD, 1, "100");
        sell("bob", Material.DIAMOND, 1, "50");
        // Newest first puts the diamond in slot 0 and the sword in slot 1. Ann buys the sword,
        // which leaves the diamond alone in slot 0 for carl.
        buy(server.join("ann"), 1);
        buy(server.join("carl"), 0);

        Player ann = open("ann");
        click(ann, 51);
        assertEquals("History (1/1)", title(ann));
        assertTrue(at(ann, 0).startsWith("DIAMOND_SWORD x1 |  | Bought on "));
        open(bob);
        click(bob, 51);
        // Bob sold two items at one a page, so there are two pages, with carl's later diamond
        // purchase first.
        assertEquals("History (1/2)", title(bob));
        assertTrue(at(bob, 0).matches("DIAMOND x1 \\|  \\| Sold on .* Buyer: carl .*"), at(bob, 0));
        click(bob, 53);
        assertEquals("History (2/2)", title(bob));
        assertTrue(at(bob, 0).matches("DIAMOND_SWORD x1 \\|  \\| Sold on .* Buyer: ann .*"), at(bob, 0));
    }

    /** Funds the buyer, then clicks the listing at {@code slot} and confirms. */
    private void buy(Player buyer, int slot) {
        // $1,000 covers either of bob's listings.
        server.economy().setBalance(buyer, 1000);
        open(buyer);
        click(buyer, slot);
        click(buyer, 11);
    }


    private void click(Player player, int slot) {
        server.click(player, slot, ClickType.LEFT);
        // Settling after the click lets the plug-in finish any menu it opens or redraws before the
        // test reads it.
        server.settle();
    }

    private String title(Player player) {
        // The regex drops each section sign together with the colour or format code that follows
        // it, leaving the plain title.
        return player.getOpenInventory().getTitle().replaceAll("§.", "");
    }

    /** The open slot described as {@code MATERIAL xN "name" | lore...}, or empty. */
    private String at(Player player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? "" : StandInServer.describe(item);
    }

    /** Item types in the listing slots 0-44 of the open menu, in slot order. */
    private List<Material> listed(Player player) {
        // Empty slots are skipped, so the list length is the number of listings shown and its
        // order follows the slot numbers.
        return IntStream.range(0, 45).mapToObj(player.getOpenInventory().getTopInventory()::getItem)
                .filter(Objects::nonNull).map(ItemStack::getType).toList();
    }

    private Path pluginFile(String name) {
        // The plug-in's data folder sits under the server folder that the base class creates.
        return folder.resolve("plugins/AuctionHouse/" + name);
    }
}
