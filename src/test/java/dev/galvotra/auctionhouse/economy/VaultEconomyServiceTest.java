/*
 * Tests VaultEconomyService against a StandInServer by building the service from a YAML string
 * through MarketConfig and checking what it returns and logs. Each test starts the server in the
 * temporary folder and assigns it to the shared field, which the after-each hook stops, so a test
 * must start a server before anything else. The logger records into a shared list that tests read
 * by index. The first test covers a server with no economy provider and then one whose provider
 * reports itself disabled. The second plugs in a bank that refuses its first tax deposit.
 */
package dev.galvotra.auctionhouse.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.StandInTestBase;
import dev.galvotra.auctionhouse.config.MarketConfig;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class VaultEconomyServiceTest {

    @TempDir
    Path folder;
    private StandInServer server;
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time; lines
     * arrive in logging order, which is why the first failed setup is read at index 0 and the
     * second at index 1.
     */
    private final List<String> logged = new ArrayList<>();

    /**
     * The config and the service log to the same recording logger, so warnings from loading the
     * YAML and from setup land in one list; an empty string gives MarketConfig no keys to read.
     */
    private VaultEconomyService service(String yaml) {
        Logger logger = StandInTestBase.recordingLogger(logged);
        MarketConfig config = new MarketConfig(logger);
        config.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
        return new VaultEconomyService(logger, config);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void missingOrDisabledProviderLeavesMoneyOff() {
        // With false passed to start, setup finds Vault but no economy provider, which the first
        // logged line reports as SEVERE.
        server = StandInServer.start(folder, false);
        VaultEconomyService economy = service("");
        OfflinePlayer alex = Bukkit.getOfflinePlayer("Alex");
        assertFalse(economy.setup(true));
        assertTrue(logged.get(0).startsWith("SEVERE Vault is installed but no economy"), logged.toString());
        // Without a provider a withdrawal fails with a fixed error text, while a deposit of 0.004
        // is still reported as a success and format falls back to the plain number, 2.5 giving
        // "2.5".
        assertEquals("no economy provider", economy.withdraw(alex, 5).error());
        assertTrue(economy.deposit(alex, 0.004).success());
        assertEquals("2.5", economy.format(2.5));

        // A provider that is registered but reports itself disabled is refused as well: setup
        // returns false, isAvailable stays false, the name reads "none" and a second line is
        // logged.
        server.economy().setEnabled(false);
        server.registerEconomy();
        assertFalse(economy.setup(true));
        assertFalse(economy.isAvailable());
        assertEquals("none", economy.providerName());
        assertTrue(logged.get(1).contains("reports itself disabled"), logged.toString());
    }

    @Test
    void failingTaxAccountNeverUndoesTheSaleAndDropsLaterTax() {
        server = StandInServer.start(folder, true);
        FlakyBank bank = new FlakyBank();
        // Registering the bank at Highest priority under the Vault plugin makes setup pick it over
        // the server's own economy, as the provider name "Flaky" confirms.
        Bukkit.getServicesManager().register(Economy.class, bank, Bukkit.getPluginManager().getPlugin("Vault"),
                ServicePriority.Highest);
        // Tax goes to a server account named Bank, the one name whose first deposit FlakyBank
        // refuses.
        VaultEconomyService economy = service("tax: {destination: SERVER_ACCOUNT, account: Bank}");
        assertTrue(economy.setup(true));
        assertEquals("Flaky", economy.providerName());

        // The refused deposit does not fail the call: routeTax still reports success and only logs
        // a warning, so a sale is not undone because its tax could not be paid.
        assertTrue(economy.routeTax(5).success());
        assertTrue(logged.stream().anyMatch(line -> line.startsWith("WARNING Could not pay")), logged.toString());
        // The second routeTax also succeeds but never reaches the bank, since attempts stays at 1
        // and nothing is credited, so after one failure later tax is dropped rather than retried.
        assertTrue(economy.routeTax(5).success());
        assertEquals(1, bank.attempts);
        assertEquals(0D, bank.credited);
    }

    /** Refuses the first deposit to the tax account, would accept any later one. */
    private static final class FlakyBank implements Economy {
        /**
         * Counts deposits to Bank only; the post-increment lets exactly the first call see 0 and
         * fail.
         */
        int attempts;
        /**
         * Running total of accepted deposits, also returned as the balance in each successful
         * response.
         */
        double credited;

        public boolean isEnabled() {
            return true;
        }

        public String getName() {
            return "Flaky";
        }

        public boolean hasAccount(OfflinePlayer player) {
            return true;
        }

        public double getBalance(OfflinePlayer player) {
            return 0;
        }

        public boolean has(OfflinePlayer player, double amount) {
            return true;
        }

        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            return new EconomyResponse(amount, 0, ResponseType.SUCCESS, null);
        }

        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            // Because && short-circuits, deposits to any player not named Bank leave attempts
            // untouched and are always accepted.
            if ("Bank".equals(player.getName()) && attempts++ == 0) {
                return new EconomyResponse(0, 0, ResponseType.FAILURE, "account locked");
            }
            credited += amount;
            return new EconomyResponse(amount, credited, ResponseType.SUCCESS, null);
        }

        public String format(double amount) {
            return "F" + amount;
        }
    }
}
