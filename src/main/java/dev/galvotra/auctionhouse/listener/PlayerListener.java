package dev.galvotra.auctionhouse.listener;

import dev.galvotra.auctionhouse.MarketContext;
import dev.galvotra.auctionhouse.gui.GuiManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Delivers pending claims when a player joins and drops transient per-player
 * state when a player leaves.
 */
public final class PlayerListener implements Listener {

    private final MarketContext context;
    private final GuiManager gui;

    public PlayerListener(MarketContext context, GuiManager gui) {
        this.context = context;
        this.gui = gui;
    }

    /** Delivers everything waiting in the claim registry to the joining player. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        // Runs after all other join handlers, with the player already online, so claims can be
        // handed over directly.
        context.claims().deliverAll(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Per-player GUI and purchase state is dropped by UUID, so nothing from this session
        // carries over to the player's next join.
        gui.forget(event.getPlayer().getUniqueId());
        context.purchases().forgetPlayer(event.getPlayer().getUniqueId());
    }
}
