/*
 * Covers Prices.parse and Prices.round, TaxCalculator.split and CurrencyFormatter. parse signals
 * every refused input by returning NaN rather than throwing, so callers must test the result with
 * Double.isNaN.
 */
package dev.galvotra.auctionhouse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.economy.VaultEconomyService;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PricesTest {

    @Test
    void parseReadsWhatPlayersTypeAndRefusesTheRest() {
        // Surrounding spaces are trimmed and the suffix is read case-insensitively, so " 1.5K "
        // gives 1.5 × 1000 = 1500.
        assertEquals(1500D, Prices.parse(" 1.5K "));
        assertEquals(2_000_000D, Prices.parse("2m"));
        // Commas and underscores are accepted as digit separators.
        assertEquals(1_500D, Prices.parse("1,500"));
        assertEquals(1_000.5D, Prices.parse("1_000.5"));
        // A decimal with a suffix may have more places than the result keeps: 1.2345 × 1000 =
        // 1234.5.
        assertEquals(1234.5D, Prices.parse("1.2345k"));
        // 1000000b is accepted at 1e15, while 1000000.01b, just above it, is among the refused
        // inputs.
        assertEquals(1e15, Prices.parse("1000000b"));
        // Refused: null, empty text, a bare suffix, words, "NaN", negatives and 1e400, which
        // overflows a double.
        for (String bad : Arrays.asList(null, "", "k", "abc", "NaN", "-5", "1e400", "1000000.01b")) {
            assertTrue(Double.isNaN(Prices.parse(bad)), bad);
        }
    }

    @Test
    void roundAndSplitAreHalfUpAndAddUp() {
        // Half-up on the decimal value gives 1.01 and 2.68, whereas plain double rounding would go
        // down, since both literals are stored just below the half.
        assertEquals(1.01D, Prices.round(1.005));
        assertEquals(2.68D, Prices.round(2.675));
        // Split holds price, seller share and tax: a 7.5% tax on 10.00 is 0.75, leaving 9.25 for
        // the seller, and the two add up to the price.
        assertEquals(new TaxCalculator.Split(10D, 9.25D, 0.75D), TaxCalculator.split(10.00, true, 7.5));
        // A rate of 150 is capped at the whole price, so the seller gets 0 and the tax is 10.
        assertEquals(new TaxCalculator.Split(10D, 0D, 10D), TaxCalculator.split(10, true, 150));
        // With tax switched off the seller keeps the whole price whatever the rate.
        assertEquals(new TaxCalculator.Split(10D, 10D, 0D), TaxCalculator.split(10, false, 7.5));
    }

    @Test
    void currencyUsesVaultOnlyWhenAskedAndAvailable(@TempDir Path folder) {
        StandInServer server = StandInServer.start(folder, true);
        try {
            // The YAML template is filled with false for the symbol config and true for the one
            // that asks for Vault formatting; both use '€' and the pattern #,##0.00.
            String yaml = "economy: {use-vault-format: %s, currency-symbol: '€', currency-format: '#,##0.00'}";
            MarketConfig symbol = config(String.format(yaml, false));
            MarketConfig vault = config(String.format(yaml, true));
            VaultEconomyService economy = new VaultEconomyService(Logger.getAnonymousLogger(), vault);
            // Before setup no provider is available, so even the config asking for Vault
            // formatting falls back to the symbol and pattern.
            assertEquals("€1,234.50", new CurrencyFormatter(vault, economy).format(1234.5));
            assertTrue(economy.setup(false));
            // The symbol path rounds half-up, so 1.005 prints as €1.01.
            assertEquals("€1.01", new CurrencyFormatter(symbol, economy).format(1.005));
            // Once setup has found the server's economy, the config asking for Vault formatting
            // uses the provider's output instead.
            assertEquals("$1,234.50", new CurrencyFormatter(vault, economy).format(1234.5));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a MarketConfig from YAML text, logging to an anonymous logger that no test reads.
     */
    private static MarketConfig config(String yaml) {
        MarketConfig config = new MarketConfig(Logger.getAnonymousLogger());
        config.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
        return config;
    }
}
