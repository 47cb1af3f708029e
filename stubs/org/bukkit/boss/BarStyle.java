// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.boss;

/** Boss bar styles. */
public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
