// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event;

/** Marks a class holding @EventHandler methods. */
public interface Listener {
}
