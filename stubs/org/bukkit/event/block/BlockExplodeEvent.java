// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block explodes; the blocks left in blockList() are destroyed. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public BlockExplodeEvent(Block block, List<Block> blocks) { super(block); this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
}
