// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import standin.Inbox;
import standin.StandinServer;

/**
 * An online player. Messages go to {@link #inbox}; a permission is held when granted in
 * {@link #permissions} or when plugin.yml's default gives it (to ops or everyone).
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    public final Inbox inbox = new Inbox();
    public final Set<String> permissions = new HashSet<>();
    /** Particles and sounds sent to this player alone, counted by kind. */
    public final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    public final Map<Sound, Integer> sounds = new EnumMap<>(Sound.class);
    private boolean op, sneaking;

    public Player(String name, UUID id, World world) { super(world.getSpawnLocation(), id, name); }

    @Override public void sendMessage(String message) { inbox.message(message); }
    public Spigot spigot() { return inbox.spigot(); }
    public void setOp(boolean op) { this.op = op; }

    @Override public boolean hasPermission(String perm) {
        return permissions.contains(perm) || StandinServer.get().permissionDefault(perm, op);
    }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean s) { sneaking = s; }

    public void playSound(Location l, Sound s, float volume, float pitch) { sounds.merge(s, 1, Integer::sum); }
    public void playSound(Location l, Sound s, SoundCategory c, float volume, float pitch) { sounds.merge(s, 1, Integer::sum); }

    public void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz,
                              double extra) {
        particles.merge(p, Math.max(1, count), Integer::sum);
    }
}
