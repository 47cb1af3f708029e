// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** An enchantment, known by its minecraft key and by its old server name. */
public final class Enchantment {
    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = of("protection", "PROTECTION_ENVIRONMENTAL"),
            FIRE_PROTECTION = of("fire_protection", "PROTECTION_FIRE"),
            FEATHER_FALLING = of("feather_falling", "PROTECTION_FALL"),
            BLAST_PROTECTION = of("blast_protection", "PROTECTION_EXPLOSIONS"),
            PROJECTILE_PROTECTION = of("projectile_protection", "PROTECTION_PROJECTILE"),
            RESPIRATION = of("respiration", "OXYGEN"), AQUA_AFFINITY = of("aqua_affinity", "WATER_WORKER"),
            THORNS = of("thorns", "THORNS"), DEPTH_STRIDER = of("depth_strider", "DEPTH_STRIDER"),
            FROST_WALKER = of("frost_walker", "FROST_WALKER"), BINDING_CURSE = of("binding_curse", "BINDING_CURSE"),
            SHARPNESS = of("sharpness", "DAMAGE_ALL"), SMITE = of("smite", "DAMAGE_UNDEAD"),
            BANE_OF_ARTHROPODS = of("bane_of_arthropods", "DAMAGE_ARTHROPODS"),
            KNOCKBACK = of("knockback", "KNOCKBACK"), FIRE_ASPECT = of("fire_aspect", "FIRE_ASPECT"),
            LOOTING = of("looting", "LOOT_BONUS_MOBS"), SWEEPING_EDGE = of("sweeping_edge", "SWEEPING_EDGE"),
            EFFICIENCY = of("efficiency", "DIG_SPEED"), SILK_TOUCH = of("silk_touch", "SILK_TOUCH"),
            UNBREAKING = of("unbreaking", "DURABILITY"), FORTUNE = of("fortune", "LOOT_BONUS_BLOCKS"),
            POWER = of("power", "ARROW_DAMAGE"), PUNCH = of("punch", "ARROW_KNOCKBACK"),
            FLAME = of("flame", "ARROW_FIRE"), INFINITY = of("infinity", "ARROW_INFINITE"),
            LUCK_OF_THE_SEA = of("luck_of_the_sea", "LUCK"), LURE = of("lure", "LURE"),
            LOYALTY = of("loyalty", "LOYALTY"), IMPALING = of("impaling", "IMPALING"),
            RIPTIDE = of("riptide", "RIPTIDE"), CHANNELING = of("channeling", "CHANNELING"),
            MULTISHOT = of("multishot", "MULTISHOT"), QUICK_CHARGE = of("quick_charge", "QUICK_CHARGE"),
            PIERCING = of("piercing", "PIERCING"), MENDING = of("mending", "MENDING"),
            VANISHING_CURSE = of("vanishing_curse", "VANISHING_CURSE"), SOUL_SPEED = of("soul_speed", "SOUL_SPEED"),
            SWIFT_SNEAK = of("swift_sneak", "SWIFT_SNEAK"), DENSITY = of("density", "DENSITY"),
            BREACH = of("breach", "BREACH"), WIND_BURST = of("wind_burst", "WIND_BURST");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    private static Enchantment of(String key, String name) {
        Enchantment e = new Enchantment(key);
        BY_KEY.put(key, e);
        BY_NAME.put(name, e);
        return e;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }

    /**
     * Only the fixed set above under the minecraft namespace is found here, while a real server
     * looks the key up in its enchantment registry, which can also hold enchantments added by data
     * packs.
     */
    public static Enchantment getByKey(NamespacedKey k) {
        return k != null && "minecraft".equals(k.getNamespace()) ? BY_KEY.get(k.getKey()) : null;
    }

    /** By old server name, or by key name in upper case. */
    public static Enchantment getByName(String name) {
        if (name == null) return null;
        Enchantment e = BY_NAME.get(name);
        return e != null ? e : BY_KEY.get(name.toLowerCase());
    }

    @Override public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
