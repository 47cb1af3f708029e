// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;

/** Something thrown or shot, remembering who launched it. */
public class Projectile extends Entity {
    private LivingEntity shooter;

    public Projectile(Location at) { super(at); }

    public LivingEntity getShooter() { return shooter; }
    public void setShooter(LivingEntity s) { shooter = s; }
}
