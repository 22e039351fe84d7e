// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section held in memory. A value missing here falls back to the root's defaults at the same
 * path, unless the caller passes its own default.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The defaults of the whole configuration; only the root's answer counts. */
    protected ConfigurationSection defaultsRoot() {
        return null;
    }

    /** Whether default keys count as present; only the root's answer counts. */
    protected boolean copiesDefaults() {
        return false;
    }

    private Object defaultValue(String relative) {
        ConfigurationSection defaults = root.defaultsRoot();
        return defaults == null ? null : defaults.get(path.isEmpty() ? relative : path + "." + relative);
    }

    /** The value set here, without defaults. */
    private Object find(String relative) {
        if (relative.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        String key = relative;
        for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.')) {
            if (!(section.map.get(key.substring(0, dot)) instanceof MemorySection next)) {
                return null;
            }
            section = next;
            key = key.substring(dot + 1);
        }
        return section.map.get(key);
    }

    /** The section that holds the last key of {@code relative}, created on the way when asked. */
    private MemorySection holder(String relative, boolean create) {
        MemorySection section = this;
        String key = relative;
        for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.')) {
            String head = key.substring(0, dot);
            if (section.map.get(head) instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection created = new MemorySection(section, head);
                section.map.put(head, created);
                section = created;
            } else {
                return null;
            }
            key = key.substring(dot + 1);
        }
        return section;
    }

    private static String lastKey(String relative) {
        return relative.substring(relative.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, "", deep);
        if (root.copiesDefaults() && root.defaultsRoot() != null) {
            ConfigurationSection defaults = path.isEmpty()
                    ? root.defaultsRoot() : root.defaultsRoot().getConfigurationSection(path);
            if (defaults != null) {
                keys.addAll(defaults.getKeys(deep));
            }
        }
        return keys;
    }

    private void collect(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collect(keys, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        Object value = find(path);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        // Bukkit refuses an empty path here, but this stub does not check it, so set("", value)
        // stores the value under an empty key.
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        if (value == null) {
            section.map.remove(lastKey(path));
        } else {
            section.map.put(lastKey(path), value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // Bukkit refuses an empty path here too; this stub does not check it and makes a child
        // section under an empty key.
        MemorySection parent = holder(path, true);
        MemorySection created = new MemorySection(parent, lastKey(path));
        parent.map.put(lastKey(path), created);
        return created;
    }

    /** The section here; when only the defaults have one, an empty section is created for it. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = find(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private static boolean scalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }

    @Override
    public String getString(String path, String def) {
        // Bukkit returns the text form of any non-null value here, while this stub gives the
        // default for a list or section.
        Object value = get(path, def);
        return scalar(value) ? String.valueOf(value) : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean flag ? flag : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /** Scalar elements as text; other elements are skipped; missing gives an empty list. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (scalar(element)) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
