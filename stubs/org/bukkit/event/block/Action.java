// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.block;

/** What a player did with a click. */
public enum Action { RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
