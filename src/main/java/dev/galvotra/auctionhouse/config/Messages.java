package dev.galvotra.auctionhouse.config;

import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.auctionhouse.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Admin-editable phrases from {@code messages.yml}. Nested sections are flattened to dotted keys
 * such as {@code actions.listed}; list values are kept separately.
 */
public final class Messages {

    private final Plugin plugin;
    private Map<String, String> messages = Map.of();
    private Map<String, List<String>> lists = Map.of();
    private String prefix = "";

    public Messages(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Copy the bundled file the first time the plugin runs, then load whatever is on disk. */
    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }

        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        // This must run before flattening. With copyDefaults on, getKeys(true) also returns
        // bundled keys that the disk file lacks.
        applyBundledDefaults(loaded);

        Map<String, String> flat = new LinkedHashMap<>();
        Map<String, List<String>> flatLists = new LinkedHashMap<>();
        // getKeys(true) lists section keys too. Those are skipped, so only leaf values become
        // dotted keys.
        for (String key : loaded.getKeys(true)) {
            Object value = loaded.get(key);
            if (value instanceof List<?> list) {
                List<String> lines = new ArrayList<>(list.size());
                for (Object element : list) {
                    // Each element is stringified, so a null element becomes the text null.
                    lines.add(String.valueOf(element));
                }
                flatLists.put(key, List.copyOf(lines));
            } else if (value != null && !(value instanceof ConfigurationSection)) {
                flat.put(key, String.valueOf(value));
            }
        }
        this.messages = Map.copyOf(flat);
        this.lists = Map.copyOf(flatLists);
        this.prefix = flat.getOrDefault("prefix", "");
    }

    /** Fill in any key the file on disk does not have from the bundled messages.yml. */
    private void applyBundledDefaults(YamlConfiguration loaded) {
        try (InputStream stream = plugin.getResource("messages.yml")) {
            if (stream == null) {
                return;
            }
            loaded.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)));
            loaded.options().copyDefaults(true);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not read the bundled messages.yml", ex);
        }
    }

    /** The raw template for {@code key}, or the key itself if it has never been defined. */
    public String raw(String key) {
        // An undefined key renders as its own name, which makes missing entries visible. An empty
        // value instead makes send and sendPlain send nothing.
        return messages.getOrDefault(key, key);
    }

    public List<String> rawList(String key) {
        return lists.getOrDefault(key, List.of());
    }

    public boolean has(String key) {
        return messages.containsKey(key) || lists.containsKey(key);
    }

    /** The raw template rendered with {@code placeholders}. */
    public String render(String key, TagResolver... placeholders) {
        return Text.render(raw(key), placeholders);
    }

    /** Send a prefixed chat message. */
    public void send(CommandSender recipient, String key, TagResolver... placeholders) {
        String template = raw(key);
        if (template.isEmpty()) {
            return;
        }
        // The prefix is joined before rendering, so prefix and template are parsed as one string.
        recipient.sendMessage(Text.render(prefix + template, placeholders));
    }

    /** Send without the prefix. */
    public void sendPlain(CommandSender recipient, String key, TagResolver... placeholders) {
        String template = raw(key);
        if (template.isEmpty()) {
            return;
        }
        recipient.sendMessage(Text.render(template, placeholders));
    }

    /**
     * Lines get no prefix and empty lines are not skipped. An unknown key sends nothing.
     */
    public void sendList(CommandSender recipient, String key, TagResolver... placeholders) {
        for (String line : rawList(key)) {
            recipient.sendMessage(Text.render(line, placeholders));
        }
    }

    /** Build an unparsed placeholder, so player-supplied strings cannot inject tags. */
    public static TagResolver of(String name, String value) {
        // A null value becomes an empty string.
        return Placeholder.unparsed(name, value == null ? "" : value);
    }
}
