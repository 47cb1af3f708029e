// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.plugin;

/** A plugin known to the server. */
public interface Plugin {
    String getName();

    boolean isEnabled();
}
