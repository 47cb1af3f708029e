// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of plugin.yml, read as plain YAML (permission names contain dots). */
public class PluginDescriptionFile {

    private final Map<?, ?> yml;

    public PluginDescriptionFile(InputStream in) {
        Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(o instanceof Map<?, ?> m) || m.get("name") == null || m.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs name and main");
        this.yml = m;
    }

    public String getName() { return String.valueOf(yml.get("name")); }

    public String getVersion() { return String.valueOf(yml.get("version")); }

    public String getMain() { return String.valueOf(yml.get("main")); }

    public String getFullName() { return getName() + " v" + getVersion(); }

    /** Command name -> its settings (aliases, permission, usage, description). */
    public Map<String, Map<?, ?>> getCommands() { return maps("commands"); }

    /** Permission name -> its settings (default, description). */
    public Map<String, Map<?, ?>> getPermissions() { return maps("permissions"); }

    private Map<String, Map<?, ?>> maps(String key) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (yml.get(key) instanceof Map<?, ?> m)
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> vm ? vm : Map.of()));
        return out;
    }

    /** A setting that may be one string or a list of strings. */
    public static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        else if (value != null) out.add(String.valueOf(value));
        return out;
    }
}
