package dev.galvotra.auctionhouse.util;

/**
 * Computes the auction-house tax split. The buyer pays the full listed price; when tax is
 * enabled the seller receives the price minus the tax.
 */
public final class TaxCalculator {

    private TaxCalculator() {
    }

    /**
     * @param price   listed price (the amount the buyer pays)
     * @param taxOn   whether the market charges tax on completed sales
     * @param percent tax percentage (clamped to 100)
     */
    public static Split split(double price, boolean taxOn, double percent) {
        double rounded = Prices.round(price);
        // A zero or negative percent means no tax.
        if (!taxOn || percent <= 0) {
            return new Split(rounded, rounded, 0);
        }
        double clamped = Math.min(100.0, percent);
        double tax = Prices.round(rounded * clamped / 100.0);
        // This keeps the seller's share from going negative.
        if (tax > rounded) {
            tax = rounded;
        }
        double sellerReceives = Prices.round(rounded - tax);
        // Tax is taken as price minus the seller's share, so the three fields always add up after
        // rounding, e.g. 10.00 at 7.5% gives 9.25 and 0.75.
        return new Split(rounded, sellerReceives, Prices.round(rounded - sellerReceives));
    }

    /** {@code price} is paid by the buyer; {@code sellerReceives} goes to the seller; {@code tax} is the difference. */
    public record Split(double price, double sellerReceives, double tax) {
    }
}
