package dev.galvotra.auctionhouse;

import dev.galvotra.auctionhouse.command.AuctionHouseCommand;
import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.database.ClaimRepository;
import dev.galvotra.auctionhouse.database.DatabaseManager;
import dev.galvotra.auctionhouse.database.ListingRepository;
import dev.galvotra.auctionhouse.database.PlayerRepository;
import dev.galvotra.auctionhouse.database.TransactionRepository;
import dev.galvotra.auctionhouse.economy.VaultEconomyService;
import dev.galvotra.auctionhouse.gui.GuiManager;
import dev.galvotra.auctionhouse.listener.ChatSearchListener;
import dev.galvotra.auctionhouse.listener.EconomyRegistrationListener;
import dev.galvotra.auctionhouse.listener.GuiListener;
import dev.galvotra.auctionhouse.listener.PlayerListener;
import dev.galvotra.auctionhouse.market.CategoryResolver;
import dev.galvotra.auctionhouse.market.ClaimService;
import dev.galvotra.auctionhouse.market.ListingService;
import dev.galvotra.auctionhouse.market.MarketService;
import dev.galvotra.auctionhouse.market.PurchaseService;
import dev.galvotra.auctionhouse.placeholder.AuctionHouseExpansion;
import dev.galvotra.auctionhouse.platform.PlatformScheduler;
import dev.galvotra.auctionhouse.platform.ServerPlatform;
import dev.galvotra.auctionhouse.serialization.ItemCodec;
import dev.galvotra.auctionhouse.util.CurrencyFormatter;

import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The start: builds the market's parts, connects them to the server, and takes them down again.
 */
public final class AuctionHousePlugin extends JavaPlugin {

    private MarketConfig config;
    private Messages messages;
    private PlatformScheduler scheduler;
    private DatabaseManager database;
    private CategoryResolver categories;
    private VaultEconomyService economy;
    private ListingService listings;
    private GuiManager gui;
    private AuctionHouseExpansion expansion;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = new MarketConfig(getLogger());
        config.load(getConfig());
        messages = new Messages(this);
        messages.load();

        ServerPlatform platform = ServerPlatform.detect();
        scheduler = new PlatformScheduler(this, platform);
        ItemCodec codec = new ItemCodec(platform);

        database = new DatabaseManager(getDataFolder(), config, getLogger());
        try {
            database.start();
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "Could not open the market database; disabling", ex);
            database = null;
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        ListingRepository listingRepository = new ListingRepository();
        TransactionRepository transactionRepository = new TransactionRepository();
        ClaimRepository claimRepository = new ClaimRepository();
        PlayerRepository playerRepository = new PlayerRepository();

        categories = new CategoryResolver();
        categories.setCategories(config.categories());

        PluginManager plugins = getServer().getPluginManager();
        economy = new VaultEconomyService(getLogger(), config);
        economy.setup(true);
        plugins.registerEvents(new EconomyRegistrationListener(getLogger(), economy::isAvailable,
                () -> economy.setup(true)), this);
        CurrencyFormatter currency = new CurrencyFormatter(config, economy);

        ClaimService claims = new ClaimService(this, database, claimRepository, config, messages, codec, scheduler);
        listings = new ListingService(this, database, listingRepository, claimRepository, playerRepository,
                config, messages, categories, claims, currency, codec, scheduler);
        PurchaseService purchases = new PurchaseService(this, database, listingRepository, transactionRepository,
                claimRepository, playerRepository, economy, config, messages, claims, currency, scheduler);
        MarketService market = new MarketService(database, listingRepository, transactionRepository);

        MarketContext context = new MarketContext(this, config, messages, scheduler, categories, economy,
                currency, codec, market, listings, purchases, claims);
        gui = new GuiManager(context);
        plugins.registerEvents(new GuiListener(this, gui), this);
        plugins.registerEvents(new ChatSearchListener(context, gui), this);
        plugins.registerEvents(new PlayerListener(context, gui), this);
        getCommand("auctionhouse").setExecutor(new AuctionHouseCommand(this, context, gui));

        if (plugins.getPlugin("PlaceholderAPI") != null) {
            expansion = new AuctionHouseExpansion(context);
            expansion.register();
        }

        logCount(purchases.recoverStaleReservations(), "stale reservations put back on sale");
        logCount(purchases.reconcileInterruptedSales(), "interrupted sales repaired");
        logCount(listings.recategoriseActiveListings(), "active listings recategorised");
        logCount(listings.purgeOldListings(), "finished listings purged");
        startExpiryTask();
    }

    /** Every check interval, expires due listings (their items become claims) and purges old rows. */
    private void startExpiryTask() {
        scheduler.repeatAsync(() -> {
            logCount(listings.expireDueListings(), "listings expired");
            logCount(listings.purgeOldListings(), "finished listings purged");
        }, config.expiryCheckIntervalMillis());
    }

    private void logCount(CompletableFuture<Integer> work, String what) {
        work.whenComplete((count, error) -> {
            if (error != null) {
                getLogger().log(Level.SEVERE, "Market maintenance failed (" + what + ")", PlatformScheduler.unwrap(error));
            } else if (count != null && count > 0) {
                getLogger().info(count + " " + what);
            }
        });
    }

    /**
     * Re-reads config.yml and messages.yml, re-applies the categories to the active listings and
     * the economy's tax account, closes open menus, clears cached state and restarts the expiry
     * task with the new interval.
     */
    public void reloadMarket() {
        GuiListener.closeAllMenus(this);
        reloadConfig();
        config.load(getConfig());
        messages.load();
        categories.setCategories(config.categories());
        logCount(listings.recategoriseActiveListings(), "active listings recategorised");
        economy.setup(true);
        gui.clearAll();
        if (expansion != null) {
            expansion.clearCache();
        }
        scheduler.cancelAll();
        startExpiryTask();
    }

    @Override
    public void onDisable() {
        GuiListener.closeAllMenus(this);
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        if (database != null) {
            database.shutdown();
        }
    }
}
