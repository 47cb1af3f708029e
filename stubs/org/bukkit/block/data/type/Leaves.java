// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Leaves extends BlockData {
    private boolean persistent;

    public Leaves(Material m) { super(m); }

    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean p) { persistent = p; }
    @Override protected String properties() { return "persistent=" + persistent; }
}
