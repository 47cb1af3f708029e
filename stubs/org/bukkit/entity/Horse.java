// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;

public class Horse extends LivingEntity {
    public enum Color { BROWN }

    public Horse(Location at) { super(at); }

    public void setColor(Color c) { }
}
