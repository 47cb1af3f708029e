// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

/** A named group of materials. */
public interface Tag<T> {
    boolean isTagged(T item);

    Tag<Material> SAPLINGS = m -> m.name().endsWith("_SAPLING") || m == Material.MANGROVE_PROPAGULE;
}
