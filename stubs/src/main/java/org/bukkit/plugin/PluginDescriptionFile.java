// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What plugin.yml says. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.softDepend = List.of();
    }

    /** Reads plugin.yml; name and main are required. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit also requires version and a name of only letters, digits, underscores, dots and
        // hyphens, and throws InvalidDescriptionException; here a missing version becomes the text
        // "null" and failures are IllegalArgumentException.
        if (!(loaded instanceof Map<?, ?> yaml) || yaml.get("name") == null || yaml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs at least name and main");
        }
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.softDepend = strings(yaml.get("softdepend"));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> details = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> map) {
                    map.forEach((key, value) -> details.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(entry.getKey()), details);
            }
        }
        if (yaml.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Object def = entry.getValue() instanceof Map<?, ?> map ? map.get("default") : null;
                permissionDefaults.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT),
                        def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
            }
        }
    }

    /** A single name or a list of names. */
    public static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(element -> result.add(String.valueOf(element)));
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return List.copyOf(result);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its plugin.yml entries (aliases, permission, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Permission (lower case) to its default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
