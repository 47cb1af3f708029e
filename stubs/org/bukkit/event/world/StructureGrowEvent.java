// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.world;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A tree or other structure grows at a location; cancelled, nothing grows. */
public class StructureGrowEvent extends Event implements Cancellable {
    private final Location location;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public StructureGrowEvent(Location location) { this.location = location; }

    public Location getLocation() { return location; }
}
