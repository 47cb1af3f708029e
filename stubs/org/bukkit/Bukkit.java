// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandinServer;

/** Static access to the running stand-in server. */
public final class Bukkit {
    private Bukkit() { }

    private static StandinServer s() { return StandinServer.get(); }

    public static PluginManager getPluginManager() { return s().getPluginManager(); }

    public static BukkitScheduler getScheduler() { return s().getScheduler(); }

    public static ConsoleCommandSender getConsoleSender() { return s().console(); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return s().command(sender, line); }

    public static int broadcastMessage(String message) { return s().broadcast(message); }

    public static Collection<Player> getOnlinePlayers() { return s().online(); }

    public static Player getPlayer(UUID id) {
        for (Player p : s().online()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public static Player getPlayerExact(String name) {
        for (Player p : s().online()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public static OfflinePlayer getOfflinePlayer(String name) { return s().offlinePlayer(name); }

    public static World getWorld(String name) { return s().world(name); }

    public static List<World> getWorlds() { return s().worlds(); }

    public static Entity getEntity(UUID id) {
        for (World w : s().worlds()) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return getPlayer(id);
    }

    /**
     * The colour, style and flags are ignored here, so the bar keeps only its title, unlike
     * Bukkit, whose bar is made with all of them.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bar = new BossBar(title);
        s().bossBars().add(bar);
        return bar;
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }

    public static PlayerProfile createPlayerProfile(UUID id, String name) { return new PlayerProfile(id, name); }

    public static PlayerProfile createPlayerProfile(String name) { return new PlayerProfile(null, name); }

    public static boolean addRecipe(Recipe recipe) { return s().addRecipe(recipe); }

    public static boolean removeRecipe(NamespacedKey key) { return s().recipes().remove(key) != null; }
}
