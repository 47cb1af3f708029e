// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player shears an entity; cancelled, nothing is sheared. */
public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerShearEntityEvent(Player player, Entity entity) { super(player); this.entity = entity; }

    public Entity getEntity() { return entity; }
}
