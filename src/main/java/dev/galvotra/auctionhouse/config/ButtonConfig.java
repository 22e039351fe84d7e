package dev.galvotra.auctionhouse.config;

import java.util.List;

/**
 * One clickable button. A button is only placed when it is enabled and has a slot; a button
 * whose configured slot falls outside the inventory is loaded as disabled.
 */
public record ButtonConfig(boolean enabled, int slot, String material, String name, List<String> lore) {

    /** A disabled button that is never placed. */
    public static final ButtonConfig DISABLED = new ButtonConfig(false, -1, "barrier", "", List.of());

    /**
     * A slot of -1 marks no slot, so DISABLED and the filler report false here even when enabled.
     */
    public boolean isPlaced() {
        return enabled && slot >= 0;
    }
}
