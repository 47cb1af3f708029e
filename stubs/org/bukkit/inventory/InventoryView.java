// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

/** What a player looks at: the open (top) inventory above the own (bottom) one. */
public class InventoryView {
    private final Inventory top, bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
}
