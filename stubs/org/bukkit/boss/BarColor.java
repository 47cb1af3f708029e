// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.boss;

/** Boss bar colours. */
public enum BarColor { RED }
