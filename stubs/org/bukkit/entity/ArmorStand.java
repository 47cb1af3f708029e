// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Location at) { super(at); }

    public void setArms(boolean a) { }
    public void setVisible(boolean v) { }
}
