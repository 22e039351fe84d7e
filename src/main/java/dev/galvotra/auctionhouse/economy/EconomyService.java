package dev.galvotra.auctionhouse.economy;

import org.bukkit.OfflinePlayer;

public interface EconomyService {

    /**
     * Outcome of a money operation. The error is empty on success and never blank on failure.
     */
    record EconomyResult(boolean success, String error) {

        private static final EconomyResult OK = new EconomyResult(true, "");

        public static EconomyResult ok() {
            return OK;
        }

        public static EconomyResult failure(String reason) {
            // A null or blank reason becomes "unknown error", so callers always have text to show.
            return new EconomyResult(false, reason == null || reason.isBlank() ? "unknown error" : reason);
        }
    }

    boolean isAvailable();

    String providerName();

    double balance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    /** Takes {@code amount} from {@code player}. */
    EconomyResult withdraw(OfflinePlayer player, double amount);

    /** Gives {@code amount} to {@code player}. */
    EconomyResult deposit(OfflinePlayer player, double amount);

    /** Routes collected tax according to configuration. */
    EconomyResult routeTax(double amount);

    /** Format an amount for user facing display. */
    String format(double amount);
}
