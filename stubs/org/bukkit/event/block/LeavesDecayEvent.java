// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** Leaves decay; cancelled, they stay. */
public class LeavesDecayEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public LeavesDecayEvent(Block block) { super(block); }
}
