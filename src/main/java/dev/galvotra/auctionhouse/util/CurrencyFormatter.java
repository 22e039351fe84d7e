package dev.galvotra.auctionhouse.util;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.economy.EconomyService;

/** Formats prices per config: Vault formatting, or a custom number format + symbol. */
public final class CurrencyFormatter {

    private final MarketConfig config;
    private final EconomyService economy;

    public CurrencyFormatter(MarketConfig config, EconomyService economy) {
        this.config = config;
        this.economy = economy;
    }

    public String format(double amount) {
        // Vault formatting applies only when the config asks for it and an economy is present;
        // otherwise the configured symbol and pattern are used.
        if (config.useVaultFormat() && economy.isAvailable()) {
            return economy.format(amount);
        }
        // DecimalFormat is not thread-safe, so formatting synchronizes on the shared instance.
        synchronized (config.currencyFormat()) {
            // The amount is rounded half-up to 2 dp before formatting, so the pattern's own
            // rounding mode never decides.
            return config.currencySymbol() + config.currencyFormat().format(Prices.round(amount));
        }
    }
}
