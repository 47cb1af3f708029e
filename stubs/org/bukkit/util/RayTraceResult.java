// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** Where a ray hit a block: the position, the block and the face it entered. */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
}
