// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.block.data;

import org.bukkit.Material;

/** Material and properties of a block. */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }

    /** Properties as "key=value" pairs, empty for none. */
    protected String properties() { return ""; }

    public String getAsString() {
        String p = properties();
        return "minecraft:" + material.name().toLowerCase() + (p.isEmpty() ? "" : "[" + p + "]");
    }

    @Override public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public String toString() { return getAsString(); }
}
