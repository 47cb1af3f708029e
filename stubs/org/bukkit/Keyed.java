// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

/** Something known by a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
