package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.MarketContext;
import dev.galvotra.auctionhouse.config.ButtonConfig;
import dev.galvotra.auctionhouse.config.GuiConfig;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.auctionhouse.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A chest menu shown to one player, laid out by the {@link GuiConfig} of its screen. The menu is
 * the holder of its inventory, which is how {@code GuiListener} finds it again on a click.
 */
public abstract class Menu implements InventoryHolder {

    protected final GuiManager gui;
    protected final Player viewer;
    protected final MarketContext context;
    protected final GuiConfig layout;

    private Inventory inventory;

    protected Menu(GuiManager gui, Player viewer, String screenId) {
        this.gui = gui;
        this.viewer = viewer;
        this.context = gui.context();
        this.layout = context.config().screen(screenId);
    }

    /** Loads the content, then builds the inventory and shows it to the viewer. */
    public void open() {
        loadContent(this::show);
    }

    /**
     * Loads and shows the menu again for the current state. Skipped once the viewer has moved on
     * to another inventory, so a late load never pulls them back.
     */
    public void refresh() {
        loadContent(() -> {
            if (isShown()) {
                show();
            }
        });
    }

    /** Loads what the menu shows and then runs {@code whenLoaded}; by default at once. */
    protected void loadContent(Runnable whenLoaded) {
        whenLoaded.run();
    }

    /** Placeholders for the screen title. */
    protected TagResolver[] titlePlaceholders() {
        return new TagResolver[0];
    }

    /** Draws the content and buttons into {@link #getInventory()}. */
    protected abstract void redraw();

    /** Handles a click in the menu's own slots; the event is already cancelled. */
    public abstract void onClick(InventoryClickEvent event);

    public void onClose() {
    }

    public Player viewer() {
        return viewer;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private void show() {
        // A new inventory each time, because the title may change with the state.
        inventory = Bukkit.createInventory(this, layout.size(), Text.render(layout.title(), titlePlaceholders()));
        redraw();
        viewer.openInventory(inventory);
    }

    private boolean isShown() {
        return inventory != null && viewer.getOpenInventory().getTopInventory().getHolder() == this;
    }

    /** Places the button {@code id} when it is placed in this screen's layout. */
    protected void drawButton(String id, TagResolver... placeholders) {
        ButtonConfig button = layout.button(id);
        if (!button.isPlaced() || button.slot() >= inventory.getSize()) {
            return;
        }
        inventory.setItem(button.slot(), icon(button.material(), button.name(), button.lore(), placeholders));
    }

    /** Fills the slots left empty, other than the item slots, when the screen has a filler. */
    protected void drawFiller() {
        ButtonConfig filler = layout.filler();
        if (!filler.enabled()) {
            return;
        }
        ItemStack pane = icon(filler.material(), filler.name(), filler.lore());
        // Item slots stay empty, so a short page does not look like a full one.
        List<Integer> itemSlots = layout.itemSlots();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if ((current == null || current.getType().isAir()) && !itemSlots.contains(slot)) {
                inventory.setItem(slot, pane.clone());
            }
        }
    }

    /** The id of the configured, placed button at {@code slot}, drawn or not; null if none. */
    protected String buttonAt(int slot) {
        for (Map.Entry<String, ButtonConfig> entry : layout.buttons().entrySet()) {
            if (entry.getValue().isPlaced() && entry.getValue().slot() == slot) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Builds an item with a MiniMessage name and lore; an unknown material shows as a barrier. */
    protected ItemStack icon(String material, String name, List<String> lore, TagResolver... placeholders) {
        Material type = material == null ? null : Material.matchMaterial(material);
        if (type == null || type.isAir()) {
            type = Material.BARRIER;
        }
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        if (name != null && !name.isEmpty()) {
            meta.setDisplayName(Text.renderItemText(name, placeholders));
        }
        if (lore != null && !lore.isEmpty()) {
            List<String> lines = new ArrayList<>(lore.size());
            for (String line : lore) {
                lines.add(Text.renderItemText(line, placeholders));
            }
            meta.setLore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }
}
