// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event;

/** Handler order: LOWEST runs first, HIGH last. */
public enum EventPriority { LOWEST, NORMAL, HIGH }
