package dev.galvotra.auctionhouse.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galvotra.auctionhouse.StandInTestBase;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AuctionHouseExpansionTest extends StandInTestBase {

    private String active(Player player) {
        return server.placeholders(player, "%sxah_active_listings%");
    }

    @Test
    void countsRefreshInTheBackgroundAndSurviveAFailedRefresh() throws Exception {
        Player ann = sell("ann", Material.DIAMOND, 5, "100");
        sell("ann", Material.EMERALD, 3, "100");
        assertEquals("0", active(ann));
        server.settle();
        assertEquals("2", active(ann));

        // Past the snapshot's 15 s lifetime the next request refreshes it, and that refresh fails.
        server.runFor(15_100);
        sql("ALTER TABLE claims RENAME TO claims_away");
        assertEquals("2", active(ann));
        server.settle();
        sell("ann", Material.GOLD_INGOT, 2, "100");
        assertEquals("2", active(ann));
        server.settle();

        // Once the database works again the next request retries at once.
        sql("ALTER TABLE claims_away RENAME TO claims");
        assertEquals("2", active(ann));
        server.settle();
        assertEquals("3", active(ann));
    }
}
