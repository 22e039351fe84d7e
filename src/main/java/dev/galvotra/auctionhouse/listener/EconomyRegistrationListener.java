/*
 * Reacts to service registrations: while no economy is available, a newly registered provider
 * whose service class is Vault's Economy or a subtype runs the supplied setup, and a success is
 * logged. Both checks are suppliers, so the market's economy state stays with the caller.
 */
package dev.galvotra.auctionhouse.listener;

import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;

/**
 * Runs the economy setup once a Vault economy provider registers while the
 * market still has none, and logs when that setup succeeds.
 */
public final class EconomyRegistrationListener implements Listener {

    private final Logger logger;
    private final BooleanSupplier economyAvailable;
    private final BooleanSupplier setup;

    public EconomyRegistrationListener(Logger logger, BooleanSupplier economyAvailable, BooleanSupplier setup) {
        this.logger = logger;
        this.economyAvailable = economyAvailable;
        this.setup = setup;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServiceRegister(ServiceRegisterEvent event) {
        // Once an economy is in place, later registrations are ignored and setup is not run again.
        if (economyAvailable.getAsBoolean()) {
            return;
        }
        // isAssignableFrom accepts Economy itself or any class that implements it.
        if (!Economy.class.isAssignableFrom(event.getProvider().getService())) {
            return;
        }
        // When setup returns false nothing is logged, and a later economy registration can try
        // again while economyAvailable still reports false.
        if (setup.getAsBoolean()) {
            logger.info("An economy provider registered with Vault; buying and selling are now enabled.");
        }
    }
}
