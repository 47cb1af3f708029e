// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Typed values under namespaced keys, held by items, entities, players and block states.
 * copy() for clones; equals for isSimilar; serialize/deserialize for saved ItemStacks.
 */
public class PersistentDataContainer {
    private record Entry(PersistentDataType<?, ?> type, Object value) {}

    private final Map<NamespacedKey, Entry> map = new LinkedHashMap<>();

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("value is null");
        map.put(key, new Entry(type, value));
    }

    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry e = map.get(key);
        if (e == null) return null;
        if (e.type != type) throw new IllegalArgumentException("The found tag for " + key + " is not of the requested type");
        return type.getComplexType().cast(e.value);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = has(key, type) ? get(key, type) : null;
        return v != null ? v : def;
    }

    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry e = map.get(key);
        return e != null && e.type == type;
    }

    public synchronized Set<NamespacedKey> getKeys() { return Set.copyOf(map.keySet()); }

    public synchronized boolean isEmpty() { return map.isEmpty(); }

    public synchronized PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.map.putAll(map);
        return c;
    }

    /** "namespace:key" -> "TYPE:value", so a YAML round trip keeps the types. */
    public synchronized Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, e) -> out.put(k.toString(), e.type.name() + ":" + e.value));
        return out;
    }

    public static PersistentDataContainer deserialize(Map<?, ?> data) {
        PersistentDataContainer c = new PersistentDataContainer();
        data.forEach((k, v) -> {
            String s = String.valueOf(v);
            int i = s.indexOf(':');
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(k));
            PersistentDataType<?, ?> t = i < 0 ? null : PersistentDataType.byName(s.substring(0, i));
            // An entry is dropped without notice when its value has no colon, when byName does not
            // know its type name, or when fromString gives null for its key; a value such as
            // INTEGER:x throws NumberFormatException out of parse.
            if (key != null && t != null) c.map.put(key, new Entry(t, t.parse(s.substring(i + 1))));
        });
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.map.equals(map); }

    @Override public int hashCode() { return map.hashCode(); }
}
