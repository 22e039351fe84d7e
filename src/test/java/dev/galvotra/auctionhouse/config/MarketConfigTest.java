/*
 * Builds MarketConfig from inline YAML through a logger that records each warning, then checks
 * both the loaded values and the exact warnings. Bad values are clamped, swapped, skipped or
 * replaced by defaults. Two more tests check Slots.parse on its own, and check that Messages
 * merges a partial messages.yml on disk with the bundled defaults.
 */
package dev.galvotra.auctionhouse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.StandInTestBase;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MarketConfigTest extends StandInTestBase {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<String> warnings = new ArrayList<>();

    private MarketConfig load(String yaml) {
        Logger logger = recordingLogger(warnings);
        MarketConfig config = new MarketConfig(logger);
        config.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
        return config;
    }

    private void assertWarned(String path) {
        // Matches on a substring of the logged text, and the failure message shows every warning
        // that was recorded.
        assertTrue(warnings.stream().anyMatch(line -> line.contains(path)), path + " in " + warnings);
    }

    @Test
    void loadClampsSwapsAndFallsBack() {
        // Pool size 40 is clamped to 16. The minimum and maximum prices are swapped, and the
        // warning names the maximum. "soon" cannot be read, so expiration falls back to 7 days. A
        // purge delay of "0" is kept as 0 with no warning, while a check interval of "0" becomes 5
        // minutes with one. The bad currency pattern falls back to grouped two-decimal output, and
        // a blank tax account makes the destination REMOVE.
        MarketConfig config = load("""
                database: {pool-size: 40}
                market: {expiration: soon, purge-finished-after: "0", minimum-price: 10, maximum-price: 5}
                expiration: {check-interval: "0"}
                economy: {currency-format: "#.#.#"}
                tax: {destination: server_account, account: " "}
                """);
        assertEquals(16, config.poolSize());
        assertEquals(5D, config.minimumPrice());
        assertEquals(10D, config.maximumPrice());
        assertEquals(7L * 86_400_000L, config.expirationMillis());
        assertEquals(0L, config.purgeFinishedAfterMillis());
        assertEquals(5 * 60_000L, config.expiryCheckIntervalMillis());
        assertEquals("1,234.50", config.currencyFormat().format(1234.5));
        assertEquals(MarketConfig.TaxDestination.REMOVE, config.taxDestination());
        for (String path : List.of("pool-size", "maximum-price", "market.expiration", "check-interval",
                "currency-format", "tax.destination")) {
            assertWarned(path);
        }
        // The exact count shows that the swapped minimum and the zero purge delay add no warnings
        // of their own.
        assertEquals(6, warnings.size(), warnings.toString());
    }

    @Test
    void loadSkipsBadButtonsSoundsAndCategories() {
        // Three rows give slots 0 to 26. Item slots "30-40" therefore all fall outside and leave
        // an empty list, the close button at 27 is not placed, and the back button at 26 is.
        MarketConfig config = load("""
                gui:
                  small:
                    rows: 3
                    item-slots: "30-40"
                    buttons: {close: {slot: 27}, back: {slot: 26}}
                sounds:
                  old: {sound: ENTITY_EXPERIENCE_ORB_PICKUP}
                  Click: {sound: ui.button.click, pitch: 3}
                categories:
                  - {name: Nameless}
                  - {id: Tools, materials: [" Iron_Pickaxe "]}
                """);
        // The key is written "small" but looked up as "SMALL", and sounds are likewise found as
        // "click" and "CLICK", so these lookups ignore case.
        GuiConfig small = config.screen("SMALL");
        assertEquals(List.of(), small.itemSlots());
        assertFalse(small.button("close").isPlaced());
        assertTrue(small.button("back").isPlaced());
        assertNull(config.sound("old"));
        assertNotNull(config.sound("click"));
        // The configured pitch of 3 is capped at 2.0.
        assertEquals(2.0f, config.sound("CLICK").pitch());
        // The entry with no id is skipped with a warning. The other keeps its id and material
        // lowercased, and the material is also trimmed.
        assertEquals(1, config.categories().size());
        assertEquals("tools", config.categories().get(0).id());
        assertEquals(List.of("iron_pickaxe"), config.categories().get(0).materials());
        for (String path : List.of("item-slots", "buttons.close.slot", "sounds.old", "category")) {
            assertWarned(path);
        }
        assertEquals(4, warnings.size(), warnings.toString());
    }

    @Test
    void slotsParseRangesAndDropsWhatDoesNotFit() {
        // Each item adds its slots in order and later duplicates are dropped: 9-11 gives 9, 10,
        // 11, the second 10 is skipped, and 0 is added. A reversed range such as 17-15 expands
        // upward, and unreadable items such as x and 4-y are ignored.
        assertEquals(List.of(9, 10, 11, 0), Slots.parse("9-11, 10 ,0", 54));
        assertEquals(List.of(15, 16, 17, 4), Slots.parse("17-15,x,4-y,4", 18));
        // With 27 slots only 25 and 26 of 25-30 fit. -5 is not read as a range, and 27 is out of
        // bounds.
        assertEquals(List.of(25, 26), Slots.parse("25-30,-5,27", 27));
        assertEquals(List.of(), Slots.parse(" ", 54));
    }

    @Test
    void messagesFillKeysMissingOnDiskFromTheBundle() throws Exception {
        // The file on disk holds only the prefix and one sell message, so every other key has to
        // come from the bundled copy.
        Files.writeString(plugin.getDataFolder().toPath().resolve("messages.yml"),
                "prefix: '<red>P '\nsell:\n  no-item: Hold it\n");
        Messages messages = new Messages(plugin);
        messages.load();
        assertEquals("<red>P ", messages.raw("prefix"));
        assertEquals("Hold it", messages.raw("sell.no-item"));
        assertEquals("<red>You already have the most listings allowed (<limit>).",
                messages.raw("sell.limit-reached"));
        assertEquals(6, messages.rawList("command.usage").size());
        // "sell" is only a section on disk, so has reports false for it.
        assertFalse(messages.has("sell"));
    }
}
