// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
