// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

/** Particle kinds; the stand-in world only counts them. */
public enum Particle {
    SNOWFLAKE, END_ROD, DUST, CLOUD, HAPPY_VILLAGER, FIREWORK, FLAME, HEART, NOTE, ENCHANT, CRIT, SMOKE,
    EXPLOSION, PORTAL, WITCH, TOTEM_OF_UNDYING, ITEM_SNOWBALL;

    /** Colour and size of a DUST particle; as particles are only counted, neither is kept. */
    public static class DustOptions {
        public DustOptions(Color color, float size) { }
    }
}
