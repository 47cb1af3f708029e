// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An explosion; the blocks left in blockList() are destroyed. */
public class EntityExplodeEvent extends Event implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityExplodeEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
}
