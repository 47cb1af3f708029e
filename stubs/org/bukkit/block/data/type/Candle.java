// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Candle extends BlockData {
    private boolean lit;
    private int candles = 1;

    public Candle(Material m) { super(m); }

    public boolean isLit() { return lit; }
    public void setLit(boolean l) { lit = l; }

    public void setCandles(int n) {
        if (n < 1 || n > 4) throw new IllegalArgumentException("candles must be 1..4");
        candles = n;
    }

    @Override protected String properties() { return "candles=" + candles + ",lit=" + lit; }
}
