// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity forms a block (a snowman's snow trail); cancelled, the block is not formed. */
public class EntityBlockFormEvent extends BlockEvent implements Cancellable {
    private final Entity entity;
    private final BlockState newState;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityBlockFormEvent(Entity entity, Block block, BlockState newState) { super(block); this.entity = entity; this.newState = newState; }

    public Entity getEntity() { return entity; }

    public BlockState getNewState() { return newState; }
}
