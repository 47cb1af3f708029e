// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    private boolean arms, visible = true;

    public ArmorStand(Location at) { super(at); }

    public boolean hasArms() { return arms; }
    public void setArms(boolean a) { arms = a; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
}
