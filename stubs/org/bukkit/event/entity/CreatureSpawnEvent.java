// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A creature is about to be added to a world; cancelled, it is not. */
public class CreatureSpawnEvent extends Event implements Cancellable {
    public enum SpawnReason { CUSTOM, BUILD_SNOWMAN }

    private final LivingEntity entity;
    private final SpawnReason reason;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { this.entity = entity; this.reason = reason; }

    public LivingEntity getEntity() { return entity; }

    public SpawnReason getSpawnReason() { return reason; }
}
