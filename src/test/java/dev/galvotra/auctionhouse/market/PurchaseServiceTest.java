/*
 * Exercises purchases through the menu: a buyer opens the market, clicks a listing to reach its
 * confirm screen, and clicks slot 11 to confirm. The first test registers Refusing, an Economy
 * that passes calls to the server's InMemoryEconomy but fails deposits or withdrawals for chosen
 * players. It then walks through each step of a sale that can fail, namely paying the seller,
 * refunding the buyer, writing the ledger and taking the seller's share back, checking balances,
 * listing status, claims and the log. The second test checks that a confirm on a listing another
 * buyer is already purchasing is refused, and that the refusal starts the buyer's cooldown.
 */
package dev.galvotra.auctionhouse.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.galvotra.auctionhouse.StandInTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.InMemoryEconomy;
import standin.StandInServer;

class PurchaseServiceTest extends StandInTestBase {

    /** The stand-in's economy, except that deposits to and withdrawals from the named players fail. */
    private record Refusing(InMemoryEconomy real, Set<UUID> noDeposits, Set<UUID> noWithdrawals) implements Economy {
        public boolean isEnabled() {
            return true;
        }

        public String getName() {
            return "Refusing";
        }

        public boolean hasAccount(OfflinePlayer player) {
            return real.hasAccount(player);
        }

        public double getBalance(OfflinePlayer player) {
            return real.getBalance(player);
        }

