/*
 * Checks how CategoryResolver maps a Material to a category id. Each category can match by exact
 * material name, by a pattern with * wildcards, or by a named rule; the first category in list
 * order that matches wins, and unmatched materials or null get FALLBACK. The second test shows
 * that setCategories discards results resolved under the previous list.
 */
package dev.galvotra.auctionhouse.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galvotra.auctionhouse.model.Category;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class CategoryResolverTest {

    /**
     * Passes the id twice and a fixed "paper" for the remaining text argument; only the ids and
     * the three matching lists matter to these tests.
     */
    private static Category category(String id, List<String> materials, List<String> patterns, List<String> rules) {
        return new Category(id, id, "paper", materials, patterns, rules);
    }

    @Test
    void materialsPatternsAndRulesResolveInListOrder() {
        CategoryResolver resolver = new CategoryResolver();
        // Order matters here: weapons precedes tools and fuel, so a material matching several
        // categories resolves to the earliest one.
        resolver.setCategories(List.of(
                category("weapons", List.of("bow"), List.of("*_sword"), List.of()),
                category("tools", List.of(), List.of("diamond_*", "*_axe"), List.of()),
                category("logs", List.of(), List.of("*_log", "oak*"), List.of()),
                category("food", List.of(), List.of(), List.of("no_such_rule", "is_edible")),
                category("fuel", List.of(), List.of(), List.of("is_fuel")),
                category("records", List.of(), List.of(), List.of("is_record")),
                category("blocks", List.of(), List.of(), List.of("is_block"))));

        // Earlier categories win: bow is also fuel, diamond_sword also matches diamond_*.
        assertEquals("weapons", resolver.resolve(Material.BOW));
        assertEquals("weapons", resolver.resolve(Material.DIAMOND_SWORD));
        // DIAMOND_PICKAXE misses bow and *_sword, then matches diamond_* in tools.
        assertEquals("tools", resolver.resolve(Material.DIAMOND_PICKAXE));
        // "*_axe" needs the underscore, so iron_pickaxe falls through to the fallback.
        assertEquals(CategoryResolver.FALLBACK, resolver.resolve(Material.IRON_PICKAXE));
        // A leading star backtracks until "_log" lines up; a trailing star takes the rest.
        assertEquals("logs", resolver.resolve(Material.OAK_LOG));
        // OAK_PLANKS does not end in _log but matches oak*, whose trailing star takes "_planks".
        assertEquals("logs", resolver.resolve(Material.OAK_PLANKS));
        // BREAD matches through is_edible even though the unknown rule name no_such_rule comes
        // first, so an unknown rule does not stop the category from matching.
        assertEquals("food", resolver.resolve(Material.BREAD));
        assertEquals("fuel", resolver.resolve(Material.COAL));
        assertEquals("records", resolver.resolve(Material.MUSIC_DISC_CAT));
        // STONE is not edible, fuel or a record, so it reaches the last category's is_block rule.
        assertEquals("blocks", resolver.resolve(Material.STONE));
        // PAPER matches no name, pattern or rule in any category.
        assertEquals(CategoryResolver.FALLBACK, resolver.resolve(Material.PAPER));
        // A null material also yields FALLBACK rather than an exception.
        assertEquals(CategoryResolver.FALLBACK, resolver.resolve(null));
    }

    @Test
    void newCategoriesReplaceCachedResults() {
        CategoryResolver resolver = new CategoryResolver();
        resolver.setCategories(List.of(category("valuables", List.of("diamond"), List.of(), List.of())));
        assertEquals("valuables", resolver.resolve(Material.DIAMOND));
        assertEquals(CategoryResolver.FALLBACK, resolver.resolve(Material.EMERALD));

        // Had the earlier results been kept, DIAMOND would still read "valuables" and EMERALD the
        // fallback; the rule "any" makes misc catch DIAMOND, while EMERALD resolves to gems first.
        resolver.setCategories(List.of(category("gems", List.of("emerald"), List.of(), List.of()),
                category("misc", List.of(), List.of(), List.of("any"))));
        assertEquals("misc", resolver.resolve(Material.DIAMOND));
        assertEquals("gems", resolver.resolve(Material.EMERALD));
    }
}
