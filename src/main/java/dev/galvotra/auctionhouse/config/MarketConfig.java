/*
 * Reads `config.yml` section by section into mutable fields, which the accessors below expose.
 * Numbers are clamped, durations are validated and prices are ordered, and every correction is
 * logged as a warning instead of failing the load. The sounds, screens, buttons and categories are
 * built into immutable maps and lists. Until `load` is called, every field holds the default
 * written at its declaration. Each later `load` reassigns every setting field.
 */
package dev.galvotra.auctionhouse.config;

import dev.galvotra.auctionhouse.model.Category;
import dev.galvotra.auctionhouse.model.SortOrder;
import dev.galvotra.auctionhouse.util.Durations;
import dev.galvotra.auctionhouse.util.Prices;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Everything the admin can tune in {@code config.yml}, read and validated on load. Out-of-range
 * or malformed values are logged as warnings and replaced by a clamped or default value.
 */
public final class MarketConfig {

    public enum TaxDestination {
        REMOVE, SERVER_ACCOUNT;

        /**
         * Trims and upper-cases the input before matching, so " server_account " gives
         * `SERVER_ACCOUNT`. Null or unrecognised text such as "bank" falls back to `REMOVE`, and
         * unlike the other settings no warning is logged.
         */
        static TaxDestination parse(String raw) {
            if (raw == null) {
                return REMOVE;
            }
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return REMOVE;
            }
        }
    }

    /**
     * Receives every load-time warning, each prefixed with "config.yml: " by `warn`.
     */
    private final Logger logger;

    // Storage.
    private String databaseFile = "market.db";
    private int poolSize = 6;
    private long busyTimeoutMillis = 5_000L;

    // Limits.
    private int maxListingsPerPlayer = 20;
    /**
     * 7 × 86,400,000 = 604,800,000 ms, the same fallback that `load` passes to `duration` for a
     * bad expiration value.
     */
    private long expirationMillis = 7L * 86_400_000L;
    private double minimumPrice = 1.0D;
    private double maximumPrice = 1_000_000_000D;
    private boolean allowBuyingOwnListings = false;
    /**
     * 30 days, or 2,592,000,000 ms.
     */
    private long purgeFinishedAfterMillis = 30L * 86_400_000L;
    private int maxClaimsPerPlayer = 500;
    private long purchaseCooldownMillis = 500L;
    /**
     * 65,536 bytes; `load` keeps this setting between 1,024 and 4,194,304.
     */
    private int maxItemDataBytes = 64 * 1024;
    /**
     * 300,000 ms, or five minutes.
     */
    private long expiryCheckIntervalMillis = 5 * 60_000L;
    private int expiryBatchSize = 200;

    // Economy presentation.
    private boolean useVaultFormat = false;
    private String currencySymbol = "$";
    private DecimalFormat currencyFormat = Prices.formatter("#,##0.00");

    // Tax.
    private boolean taxEnabled = false;
    private double taxPercentage = 0D;
    private TaxDestination taxDestination = TaxDestination.REMOVE;
    /**
     * Only meaningful with `SERVER_ACCOUNT`; `load` turns that destination into `REMOVE` when this
     * name is blank.
     */
    private String taxAccountName = "";

    // Features.
    private boolean searchEnabled = true;
    private boolean categoriesEnabled = true;
    private boolean sortEnabled = true;
    private boolean myListingsEnabled = true;
    private boolean historyEnabled = true;
    private SortOrder defaultSort = SortOrder.NEWEST;

    /**
     * Empty until `load` runs, so `sound` returns null and `screen` returns its built-in layout
     * before then.
     */
    private Map<String, SoundConfig> sounds = Map.of();
    private Map<String, GuiConfig> screens = Map.of();
    private List<Category> categories = List.of();

    /**
     * The logger is the only thing fixed at construction; all settings come from `load`.
     */
    public MarketConfig(Logger logger) {
        this.logger = logger;
    }

    /** Reload every section from {@code config}. */
    public void load(FileConfiguration config) {
        // `section` never returns null, so every getter below falls back to its inline default
        // when a whole section is absent.
        ConfigurationSection database = section(config, "database");
        databaseFile = database.getString("file", "market.db");
        poolSize = clamp(database.getInt("pool-size", 6), 1, 16, "database.pool-size");
        busyTimeoutMillis = clamp(database.getLong("busy-timeout-ms", 5_000L),
                1_000L, 60_000L, "database.busy-timeout-ms");

        ConfigurationSection market = section(config, "market");
        maxListingsPerPlayer = clamp(market.getInt("max-listings-per-player", 20), 1, 1000,
                "market.max-listings-per-player");
        // `allowNever` is true here, so a duration that parses to zero is kept rather than
        // replaced by the 7-day fallback.
        expirationMillis = duration(market.getString("expiration", "7d"), "market.expiration",
                7L * 86_400_000L, true);
        // A negative minimum is raised to 0 before the maximum is checked against it.
        minimumPrice = Math.max(0D, market.getDouble("minimum-price", 1.0D));
        maximumPrice = market.getDouble("maximum-price", 1_000_000_000D);
        // Capped before the swap below, so the swap compares against the already-capped maximum.
        if (maximumPrice > Prices.MAX_SUPPORTED) {
            warn("market.maximum-price is above the supported limit; clamping to 1.0E15");
            maximumPrice = Prices.MAX_SUPPORTED;
        }
        // Example: minimum-price 500 and maximum-price 100 become minimum 100 and maximum 500.
        if (maximumPrice < minimumPrice) {
            warn("market.maximum-price is below market.minimum-price; swapping them");
            double swap = maximumPrice;
            maximumPrice = minimumPrice;
            minimumPrice = swap;
        }
        allowBuyingOwnListings = market.getBoolean("allow-buying-own-listings", false);
        purgeFinishedAfterMillis = duration(market.getString("purge-finished-after", "30d"),
                "market.purge-finished-after", 30L * 86_400_000L, true);
        // The YAML key is `max-pending-returns`, but it fills `maxClaimsPerPlayer`.
        maxClaimsPerPlayer = clamp(market.getInt("max-pending-returns", 500), 10, 10_000,
                "market.max-pending-returns");
        purchaseCooldownMillis = clamp(market.getLong("purchase-cooldown-ms", 500L), 0L, 10_000L,
                "market.purchase-cooldown-ms");
        maxItemDataBytes = clamp(market.getInt("max-item-data-bytes", 64 * 1024), 1024, 4 * 1024 * 1024,
                "market.max-item-data-bytes");

        ConfigurationSection expiry = section(config, "expiration");
        // `allowNever` is false here, so a zero interval is rejected and replaced by 300,000 ms.
        expiryCheckIntervalMillis = duration(expiry.getString("check-interval", "5m"),
                "expiration.check-interval", 5 * 60_000L, false);
        expiryBatchSize = clamp(expiry.getInt("batch-size", 200), 10, 5000, "expiration.batch-size");

        ConfigurationSection economy = section(config, "economy");
        useVaultFormat = economy.getBoolean("use-vault-format", false);
        currencySymbol = economy.getString("currency-symbol", "$");
        String pattern = economy.getString("currency-format", "#,##0.00");
        // `Prices.formatter` signals a bad pattern with `IllegalArgumentException`; the known-good
        // default pattern is used instead.
        try {
            currencyFormat = Prices.formatter(pattern);
        } catch (IllegalArgumentException ex) {
            warn("economy.currency-format is not a valid number pattern; using #,##0.00");
            currencyFormat = Prices.formatter("#,##0.00");
        }

        ConfigurationSection tax = section(config, "tax");
        taxEnabled = tax.getBoolean("enabled", false);
        taxPercentage = tax.getDouble("percentage", 0D);
        // Example: 150 becomes 100, and -5 becomes 0.
        if (taxPercentage < 0 || taxPercentage > 100) {
            warn("tax.percentage must be between 0 and 100; clamping");
            taxPercentage = Math.min(100D, Math.max(0D, taxPercentage));
        }
        taxDestination = TaxDestination.parse(tax.getString("destination", "REMOVE"));
        taxAccountName = tax.getString("account", "");
        // Checked after parsing, so a missing or blank account always downgrades the destination
        // to `REMOVE`.
        if (taxDestination == TaxDestination.SERVER_ACCOUNT && taxAccountName.isBlank()) {
            warn("tax.destination is SERVER_ACCOUNT but tax.account is empty; tax will be removed instead");
            taxDestination = TaxDestination.REMOVE;
        }

        ConfigurationSection features = section(config, "features");
        searchEnabled = features.getBoolean("search", true);
        categoriesEnabled = features.getBoolean("categories", true);
        sortEnabled = features.getBoolean("sort", true);
        myListingsEnabled = features.getBoolean("my-listings", true);
        historyEnabled = features.getBoolean("history", true);
        // An unrecognised default-sort value yields `NEWEST` through the fallback argument.
        defaultSort = SortOrder.fromString(features.getString("default-sort", "NEWEST"), SortOrder.NEWEST);

        sounds = loadSounds(section(config, "sounds"));
        screens = loadScreens(section(config, "gui"));
        // Categories are a top-level YAML list of maps, not a section, so they are read as a raw
        // list.
        categories = loadCategories(config.getList("categories"));
    }

    /**
     * Entries that are not sections, have a blank sound, or are disabled are skipped silently.
     * Only keys rejected by `SoundConfig.of` are warned about. Keys are stored lower-cased to
     * match the lookup in `sound`, and if two keys differ only in case, the one read later wins.
     */
    private Map<String, SoundConfig> loadSounds(ConfigurationSection section) {
        Map<String, SoundConfig> parsed = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            String sound = entry.getString("sound", "");
            if (sound.isBlank() || !entry.getBoolean("enabled", true)) {
                continue;
            }
            SoundConfig config = SoundConfig.of(
                    sound,
                    (float) entry.getDouble("volume", 1.0D),
                    (float) entry.getDouble("pitch", 1.0D));
            if (config == null) {
                // The hint appears only for values with an underscore and no dot, such as
                // `ENTITY_EXPERIENCE_ORB_PICKUP`.
                String hint = SoundConfig.looksLikeEnumName(sound)
                        ? " (use the registry name, e.g. entity.experience_orb.pickup, not the old "
                                + "ENTITY_EXPERIENCE_ORB_PICKUP spelling)"
                        : "";
                warn("sounds." + key + ".sound is not a valid sound key: " + sound + hint);
                continue;
            }
            parsed.put(key.toLowerCase(Locale.ROOT), config);
        }
        return Map.copyOf(parsed);
    }

    /**
     * Non-section entries under `gui` are ignored. Screen ids are lower-cased here and again in
     * `screen`, so the lookup ignores case.
     */
    private Map<String, GuiConfig> loadScreens(ConfigurationSection section) {
        Map<String, GuiConfig> parsed = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection screen = section.getConfigurationSection(key);
            if (screen == null) {
                continue;
            }
            parsed.put(key.toLowerCase(Locale.ROOT), readScreen(key, screen));
        }
        return Map.copyOf(parsed);
    }

    /**
     * Rows are clamped to 1–6 before the size is computed, so slot parsing and button checks use
     * the clamped size. Example: rows 3 gives size 27, so an item-slots value of "0-44" keeps only
     * slots 0 to 26.
     */
    private GuiConfig readScreen(String id, ConfigurationSection screen) {
        String title = screen.getString("title", "<dark_gray>Market");
        int rows = clamp(screen.getInt("rows", 6), 1, 6, "gui." + id + ".rows");
        int size = rows * 9;

        String rawSlots = screen.getString("item-slots", "");
        List<Integer> itemSlots = Slots.parse(rawSlots, size);
        // A blank spec silently gives an empty page; only a non-blank spec with no usable slot is
        // warned about.
        if (itemSlots.isEmpty() && !rawSlots.isBlank()) {
            warn("gui." + id + ".item-slots (" + rawSlots + ") contains no slot inside this inventory");
        }

        Map<String, ButtonConfig> buttons = new LinkedHashMap<>();
        ConfigurationSection buttonSection = screen.getConfigurationSection("buttons");
        if (buttonSection != null) {
            for (String buttonId : buttonSection.getKeys(false)) {
                ConfigurationSection button = buttonSection.getConfigurationSection(buttonId);
                if (button == null) {
                    continue;
                }
                // Button ids are stored lower-cased, so `GuiConfig.button` finds them only when
                // given lower-case ids.
                buttons.put(buttonId.toLowerCase(Locale.ROOT), readButton(id, buttonId, button, size));
            }
        }

        ButtonConfig filler = ButtonConfig.DISABLED;
        ConfigurationSection fillerSection = screen.getConfigurationSection("filler");
        if (fillerSection != null && fillerSection.getBoolean("enabled", false)) {
            // The filler uses slot -1, so `isPlaced` is false for it even when it is enabled. It
            // is told apart by its enabled flag, not by a slot.
            filler = new ButtonConfig(true, -1,
                    fillerSection.getString("material", "gray_stained_glass_pane"),
                    fillerSection.getString("name", " "),
                    List.of());
        }

        return new GuiConfig(title, rows, itemSlots, Map.copyOf(buttons), filler);
    }

    /**
     * A slot at or past the inventory size disables the button with a warning; for example, slot
     * 30 on a 3-row screen (size 27). A negative slot, including the default -1, is kept without a
     * warning and makes `isPlaced` false.
     */
    private ButtonConfig readButton(String screenId, String buttonId, ConfigurationSection button, int size) {
        boolean enabled = button.getBoolean("enabled", true);
        int slot = button.getInt("slot", -1);
        if (enabled && slot >= size) {
            warn("gui." + screenId + ".buttons." + buttonId + ".slot " + slot
                    + " is outside the inventory; hiding the button");
            enabled = false;
        }
        return new ButtonConfig(enabled, slot,
                button.getString("material", "stone"),
                button.getString("name", ""),
                button.getStringList("lore"));
    }

    /**
     * Elements that are not maps are dropped silently, and a missing or blank id is warned about.
     * The name falls back to the id in its original case, the icon falls back to "paper", and
     * materials, patterns and rules are lower-cased.
     */
    private List<Category> loadCategories(List<?> raw) {
        List<Category> parsed = new ArrayList<>();
        if (raw == null) {
            return List.of();
        }
        for (Object element : raw) {
            if (!(element instanceof Map<?, ?> map)) {
                continue;
            }
            String id = string(map.get("id"));
            if (id == null || id.isBlank()) {
                warn("A category is missing its id and was skipped");
                continue;
            }
            parsed.add(new Category(
                    id.toLowerCase(Locale.ROOT),
                    stringOr(map.get("name"), id),
                    stringOr(map.get("icon"), "paper"),
                    lowerList(map.get("materials")),
                    lowerList(map.get("patterns")),
                    lowerList(map.get("rules"))));
        }
        return List.copyOf(parsed);
    }

    private static String string(Object value) {
        // Converts any scalar, so a numeric id 5 in YAML becomes "5".
        return value == null ? null : String.valueOf(value);
    }

    private static String stringOr(Object value, String fallback) {
        String parsed = string(value);
        return parsed == null || parsed.isBlank() ? fallback : parsed;
    }

    /**
     * A non-list value gives an empty list; null elements are dropped and the rest are trimmed and
     * lower-cased.
     */
    private static List<String> lowerList(Object value) {
        if (!(value instanceof List<?> list)) {
            return List.of();
        }
        List<String> result = new ArrayList<>(list.size());
        for (Object element : list) {
            if (element != null) {
                result.add(String.valueOf(element).trim().toLowerCase(Locale.ROOT));
            }
        }
        return List.copyOf(result);
    }

    private ConfigurationSection section(FileConfiguration config, String path) {
        ConfigurationSection found = config.getConfigurationSection(path);
        // `createSection` adds the empty section to the in-memory configuration, so later reads of
        // the same path find it.
        return found != null ? found : config.createSection(path);
    }

    /**
     * Example: pool-size 20 with range 1–16 logs a warning and returns 16; in-range values return
     * unchanged with no warning.
     */
    private int clamp(int value, int min, int max, String path) {
        if (value < min || value > max) {
            warn(path + " must be between " + min + " and " + max + "; clamping " + value);
            return Math.min(max, Math.max(min, value));
        }
        return value;
    }

    private long clamp(long value, long min, long max, String path) {
        if (value < min || value > max) {
            warn(path + " must be between " + min + " and " + max + "; clamping " + value);
            return Math.min(max, Math.max(min, value));
        }
        return value;
    }

    /**
     * A negative result from `Durations.parseMillis` is treated as unparseable. Zero is accepted
     * only when `allowNever` is true; otherwise both cases return the fallback with a warning.
     */
    private long duration(String raw, String path, long fallback, boolean allowNever) {
        long parsed = Durations.parseMillis(raw);
        if (parsed < 0 || (parsed == 0 && !allowNever)) {
            warn(path + " is not a valid duration (" + raw + "); using the default");
            return fallback;
        }
        return parsed;
    }

    private void warn(String message) {
        logger.warning("config.yml: " + message);
    }

    // ---- accessors ------------------------------------------------------------------

    public String databaseFile() {
        return databaseFile;
    }

    public int poolSize() {
        return poolSize;
    }

    public long busyTimeoutMillis() {
        return busyTimeoutMillis;
    }

    public int maxListingsPerPlayer() {
        return maxListingsPerPlayer;
    }

    public long expirationMillis() {
        return expirationMillis;
    }

    public double minimumPrice() {
        return minimumPrice;
    }

    public double maximumPrice() {
        return maximumPrice;
    }

    public boolean allowBuyingOwnListings() {
        return allowBuyingOwnListings;
    }

    public long purgeFinishedAfterMillis() {
        return purgeFinishedAfterMillis;
    }

    public int maxClaimsPerPlayer() {
        return maxClaimsPerPlayer;
    }

    public long purchaseCooldownMillis() {
        return purchaseCooldownMillis;
    }

    public int maxItemDataBytes() {
        return maxItemDataBytes;
    }

    public long expiryCheckIntervalMillis() {
        return expiryCheckIntervalMillis;
    }

    public int expiryBatchSize() {
        return expiryBatchSize;
    }

    public boolean useVaultFormat() {
        return useVaultFormat;
    }

    public String currencySymbol() {
        return currencySymbol;
    }

    public DecimalFormat currencyFormat() {
        return currencyFormat;
    }

    public boolean taxEnabled() {
        return taxEnabled;
    }

    public double taxPercentage() {
        return taxPercentage;
    }

    public TaxDestination taxDestination() {
        return taxDestination;
    }

    public String taxAccountName() {
        return taxAccountName;
    }

    public boolean searchEnabled() {
        return searchEnabled;
    }

    public boolean categoriesEnabled() {
        return categoriesEnabled;
    }

    public boolean sortEnabled() {
        return sortEnabled;
    }

    public boolean myListingsEnabled() {
        return myListingsEnabled;
    }

    public boolean historyEnabled() {
        return historyEnabled;
    }

    public SortOrder defaultSort() {
        return defaultSort;
    }

    public SoundConfig sound(String id) {
        // Returns null for ids that were never configured, or that `loadSounds` skipped as
        // disabled, blank or invalid.
        return sounds.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Category> categories() {
        return categories;
    }

    public GuiConfig screen(String id) {
        // A new default layout is built on every miss: 45 item slots from 0 to 44 in a 54-slot
        // inventory, with no buttons and no filler.
        GuiConfig found = screens.get(id.toLowerCase(Locale.ROOT));
        if (found != null) {
            return found;
        }
        // A screen missing from config falls back to a default six-row layout.
        return new GuiConfig("<dark_gray>Market", 6, Slots.parse("0-44", 54), Map.of(),
                ButtonConfig.DISABLED);
    }
}
