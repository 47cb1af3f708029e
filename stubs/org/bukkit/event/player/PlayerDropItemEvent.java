// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player drops an item; the Item entity lies in the world. */
public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private final Item drop;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerDropItemEvent(Player player, Item drop) { super(player); this.drop = drop; }

    public Item getItemDrop() { return drop; }
}
