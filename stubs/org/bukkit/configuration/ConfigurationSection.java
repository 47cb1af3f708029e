// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A tree of values addressed by dotted paths. Values missing here are looked up in the root's
 * defaults (kept apart: getKeys lists only this tree's own keys).
 */
public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;

    protected ConfigurationSection() { this.root = this; this.path = ""; }

    private ConfigurationSection(ConfigurationSection root, String path) { this.root = root; this.path = path; }

    public String getName() { return path.substring(path.lastIndexOf('.') + 1); }

    public ConfigurationSection getDefaults() { return root.defaults; }

    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }

    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }

    /** The value stored in this tree itself, without defaults. */
    private Object own(String p) {
        ConfigurationSection s = this;
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection c)) return null;
            s = c;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    private Object fromDefaults(String p) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(full(p));
    }

    public Object get(String p) { return get(p, null); }

    /**
     * Bukkit skips the root defaults when an explicit def is passed; here they are checked first
     * and def comes only after them, which every typed getter with a default inherits through
     * get(p).
     */
    public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        Object v = own(p);
        if (v == null) v = fromDefaults(p);
        return v == null ? def : v;
    }

    public boolean contains(String p) { return get(p) != null; }

    public void set(String p, Object value) {
        ConfigurationSection s = this;
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (s.map.get(parts[i]) instanceof ConfigurationSection c) {
                s = c;
                continue;
            }
            if (value == null) return;
            ConfigurationSection c = new ConfigurationSection(root, s.full(parts[i]));
            s.map.put(parts[i], c);
            s = c;
        }
        String key = parts[parts.length - 1];
        // A Map given to set becomes a section here; Bukkit's set stores the Map as it is.
        if (value == null) s.map.remove(key);
        else if (value instanceof Map<?, ?> m) s.createSection(key, m);
        else s.map.put(key, value);
    }

    public ConfigurationSection createSection(String p) {
        ConfigurationSection s = new ConfigurationSection(root, full(p));
        int dot = p.lastIndexOf('.');
        if (dot < 0) map.put(p, s);
        else set(p, s);
        return s;
    }

    public ConfigurationSection createSection(String p, Map<?, ?> values) {
        ConfigurationSection s = createSection(p);
        values.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection c) for (String sub : c.getKeys(true)) keys.add(k + "." + sub);
        });
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : getKeys(deep)) out.put(k, own(k));
        return out;
    }

    /**
     * If only the defaults hold the section, their own section is returned; Bukkit creates an
     * empty one at that path in this tree instead.
     */
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = own(p);
        if (v == null) v = fromDefaults(p);
        return v instanceof ConfigurationSection c ? c : null;
    }

    public boolean isString(String p) { return get(p) instanceof String; }

    private static boolean scalar(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character;
    }

    public String getString(String p) { return getString(p, null); }

    public String getString(String p, String def) {
        Object v = get(p);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    /** As a server does: only real numbers count, a quoted "5" gives the default. */
    private static Double number(Object v) {
        return v instanceof Number n ? n.doubleValue() : null;
    }

    public int getInt(String p) { return getInt(p, 0); }

    public int getInt(String p, int def) {
        Object v = get(p);
        return v instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String p) { return getLong(p, 0L); }

    public long getLong(String p, long def) {
        Object v = get(p);
        return v instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String p) { return getDouble(p, 0.0); }

    public double getDouble(String p, double def) {
        Double d = number(get(p));
        return d == null ? def : d;
    }

    public boolean getBoolean(String p) { return getBoolean(p, false); }

    public boolean getBoolean(String p, boolean def) {
        Object v = get(p);
        return v instanceof Boolean b ? b : def;
    }

    public List<?> getList(String p) { return getList(p, null); }

    public List<?> getList(String p, List<?> def) { return get(p) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (scalar(o)) out.add(String.valueOf(o));
        return out;
    }

    /**
     * Strings are trimmed before parsing and Characters are dropped, where Bukkit parses untrimmed
     * and turns Characters into their char codes.
     */
    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String str) {
                try { out.add(Integer.valueOf(str.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    /**
     * Sections in the list are turned into maps here; Bukkit keeps only entries that are already
     * Maps.
     */
    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) {
            if (o instanceof Map<?, ?> m) out.add(m);
            else if (o instanceof ConfigurationSection c) out.add(c.getValues(false));
        }
        return out;
    }

    public ItemStack getItemStack(String p) { return getItemStack(p, null); }

    public ItemStack getItemStack(String p, ItemStack def) { return get(p) instanceof ItemStack i ? i : def; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + path + "', " + map + "]"; }
}
