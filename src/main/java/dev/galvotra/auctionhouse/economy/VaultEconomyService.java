/*
 * Adapts a Vault economy provider to EconomyService and keeps working, in a reduced way, when no
 * provider is usable. setup must run first: it checks that Vault is installed, that a provider is
 * registered and that the provider is enabled, and only then resolves the tax account. Until setup
 * succeeds, economy is null and every method degrades: balance gives 0, has gives false, withdraw
 * and deposit fail, and format prints the bare rounded number. Every amount passes through
 * Prices.round before the provider sees it. routeTax pays tax into a configured server account and
 * stops trying after the first failed deposit.
 */
package dev.galvotra.auctionhouse.economy;

import dev.galvotra.auctionhouse.config.MarketConfig;
import dev.galvotra.auctionhouse.util.Prices;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class VaultEconomyService implements EconomyService {

    private final Logger logger;
    private final MarketConfig config;

    /**
     * Null whenever setup has not succeeded, so every provider call is guarded by isAvailable.
     */
    private Economy economy;
    /**
     * Set only when tax goes to SERVER_ACCOUNT and a name is configured.
     */
    private OfflinePlayer taxAccount;
    /**
     * Once true, routeTax skips tax for the rest of the session; only resolveTaxAccount, run from
     * a later successful setup, clears it.
     */
    private boolean taxAccountBroken;

    public VaultEconomyService(Logger logger, MarketConfig config) {
        this.logger = logger;
        this.config = config;
    }

    /**
     * @param reportFailure whether to log why the economy could not be set up.
     */
    public boolean setup(boolean reportFailure) {
        // Cleared first so a failed re-run of setup leaves the service unavailable instead of
        // keeping an earlier provider.
        economy = null;

        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            if (reportFailure) {
                logger.severe("Vault is not installed. Buying and selling stay disabled until it is.");
            }
            return false;
        }

        RegisteredServiceProvider<Economy> registration =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        // Covers both a missing registration and a registration with no provider object.
        if (registration == null || registration.getProvider() == null) {
            if (reportFailure) {
                logger.severe("Vault is installed but no economy plugin registered with it. "
                        + "Install an economy provider such as EssentialsX Economy, CMI or one of "
                        + "the Vault-compatible alternatives. Buying and selling stay disabled.");
            }
            return false;
        }

        economy = registration.getProvider();
        if (!economy.isEnabled()) {
            if (reportFailure) {
                logger.severe("The Vault economy provider '" + economy.getName()
                        + "' reports itself disabled. Buying and selling stay disabled.");
            }
            // Reset so isAvailable reports false for a registered but disabled provider.
            economy = null;
            return false;
        }

        logger.info("Using Vault economy provider: " + economy.getName());
        // Runs after economy is set because it calls economy.hasAccount.
        resolveTaxAccount();
        return true;
    }

    private void resolveTaxAccount() {
        // Both fields are reset so a re-run of setup with a changed configuration starts fresh.
        taxAccount = null;
        taxAccountBroken = false;

        if (config.taxDestination() != MarketConfig.TaxDestination.SERVER_ACCOUNT) {
            return;
        }

        String name = config.taxAccountName();
        if (name == null || name.isBlank()) {
            logger.warning("Tax destination is SERVER_ACCOUNT but no account name is configured. "
                    + "Falling back to removing tax from circulation.");
            taxAccountBroken = true;
            return;
        }

        taxAccount = Bukkit.getOfflinePlayer(name);
        // Only warns; taxAccount stays set, so routeTax still tries the deposit, and a failure
        // there marks the account broken.
        if (!economy.hasAccount(taxAccount)) {
            logger.warning("Tax account '" + name + "' has no economy account yet. The provider "
                    + "may create one on the first deposit; if it does not, tax will be removed "
                    + "instead.");
        }
    }

    @Override
    public boolean isAvailable() {
        // isEnabled is checked on each call, so a provider that disables itself later makes the
        // service unavailable without another setup.
        return economy != null && economy.isEnabled();
    }

    @Override
    public String providerName() {
        return economy == null ? "none" : economy.getName();
    }

    @Override
    public double balance(OfflinePlayer player) {
        if (!isAvailable()) {
            return 0.0D;
        }
        try {
            // Provider exceptions are logged and reported as a zero balance, so callers cannot
            // tell an empty account from an error.
            return economy.getBalance(player);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Economy provider threw while reading a balance", ex);
            return 0.0D;
        }
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        if (!isAvailable()) {
            return false;
        }
        try {
            // Rounds the same way as withdraw, so the check and the later withdrawal use the same
            // amount.
            return economy.has(player, Prices.round(amount));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Economy provider threw while checking a balance", ex);
            return false;
        }
    }

    @Override
    public EconomyResult withdraw(OfflinePlayer player, double amount) {
        double rounded = Prices.round(amount);
        // Zero or negative after rounding succeeds as a no-op, and this check comes before the
        // availability check, so a free transaction succeeds even with no provider.
        if (rounded <= 0.0D) {
            return EconomyResult.ok();
        }
        if (!isAvailable()) {
            return EconomyResult.failure("no economy provider");
        }
        try {
            EconomyResponse response = economy.withdrawPlayer(player, rounded);
            // A null or blank provider message turns into "unknown error" through
            // EconomyResult.failure.
            return response.transactionSuccess() ? EconomyResult.ok() : EconomyResult.failure(response.errorMessage);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Economy provider threw while withdrawing "
                    + rounded + " from " + player.getUniqueId(), ex);
            return EconomyResult.failure("the economy plugin raised an error");
        }
    }

    @Override
    public EconomyResult deposit(OfflinePlayer player, double amount) {
        double rounded = Prices.round(amount);
        if (rounded <= 0.0D) {
            return EconomyResult.ok();
        }
        if (!isAvailable()) {
            return EconomyResult.failure("no economy provider");
        }
        try {
            EconomyResponse response = economy.depositPlayer(player, rounded);
            return response.transactionSuccess() ? EconomyResult.ok() : EconomyResult.failure(response.errorMessage);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Economy provider threw while depositing "
                    + rounded + " to " + player.getUniqueId(), ex);
            return EconomyResult.failure("the economy plugin raised an error");
        }
    }

    /**
     * Always returns ok, whatever happens to the tax.
     */
    @Override
    public EconomyResult routeTax(double amount) {
        double rounded = Prices.round(amount);
        if (rounded <= 0.0D) {
            return EconomyResult.ok();
        }

        // For any other destination, the tax is not paid anywhere and so leaves circulation.
        if (config.taxDestination() != MarketConfig.TaxDestination.SERVER_ACCOUNT) {
            return EconomyResult.ok();
        }

        if (taxAccountBroken || taxAccount == null) {
            return EconomyResult.ok();
        }

        // Goes through deposit, so rounding and the availability check apply; if the provider has
        // gone away, the deposit fails and the account is marked broken.
        EconomyResult result = deposit(taxAccount, rounded);
        if (!result.success()) {
            // Never let a broken tax account take a completed sale back with it.
            taxAccountBroken = true;
            logger.warning("Could not pay marketplace tax into account '" + config.taxAccountName()
                    + "' (" + result.error() + "). Tax will be removed from circulation for the rest "
                    + "of this session. Check the account name, or set tax.destination to REMOVE.");
        }
        return EconomyResult.ok();
    }

    @Override
    public String format(double amount) {
        if (!isAvailable()) {
            // Without a provider there is no currency formatting, only the plain rounded number.
            return String.valueOf(Prices.round(amount));
        }
        try {
            return economy.format(Prices.round(amount));
        } catch (Exception ex) {
            // A provider exception falls back to the plain number without being logged.
            return String.valueOf(Prices.round(amount));
        }
    }
}
