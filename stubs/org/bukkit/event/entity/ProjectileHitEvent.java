// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A projectile hits an entity. */
public class ProjectileHitEvent extends Event implements Cancellable {
    private final Projectile projectile;
    private final Entity hitEntity;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity) { this.projectile = projectile; this.hitEntity = hitEntity; }

    public Projectile getEntity() { return projectile; }

    public Entity getHitEntity() { return hitEntity; }
}
