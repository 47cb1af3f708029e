// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The cursor item is dragged over raw slots of an open view; cancelled, nothing is placed. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final Player who;
    private final Inventory top;
    private final Set<Integer> rawSlots;
    private final ItemStack cursor;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public InventoryDragEvent(Player who, Inventory top, Set<Integer> rawSlots, ItemStack cursor) {
        this.who = who; this.top = top; this.rawSlots = rawSlots; this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return who; }

    public Inventory getInventory() { return top; }

    public Set<Integer> getRawSlots() { return rawSlots; }

    public ItemStack getOldCursor() { return cursor; }
}
