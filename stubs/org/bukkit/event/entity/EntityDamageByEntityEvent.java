// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** One entity damages another; cancelled, no damage is done. */
public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private final Entity damager;
    private final double damage;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityDamageByEntityEvent(Entity damager, double damage) { this.damager = damager; this.damage = damage; }

    public Entity getDamager() { return damager; }

    public double getDamage() { return damage; }
}
