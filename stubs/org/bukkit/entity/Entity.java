// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.persistence.PersistentDataContainer;

import standin.StandinServer;

/**
 * Something in a world. Made by World.spawn (which adds it) with the (Location) constructor;
 * entities are the same when their UUIDs are.
 */
public class Entity {
    private final UUID id;
    private Location loc;
    private final long born;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private boolean persistent = true, invulnerable, removed;
    private String customName;

    public Entity(Location at) { this(at, UUID.randomUUID()); }

    protected Entity(Location at, UUID id) {
        this.id = id;
        this.loc = at.clone();
        StandinServer s = StandinServer.get();
        this.born = s == null ? 0 : s.currentTick();
    }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return EntityType.of(getClass()); }
    public World getWorld() { return loc.getWorld(); }
    /** A copy of the position. */
    public Location getLocation() { return loc.clone(); }
    public int getTicksLived() { StandinServer s = StandinServer.get(); return s == null ? 0 : (int) (s.currentTick() - born); }

    public boolean teleport(Location to) {
        World from = getWorld();
        loc = to.clone();
        if (from != to.getWorld() && !(this instanceof Player) && isValid()) {
            from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        // Always gives true here, while a real server's teleport returns false when the move
        // fails, for example when a listener cancels the teleport event.
        return true;
    }

    /** The side the entity looks to: yaw 0 is south (+Z), 90 west, 180 north, 270 east. */
    public BlockFace getFacing() {
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[Math.round(loc.getYaw() / 90f) & 3];
    }

    /** Still in its world (spawned and not removed). */
    public boolean isValid() { return !removed && getWorld().getEntities().contains(this); }
    public boolean isDead() { return !isValid(); }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(loc, dx, dy, dz));
        out.remove(this);
        return out;
    }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean p) { persistent = p; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean i) { invulnerable = i; }
    /**
     * Gravity, silence and name visibility are dropped by this stub and not stored, while a real
     * entity keeps them and applies them to how it moves, sounds and shows its name.
     */
    public void setGravity(boolean g) { }
    public void setSilent(boolean s) { }
    public String getCustomName() { return customName; }
    public void setCustomName(String n) { customName = n; }
    public void setCustomNameVisible(boolean v) { }
    public String getName() { return customName != null ? customName : getType().name(); }

    @Override public boolean equals(Object o) { return o instanceof Entity e && e.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + " @ " + loc + "}"; }
}
