// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** Meta of leather armour: its dye colour. */
public class LeatherArmorMeta extends ItemMeta {
    /** Colour of undyed leather. */
    public static final Color DEFAULT = Color.fromRGB(0xA06540);
    private Color color = DEFAULT;

    public Color getColor() { return color; }
    public void setColor(Color c) { color = c == null ? DEFAULT : c; }

    @Override public LeatherArmorMeta clone() { return (LeatherArmorMeta) super.clone(); }
    @Override public boolean equals(Object o) { return super.equals(o) && color.equals(((LeatherArmorMeta) o).color); }
    @Override public int hashCode() { return super.hashCode() * 31 + color.hashCode(); }
}
