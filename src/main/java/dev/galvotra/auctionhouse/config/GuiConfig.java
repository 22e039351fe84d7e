package dev.galvotra.auctionhouse.config;

import java.util.List;
import java.util.Map;

/**
 * The layout of a single screen: its title, row count, the slots used for items, its buttons and
 * the filler for empty slots.
 */
public record GuiConfig(
        String title,
        int rows,
        List<Integer> itemSlots,
        Map<String, ButtonConfig> buttons,
        ButtonConfig filler
) {
    /**
     * Each row holds 9 slots, so 6 rows give 54.
     */
    public int size() {
        return rows * 9;
    }

    /**
     * An unknown id gives the disabled button, never null.
     */
    public ButtonConfig button(String id) {
        return buttons.getOrDefault(id, ButtonConfig.DISABLED);
    }

    /**
     * One item per configured item slot.
     */
    public int pageSize() {
        return itemSlots.size();
    }
}