        public boolean has(OfflinePlayer player, double amount) {
            return real.has(player, amount);
        }

        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            // Players are matched by UUID; withdrawals are refused only for una, so taking her
            // share back after a failed sale cannot succeed.
            return noWithdrawals.contains(player.getUniqueId()) ? frozen() : real.withdrawPlayer(player, amount);
        }

        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            return noDeposits.contains(player.getUniqueId()) ? frozen() : real.depositPlayer(player, amount);
        }

        /**
         * A failed response with zero amount and balance whose error text, "account frozen", is
         * what the first buyer is shown.
         */
        private static EconomyResponse frozen() {
            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "account frozen");
        }

        public String format(double amount) {
            return real.format(amount);
        }
    }

    /**
     * Every buyer starts at a balance of 1000, which the checks compare against to prove a full
     * refund.
     */
    private Player buyer(String name) {
        Player player = server.join(name);
        server.economy().setBalance(player, 1000);
        return player;
    }

    /** Opens the market and clicks the listing, which opens its confirm screen. */
    private void openConfirm(Player buyer, long id) {
        open(buyer);
        Inventory top = buyer.getOpenInventory().getTopInventory();
        // Scans menu slots 0 to 44 for an item whose text contains "| #id |", clicks it and
        // expects the confirm screen; the test fails if the listing is not found.
        for (int slot = 0; slot < 45; slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && StandInServer.describe(item).contains("| #" + id + " |")) {
                server.click(buyer, slot, ClickType.LEFT);
                server.settle();
                assertTrue(buyer.getOpenInventory().getTitle().contains("Confirm"));
                return;
            }
        }
        fail("Listing " + id + " is not on the market");
    }

    private void confirm(Player buyer) {
        // Does not settle, so the caller decides when the purchase may finish, which lets the
        // second test confirm twice while the first purchase is still running.
        server.click(buyer, 11, ClickType.LEFT);
    }

    @Test
    void failedSellerPaymentOrLedgerWriteUndoesThePurchase() throws Exception {
        Player sam = sell("sam", Material.DIAMOND, 5, "100");
        Player tom = sell("tom", Material.EMERALD, 3, "200");
        sell("una", Material.GOLD_INGOT, 2, "300");
        // tom's balance is set to 0, so any seller payment that survives an undone sale would show
        // up.
        server.economy().setBalance(tom, 0);
        Path config = folder.resolve("plugins/AuctionHouse/config.yml");
        // The tax destination is switched to a server account named bank; the reload after the
        // provider is registered makes both changes take effect together.
        Files.writeString(config, Files.readString(config)
                .replace("destination: REMOVE", "destination: SERVER_ACCOUNT").replace("account: \"\"", "account: bank"));
        // Deposits are refused for sam and for the offline player zed, and withdrawals for una.
        Bukkit.getServicesManager().register(Economy.class, new Refusing(server.economy(),
                Set.of(sam.getUniqueId(), StandInServer.offlineId("zed")), Set.of(StandInServer.offlineId("una"))),
                plugin, ServicePriority.Highest);
        server.dispatch(server.console(), "ah reload");

        Player eve = buyer("eve");
        // Paying sam fails with "account frozen", so eve keeps all 1000 and listing 1 stays
        // ACTIVE.
        openConfirm(eve, 1);
        confirm(eve);
        server.settle();
        assertTrue(lastMessage(eve).contains("account frozen"), lastMessage(eve));
        assertEquals(1000, server.economy().getBalance(eve));
        assertEquals("ACTIVE", sql("SELECT status FROM listings WHERE id = 1"));

        // When the buyer's refund fails too, the log says so instead of a full refund.
        Player zed = buyer("zed");
        // zed buys the same listing: paying sam fails again and zed's refund is refused too, which
        // must be logged as a failed refund rather than as a full one.
        openConfirm(zed, 1);
        confirm(zed);
        await(() -> logged("to the buyer zed failed too"));
        assertTrue(logged("to the buyer zed failed too"), server.logs().toString());

        // The ledger already holds a row for listings 2 and 3, so recording their sales fails.
        sql("INSERT INTO transactions (listing_id, seller_uuid, seller_name, buyer_uuid, buyer_name, item_data, "
                + "material, display_name, amount, price, tax, seller_received, created_at) "
                + "VALUES (2, 'x', 'x', 'x', 'x', x'00', 'x', 'x', 1, 1, 0, 1, 0), "
                + "(3, 'x', 'x', 'x', 'x', x'00', 'x', 'x', 1, 1, 0, 1, 0)");
        // Paying tom works, but the ledger insert for listing 2 fails, so the purchase is undone
        // and bob is told about the database.
        Player bob = buyer("bob");
        openConfirm(bob, 2);
        confirm(bob);
        server.settle();
        assertTrue(lastMessage(bob).contains("database"), lastMessage(bob));
        // bob gets his 1000 back, tom returns to 0, the listing stays ACTIVE and no claim is
        // created for the item.
        assertEquals(1000, server.economy().getBalance(bob));
        assertEquals(0, server.economy().getBalance(tom));
        assertEquals("ACTIVE", sql("SELECT status FROM listings WHERE id = 2"));
        assertEquals("0", sql("SELECT COUNT(*) FROM claims"));
        // Nor may the tax of the undone sale stay in the server account.
        assertEquals(0, server.economy().getBalance(Bukkit.getOfflinePlayer("bank")));

        // A seller's share that cannot be taken back is logged as such, not as reversed.
        Player kim = buyer("kim");
        // Recording listing 3 fails too, and taking una's share back is refused; kim is still
        // fully refunded.
        openConfirm(kim, 3);
        confirm(kim);
        await(() -> logged("back from the seller una failed"));
        assertTrue(logged("back from the seller una failed"), server.logs().toString());
        assertEquals(1000, server.economy().getBalance(kim));
    }

    /**
     * True when any server log line contains the text.
     */
    private boolean logged(String text) {
        return server.logs().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void purchaseInFlightOrOnCooldownIsTurnedAway() throws Exception {
        Path config = folder.resolve("plugins/AuctionHouse/config.yml");
        // The purchase cooldown is raised from 500 ms to 10000 ms so it still holds when eve tries
        // listing 2.
        Files.writeString(config, Files.readString(config)
                .replace("purchase-cooldown-ms: 500", "purchase-cooldown-ms: 10000"));
        server.dispatch(server.console(), "ah reload");
        sell("sam", Material.DIAMOND, 5, "100");
        sell("sam", Material.EMERALD, 3, "200");
        Player bob = buyer("bob");
        Player eve = buyer("eve");
        openConfirm(bob, 1);
        openConfirm(eve, 1);

        // Both confirms are sent before settling, so eve's arrives while bob's purchase of listing
        // 1 is still in flight and she is told someone is already buying.
        confirm(bob);
        confirm(eve);
        assertTrue(lastMessage(eve).contains("already buying"), lastMessage(eve));
        server.settle();
        assertEquals("SOLD", sql("SELECT status FROM listings WHERE id = 1"));
        // bob paid the listing's price of 100 from his 1000.
        assertEquals(900, server.economy().getBalance(bob));

        // eve's refused attempt started her cooldown, so buying listing 2 now does nothing at all.
        openConfirm(eve, 2);
        // The message count is taken first so the check can show that the confirm during the
        // cooldown sends eve nothing at all.
        int heard = server.messages(eve).size();
        confirm(eve);
        server.settle();
        assertEquals(heard, server.messages(eve).size());
        assertEquals("ACTIVE", sql("SELECT status FROM listings WHERE id = 2"));
        assertEquals(1000, server.economy().getBalance(eve));
    }
}
