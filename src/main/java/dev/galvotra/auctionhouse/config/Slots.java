/*
 * Turns a comma-separated slot spec into an ordered, duplicate-free, immutable list, keeping only
 * slots inside the given inventory size. Malformed tokens are skipped silently.
 */
package dev.galvotra.auctionhouse.config;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Parses slot ranges such as {@code 0-44} or {@code 0,1,2,9-17,53} into a concrete slot list.
 */
public final class Slots {

    private Slots() {
    }

    /**
     * @param raw         the spec
     * @param inventorySize total slots available; anything outside is ignored
     */
    public static List<Integer> parse(String raw, int inventorySize) {
        LinkedHashSet<Integer> slots = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        for (String part : raw.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            int dash = token.indexOf('-');
            // Requiring `dash > 0` sends a leading minus, such as "-5", to the single-slot branch,
            // where the range check drops it.
            if (dash > 0) {
                Integer from = parseInt(token.substring(0, dash));
                Integer to = parseInt(token.substring(dash + 1));
                // "5-" or "a-9" is skipped because one side fails to parse.
                if (from == null || to == null) {
                    continue;
                }
                // Reversed ranges are accepted, so "17-9" yields 9 through 17.
                int start = Math.min(from, to);
                int end = Math.max(from, to);
                for (int slot = start; slot <= end; slot++) {
                    if (slot >= 0 && slot < inventorySize) {
                        slots.add(slot);
                    }
                }
            } else {
                Integer slot = parseInt(token);
                if (slot != null && slot >= 0 && slot < inventorySize) {
                    slots.add(slot);
                }
            }
        }
        // The set keeps first-seen order and drops repeats. Example: "0,1,2,9-17,53" with size 54
        // gives 13 slots; with size 27, slot 53 is dropped, leaving 12.
        return List.copyOf(slots);
    }

    private static Integer parseInt(String token) {
        try {
            return Integer.parseInt(token.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
