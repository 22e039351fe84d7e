package dev.galvotra.auctionhouse.market;

import dev.galvotra.auctionhouse.model.Category;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

/**
 * Assigns items to the configured categories.
 *
 * <p>Resolution runs every time a player sells an item, so it walks an
 * immutable copy of the category list and a memoising map of
 * material &rarr; category id. The map is cleared whenever the categories are
 * replaced.
 *
 * <p>Categories are tried in list order, so earlier categories take precedence.
 */
public final class CategoryResolver {

    /**
     * Id given to any material that no configured category claims; it is also returned for a null
     * material.
     */
    public static final String FALLBACK = "miscellaneous";

    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private volatile List<Category> categories = List.of();

    public void setCategories(List<Category> loaded) {
        // Copied so later changes to the caller's list do not change resolution.
        categories = List.copyOf(loaded);
        // Cleared after the swap so ids cached from the previous category list are dropped.
        cache.clear();
    }

    public List<Category> categories() {
        return categories;
    }

    /** True when the given id refers to a configured category (or the virtual {@code all}). */
    public boolean isKnown(String categoryId) {
        if (categoryId == null) {
            return false;
        }
        // "all" is accepted even though no configured category carries that id.
        if (categoryId.equalsIgnoreCase(Category.ALL)) {
            return true;
        }
        return categories.stream().anyMatch(category -> category.id().equalsIgnoreCase(categoryId));
    }

    public String resolve(Material material) {
        if (material == null) {
            return FALLBACK;
        }
        // The memo key is the lower-cased material key, so each material is resolved against the
        // category list once until setCategories clears the map. FALLBACK results are cached too.
        return cache.computeIfAbsent(material.getKey().getKey().toLowerCase(Locale.ROOT),
                key -> compute(material, key));
    }

    private String compute(Material material, String key) {
        for (Category category : categories) {
            if (matches(category, material, key)) {
                return category.id();
            }
        }
        return FALLBACK;
    }

    private boolean matches(Category category, Material material, String key) {
        if (category.materials().contains(key)) {
            return true;
        }
        for (String pattern : category.patterns()) {
            if (wildcardMatches(pattern, key)) {
                return true;
            }
        }
        for (String rule : category.rules()) {
            if (ruleMatches(rule, material)) {
                return true;
            }
        }
        return false;
    }

    private boolean ruleMatches(String rule, Material material) {
        return switch (rule) {
            case "any" -> true;
            case "is_edible" -> material.isEdible();
            case "is_fuel" -> material.isFuel();
            case "is_block" -> material.isBlock();
            case "is_item" -> material.isItem();
            case "is_record" -> material.isRecord();
            // Unrecognised rule names never match.
            default -> false;
        };
    }

    /** Case-sensitive {@code *} wildcard matching (input is already lower case). */
    static boolean wildcardMatches(String pattern, String value) {
        // An empty pattern matches nothing, not even an empty value.
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }
        if (pattern.equals("*")) {
            return true;
        }
        int p = 0;
        int v = 0;
        int starP = -1;
        int starV = 0;
        // Greedy matching that backtracks to the most recent '*' only. For example, "*_log"
        // against "oak_log": the star first takes nothing, then grows one character per mismatch
        // until "_log" lines up at index 3.
        while (v < value.length()) {
            if (p < pattern.length() && pattern.charAt(p) == '*') {
                starP = p++;
                starV = v;
            } else if (p < pattern.length() && pattern.charAt(p) == value.charAt(v)) {
                p++;
                v++;
            } else if (starP >= 0) {
                p = starP + 1;
                v = ++starV;
            } else {
                return false;
            }
        }
        // Trailing stars may match an empty remainder, so "oak*" matches "oak".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
