// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * A click in an open inventory view. Raw slots below the top inventory's size are in the top
 * inventory; the rest are the player's own (27 main slots 9-35, then the hotbar 0-8).
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final Player who;
    private final Inventory top;
    private final int rawSlot;
    private final boolean right;
    private final boolean shift;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public InventoryClickEvent(Player who, Inventory top, int rawSlot, boolean right, boolean shift) {
        this.who = who; this.top = top; this.rawSlot = rawSlot; this.right = right; this.shift = shift;
    }

    public HumanEntity getWhoClicked() { return who; }

    public Inventory getInventory() { return top; }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top : who.getInventory();
    }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() {
        if (rawSlot < top.getSize()) return rawSlot;
        int s = rawSlot - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }

    public boolean isRightClick() { return right; }

    public boolean isShiftClick() { return shift; }
}
