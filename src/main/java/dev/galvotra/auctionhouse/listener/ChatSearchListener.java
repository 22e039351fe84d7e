package dev.galvotra.auctionhouse.listener;

import dev.galvotra.auctionhouse.MarketContext;
import dev.galvotra.auctionhouse.gui.GuiManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/** Intercepts the chat message a player sends while the GUI awaits a search
 * term, keeping it out of chat and using it to filter the results. */
public final class ChatSearchListener implements Listener {

    private final MarketContext context;
    private final GuiManager gui;

    public ChatSearchListener(MarketContext context, GuiManager gui) {
        this.context = context;
        this.gui = gui;
    }

    /**
     * LOWEST priority runs before other chat handlers, so the message is withheld before they see
     * it. Chat already cancelled at this stage leaves the prompt unconsumed.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Messages from players with no pending prompt pass through as ordinary chat.
        if (!gui.consumeSearchPrompt(event.getPlayer())) {
            return;
        }
        // Keep the chat clean and supply the term to the GUI on the player's scheduler.
        event.setCancelled(true);
        String term = event.getMessage();
        // The player is looked up again inside the task, and the captured term is final.
        context.scheduler().forPlayer(event.getPlayer(), () -> gui.applySearch(event.getPlayer(), term));
    }
}
