// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;

/** A snow golem; derp means it wears no pumpkin. */
public class Snowman extends LivingEntity {
    private boolean derp;

    public Snowman(Location at) { super(at); }

    public boolean isDerp() { return derp; }
    public void setDerp(boolean d) { derp = d; }
}
