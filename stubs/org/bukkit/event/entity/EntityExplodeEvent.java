// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity (or nothing, for a plain explosion) explodes; the blocks left in blockList() are destroyed. */
public class EntityExplodeEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Location location;
    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks, float yield) {
        this.entity = entity; this.location = location; this.blocks = blocks; this.yield = yield;
    }

    public Entity getEntity() { return entity; }

    public Location getLocation() { return location; }

    public List<Block> blockList() { return blocks; }

    public float getYield() { return yield; }
}
