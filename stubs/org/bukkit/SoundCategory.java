// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

public enum SoundCategory { RECORDS }
