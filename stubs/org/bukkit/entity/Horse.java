// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;

public class Horse extends LivingEntity {
    public enum Color { WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN }

    private Color color = Color.BROWN;

    public Horse(Location at) { super(at); }

    public Color getColor() { return color; }
    public void setColor(Color c) { color = c; }
}
