// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.persistence;

/** The type of a value kept in a PersistentDataContainer. */
public final class PersistentDataType<P, C> {
    /**
     * Only five types exist here; Bukkit's PersistentDataType is an interface with more constants,
     * such as FLOAT and BYTE_ARRAY, and plugins may implement it.
     */
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>("BYTE", Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>("INTEGER", Integer.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>("LONG", Long.class);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>("DOUBLE", Double.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>("STRING", String.class);

    private final String name;
    private final Class<C> type;

    private PersistentDataType(String name, Class<C> type) { this.name = name; this.type = type; }

    public Class<C> getComplexType() { return type; }

    String name() { return name; }

    static PersistentDataType<?, ?> byName(String name) {
        for (PersistentDataType<?, ?> t : new PersistentDataType<?, ?>[] {BYTE, INTEGER, LONG, DOUBLE, STRING})
            if (t.name.equals(name)) return t;
        return null;
    }

    Object parse(String s) {
        return switch (name) {
            case "BYTE" -> Byte.valueOf(s);
            case "INTEGER" -> Integer.valueOf(s);
            case "LONG" -> Long.valueOf(s);
            case "DOUBLE" -> Double.valueOf(s);
            default -> s;
        };
    }
}
