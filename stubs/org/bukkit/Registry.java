// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffectType;

/** Lookup of server registries by key (only the minecraft namespace exists here). */
public interface Registry<T> {
    T get(NamespacedKey key);

    Registry<PotionEffectType> EFFECT = PotionEffectType::getByKey;
    Registry<Villager.Profession> VILLAGER_PROFESSION = k -> {
        if (k == null || !"minecraft".equals(k.getNamespace())) return null;
        for (Villager.Profession p : Villager.Profession.values())
            if (p.name().equalsIgnoreCase(k.getKey())) return p;
        return null;
    };
}
