package dev.galvotra.auctionhouse;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.config.SoundConfig;
import dev.galvotra.auctionhouse.economy.EconomyService;
import dev.galvotra.auctionhouse.market.CategoryResolver;
import dev.galvotra.auctionhouse.market.ClaimService;
import dev.galvotra.auctionhouse.market.ListingService;
import dev.galvotra.auctionhouse.market.MarketService;
import dev.galvotra.auctionhouse.market.PurchaseService;
import dev.galvotra.auctionhouse.platform.PlatformScheduler;
import dev.galvotra.auctionhouse.serialization.ItemCodec;
import dev.galvotra.auctionhouse.util.CurrencyFormatter;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The running market's parts, handed to the menus, listeners and placeholder expansion. The
 * config and messages are reloaded in place, so one context lives as long as the plug-in.
 */
public record MarketContext(
        Plugin plugin,
        MarketConfig config,
        Messages messages,
        PlatformScheduler scheduler,
        CategoryResolver categories,
        EconomyService economy,
        CurrencyFormatter currency,
        ItemCodec codec,
        MarketService market,
        ListingService listings,
        PurchaseService purchases,
        ClaimService claims
) {

    /** Plays the configured sound {@code id} to {@code player}; an unconfigured id plays nothing. */
    public void playSound(Player player, String id) {
        SoundConfig sound = config.sound(id);
        if (sound != null) {
            sound.play(player);
        }
    }
}
