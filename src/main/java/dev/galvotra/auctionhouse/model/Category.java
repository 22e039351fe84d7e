package dev.galvotra.auctionhouse.model;

import java.util.List;

/**
 * A grouping of materials in the market.
 *
 * @param id          category id
 * @param displayName name shown for the category
 * @param icon        material name used as the category icon
 * @param materials   exact material names included in this category
 * @param patterns    patterns of material names included in this category
 * @param rules       further rules for this category
 */
public record Category(
        String id,
        String displayName,
        String icon,
        List<String> materials,
        List<String> patterns,
        List<String> rules
) {

    /** The reserved id of the catch-all category. */
    public static final String ALL = "all";
}
