// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** The cursor item is dragged over raw slots of an open view; cancelled, nothing is placed. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final Inventory top;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public InventoryDragEvent(Inventory top) { this.top = top; }

    public Inventory getInventory() { return top; }
}
