// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowman;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerProfile;

import standin.StandinServer;

/**
 * A flat world with every chunk loaded: bedrock at y -64, stone up to 59, dirt 60 to 63, grass at
 * {@link #GROUND}, air above. Changed blocks are kept by position; particles and sounds are counted.
 */
public class World {
    public static final int GROUND = 64;

    private final String name;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, PlayerProfile> skulls = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /** Particles spawned in this world, summed by kind (a count of 0 counts as one). */
    public final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    /** Sounds played in this world, by kind. */
    public final Map<Sound, Integer> sounds = new EnumMap<>(Sound.class);

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    // --- blocks ---

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    private static long key(int x, int y, int z) {
        return (x & 0x3FFFFFFL) << 38 | (z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    /** Stand-in storage: the data at a position, as set or as the flat ground has it (shared, not a copy). */
    public BlockData blockData(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        if (d != null) return d;
        Material m = y > GROUND || y < -64 ? Material.AIR : y == GROUND ? Material.GRASS_BLOCK
                : y >= GROUND - 4 ? Material.DIRT : y > -64 ? Material.STONE : Material.BEDROCK;
        return m.createBlockData();
    }

    /** Stand-in storage: the head profile of a player head block, or null. */
    public PlayerProfile skullAt(int x, int y, int z) { return skulls.get(key(x, y, z)); }

    /** Stand-in storage: sets a block (the data is kept as given) and its head profile. */
    public void setBlock(int x, int y, int z, BlockData data, PlayerProfile skull) {
        long k = key(x, y, z);
        blocks.put(k, data);
        if (skull == null) skulls.remove(k);
        else skulls.put(k, skull);
    }

    // --- entities ---

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        StandinServer s = StandinServer.get();
        if (s != null) for (Player p : s.online()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** Spawned entities that are still there, and the online players in this world. */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        out.addAll(getPlayers());
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    /** Entities whose position lies in the box of half sizes dx, dy, dz around l. */
    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location p = e.getLocation();
            if (Math.abs(p.getX() - l.getX()) <= dx && Math.abs(p.getY() - l.getY()) <= dy
                    && Math.abs(p.getZ() - l.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public <T extends Entity> T spawn(Location l, Class<T> cls, Consumer<? super T> setup) {
        return spawn(l, cls, CreatureSpawnEvent.SpawnReason.CUSTOM, setup);
    }

    /**
     * Stand-in: makes the entity, runs setup on it, then (for living entities) fires a
     * CreatureSpawnEvent with the reason and adds the entity unless the event was cancelled.
     */
    public <T extends Entity> T spawn(Location l, Class<T> cls, CreatureSpawnEvent.SpawnReason reason,
                                      Consumer<? super T> setup) {
        Location at = l.clone();
        at.setWorld(this);
        T e;
        try {
            e = cls.getConstructor(Location.class).newInstance(at);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot spawn " + cls.getSimpleName(), ex);
        }
        if (setup != null) setup.accept(e);
        if (e instanceof LivingEntity le) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, reason);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) return e;
        }
        addEntity(e);
        return e;
    }

    /** Stand-in: puts an entity into this world's list (spawn and teleport use it). */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }

    /** Stand-in: takes an entity out of this world's list. */
    public void removeEntity(Entity e) { entities.remove(e); }

    public Item dropItem(Location l, ItemStack stack) {
        ItemStack copy = stack.clone();
        return spawn(l, Item.class, i -> i.setItemStack(copy));
    }

    public Item dropItemNaturally(Location l, ItemStack stack) { return dropItem(l, stack); }

    // --- effects (counted) ---

    public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra) {
        particles.merge(p, Math.max(1, count), Integer::sum);
    }

    public void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz,
                              double extra) {
        particles.merge(p, Math.max(1, count), Integer::sum);
    }

    public <T> void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy,
                                  double oz, double extra, T data) {
        particles.merge(p, Math.max(1, count), Integer::sum);
    }

    public void playSound(Location l, Sound s, float volume, float pitch) { sounds.merge(s, 1, Integer::sum); }

    public void playSound(Location l, Sound s, SoundCategory c, float volume, float pitch) {
        sounds.merge(s, 1, Integer::sum);
    }

    /** One server tick: snowmen with AI leave snow on the ground they stand on, as on a cold server. */
    public void tick() {
        for (Entity e : new ArrayList<>(entities)) {
            if (!(e instanceof Snowman s) || !s.hasAI()) continue;
            Block b = getBlockAt(s.getLocation());
            if (!b.getType().isAir() || !b.getRelative(BlockFace.DOWN).getType().isSolid()) continue;
            BlockState snow = new BlockState(b, Material.SNOW.createBlockData());
            EntityBlockFormEvent ev = new EntityBlockFormEvent(s, b, snow);
            Bukkit.getPluginManager().callEvent(ev);
            if (!ev.isCancelled()) snow.update(true);
        }
    }
}
