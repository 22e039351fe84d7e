/*
 * Asks the viewer to confirm buying one listing. The tax split is computed once, from the listing
 * price and the tax settings. The placeholders, including the viewer's current balance, are
 * rebuilt for the title and for each redraw. Confirm closes the inventory and passes the listing
 * id to the purchase service, and cancel reopens the market.
 */
package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.auctionhouse.model.Listing;
import dev.galvotra.auctionhouse.util.TaxCalculator;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class ConfirmMenu extends Menu {

    private final Listing listing;
    private final TaxCalculator.Split split;

    ConfirmMenu(GuiManager gui, Player viewer, Listing listing) {
        super(gui, viewer, "confirm");
        this.listing = listing;
        // Computed once, so a menu left open keeps the tax settings it was opened with.
        this.split = TaxCalculator.split(listing.price(), context.config().taxEnabled(), context.config().taxPercentage());
    }

    @Override
    protected TagResolver[] titlePlaceholders() {
        return placeholders();
    }

    @Override
    protected void redraw() {
        TagResolver[] placeholders = placeholders();

        int previewSlot = layout.button("preview").slot();
        // Skips the preview when its slot lies outside the inventory, for example a negative slot.
        if (previewSlot >= 0 && previewSlot < getInventory().getSize()) {
            getInventory().setItem(previewSlot, gui.renderer().marketIcon(listing, "confirm.preview-lore"));
        }

        drawButton("confirm", placeholders);
        drawButton("cancel", placeholders);
        drawButton("info", placeholders);
        drawFiller();
    }

    private TagResolver[] placeholders() {
        // Shows a balance of 0 without a provider, so balance-after then becomes minus the price.
        double balance = context.economy().isAvailable() ? context.economy().balance(viewer) : 0.0D;
        // balance-after is the balance minus split.price(), for example 100 minus 30 shows 70.
        return new TagResolver[]{
                Messages.of("item", listing.displayName()),
                Messages.of("amount", String.valueOf(listing.amount())),
                Messages.of("price", context.currency().format(split.price())),
                Messages.of("unit-price", context.currency().format(listing.unitPrice())),
                Messages.of("seller", listing.sellerName()),
                Messages.of("balance", context.currency().format(balance)),
                Messages.of("balance-after", context.currency().format(balance - split.price())),
                Messages.of("tax", context.currency().format(split.tax())),
                Messages.of("id", String.valueOf(listing.id()))
        };
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        String button = buttonAt(event.getRawSlot());
        if (button == null) {
            return;
        }
        switch (button) {
            case "confirm" -> {
                viewer.closeInventory();
                // Passes only the listing id, after the inventory is closed.
                context.purchases().purchase(viewer, listing.id());
            }
            case "cancel" -> {
                context.playSound(viewer, "click");
                gui.openMarket(viewer);
            }
            // The "info" button and any other button do nothing when clicked.
            default -> {
            }
        }
    }
}
