// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML file configuration over SnakeYAML. ItemStacks are written as maps marked
 * {@code "==": org.bukkit.inventory.ItemStack} and read back as ItemStacks.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String ITEM = "org.bukkit.inventory.ItemStack";

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        d.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            severe("Cannot load " + file + ": " + e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            c.loadFromString(sb.toString());
        } catch (Exception e) {
            severe("Cannot load configuration from stream: " + e);
        }
        return c;
    }

    private static void severe(String line) {
        if (standin.StandinServer.get() != null) standin.StandinServer.get().log("[SEVERE] " + line);
        else System.err.println("[SEVERE] " + line);
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object data = yaml().load(contents);
        if (data == null) return;
        // Bukkit reports a non-map top level and bad YAML as InvalidConfigurationException; here
        // they come out as IllegalArgumentException or SnakeYAML's own exception.
        if (!(data instanceof Map<?, ?> m)) throw new IllegalArgumentException("top level is not a map");
        m.forEach((k, v) -> set(String.valueOf(k), fromYaml(v)));
    }

    @Override
    public String saveToString() {
        Map<String, Object> out = plain(this);
        return out.isEmpty() ? "" : yaml().dump(out);
    }

    private static Map<String, Object> plain(ConfigurationSection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : s.getKeys(false)) out.put(k, toYaml(s.get(k)));
        return out;
    }

    /** Turns stored values into what SnakeYAML writes. */
    private static Object toYaml(Object v) {
        if (v instanceof ConfigurationSection s) return plain(s);
        if (v instanceof ItemStack i) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", ITEM);
            i.serialize().forEach((k, x) -> m.put(k, toYaml(x)));
            return m;
        }
        if (v instanceof Map<?, ?> map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            map.forEach((k, x) -> m.put(k, toYaml(x)));
            return m;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object x : l) out.add(toYaml(x));
            return out;
        }
        if (v instanceof Enum<?> e) return e.name();
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) return v;
        return String.valueOf(v);
    }

    /** Turns what SnakeYAML read into stored values: marked maps become ItemStacks again. */
    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object v) {
        if (v instanceof Map<?, ?> map) {
            Map<String, Object> m = new LinkedHashMap<>();
            map.forEach((k, x) -> m.put(String.valueOf(k), fromYaml(x)));
            // Only the ItemStack marker is revived; Bukkit rebuilds any registered serializable
            // class named under "==", while other marked maps stay plain maps here.
            if (ITEM.equals(m.get("=="))) {
                m.remove("==");
                return ItemStack.deserialize(m);
            }
            return m;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object x : l) out.add(fromYaml(x));
            return out;
        }
        return v;
    }
}
