// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

/** Meta of a firework rocket: its bursts and flight power. */
public class FireworkMeta extends ItemMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power = 1;

    /**
     * A null effect is stored here, whereas Bukkit's addEffect throws IllegalArgumentException for
     * null.
     */
    public void addEffect(FireworkEffect e) { effects.add(e); }
    public List<FireworkEffect> getEffects() { return List.copyOf(effects); }
    public boolean hasEffects() { return !effects.isEmpty(); }
    public int getPower() { return power; }

    public void setPower(int p) {
        if (p < 0 || p > 127) throw new IllegalArgumentException("power must be 0..127");
        power = p;
    }

    @Override public FireworkMeta clone() {
        FireworkMeta m = (FireworkMeta) super.clone();
        m.effects = new ArrayList<>(effects);
        return m;
    }

    @Override public boolean equals(Object o) {
        return super.equals(o) && effects.equals(((FireworkMeta) o).effects) && power == ((FireworkMeta) o).power;
    }
    @Override public int hashCode() { return super.hashCode() * 31 + effects.hashCode(); }
}
