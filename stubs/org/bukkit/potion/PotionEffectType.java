// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** A kind of potion effect, known by its minecraft key and by its old server name. */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    /**
     * Newer servers add types such as WIND_CHARGED and OOZING, which are absent here, so lookups
     * of them return null.
     */
    public static final PotionEffectType SPEED = of("speed", "SPEED"), SLOWNESS = of("slowness", "SLOW"),
            HASTE = of("haste", "FAST_DIGGING"), MINING_FATIGUE = of("mining_fatigue", "SLOW_DIGGING"),
            STRENGTH = of("strength", "INCREASE_DAMAGE"), INSTANT_HEALTH = of("instant_health", "HEAL"),
            INSTANT_DAMAGE = of("instant_damage", "HARM"), JUMP_BOOST = of("jump_boost", "JUMP"),
            NAUSEA = of("nausea", "CONFUSION"), REGENERATION = of("regeneration", "REGENERATION"),
            RESISTANCE = of("resistance", "DAMAGE_RESISTANCE"), FIRE_RESISTANCE = of("fire_resistance", "FIRE_RESISTANCE"),
            WATER_BREATHING = of("water_breathing", "WATER_BREATHING"), INVISIBILITY = of("invisibility", "INVISIBILITY"),
            BLINDNESS = of("blindness", "BLINDNESS"), NIGHT_VISION = of("night_vision", "NIGHT_VISION"),
            HUNGER = of("hunger", "HUNGER"), WEAKNESS = of("weakness", "WEAKNESS"), POISON = of("poison", "POISON"),
            WITHER = of("wither", "WITHER"), HEALTH_BOOST = of("health_boost", "HEALTH_BOOST"),
            ABSORPTION = of("absorption", "ABSORPTION"), SATURATION = of("saturation", "SATURATION"),
            GLOWING = of("glowing", "GLOWING"), LEVITATION = of("levitation", "LEVITATION"), LUCK = of("luck", "LUCK"),
            UNLUCK = of("unluck", "UNLUCK"), SLOW_FALLING = of("slow_falling", "SLOW_FALLING"),
            CONDUIT_POWER = of("conduit_power", "CONDUIT_POWER"), DOLPHINS_GRACE = of("dolphins_grace", "DOLPHINS_GRACE"),
            BAD_OMEN = of("bad_omen", "BAD_OMEN"), HERO_OF_THE_VILLAGE = of("hero_of_the_village", "HERO_OF_THE_VILLAGE"),
            DARKNESS = of("darkness", "DARKNESS");

    private final String key, name;

    private PotionEffectType(String key, String name) { this.key = key; this.name = name; }

    private static PotionEffectType of(String key, String name) {
        PotionEffectType t = new PotionEffectType(key, name);
        BY_KEY.put(key, t);
        BY_NAME.put(name, t);
        return t;
    }

    /** The old server name, e.g. INCREASE_DAMAGE for strength. */
    public String getName() { return name; }

    public static PotionEffectType getByKey(NamespacedKey k) {
        return k != null && "minecraft".equals(k.getNamespace()) ? BY_KEY.get(k.getKey()) : null;
    }

    /** By old server name, or by key name in upper case. */
    public static PotionEffectType getByName(String name) {
        // Bukkit throws IllegalArgumentException for a null name; this stub returns null.
        if (name == null) return null;
        // Old names must match exactly, while key names match in any case: "Strength" finds
        // strength, but "increase_damage" finds nothing.
        PotionEffectType t = BY_NAME.get(name);
        return t != null ? t : BY_KEY.get(name.toLowerCase());
    }

    @Override public String toString() { return "PotionEffectType[minecraft:" + key + "]"; }
}
