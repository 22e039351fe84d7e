// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A chat line, fired off the main thread; cancelled lines are shown to nobody. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(player, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
