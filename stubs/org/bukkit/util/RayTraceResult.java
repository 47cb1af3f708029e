// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** Where a ray hit a block: the block and the face it entered. */
public class RayTraceResult {
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Block hitBlock, BlockFace hitBlockFace) {
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
}
