// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Snow extends BlockData {
    private int layers = 1;

    public Snow(Material m) { super(m); }

    public int getLayers() { return layers; }

    public void setLayers(int n) {
        if (n < 1 || n > 8) throw new IllegalArgumentException("layers must be 1..8");
        layers = n;
    }

    @Override protected String properties() { return "layers=" + layers; }
}
