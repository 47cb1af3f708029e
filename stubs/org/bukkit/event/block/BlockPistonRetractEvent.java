// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A piston moves blocks; cancelled, nothing moves. */
public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public BlockPistonRetractEvent(Block piston, List<Block> blocks) { super(piston); this.blocks = blocks; }

    public List<Block> getBlocks() { return blocks; }
}
