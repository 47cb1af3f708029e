/*
 * Runs a festive market of stall villagers built from the config sections under market.stalls.
 * Each stall is tagged with its id in persistent data and frozen with AI off; its trades are built
 * from config by applyTrades. The same tag lets refreshAll rebuild trades for loaded stalls and
 * lets removeNearest find them. Separately, one market spawn location is kept in market.yml,
 * written by setSpawn and loaded lazily by spawn().
 */
package de.fendetro.adventskalender.christmas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;

/**
 * Festlicher Markt: eingefrorene Villager mit konfigurierbaren Berufen und eigenen
 * Trades, die als MerchantRecipe-Liste gesetzt werden. Das ignoreDiscounts-Flag
 * wird per Reflection gesetzt und still uebersprungen, wo es fehlt.
 */
public final class MarketManager {

    private final ChristmasManager mgr;
    /**
     * The tag's string value is the stall id; its presence alone marks a villager as a stall.
     */
    private final NamespacedKey stallKey;
    private final File spawnFile;
    /**
     * Null when unset, when the file is missing or when its world is not loaded.
     */
    private Location spawn;

    MarketManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.spawnFile = new File(mgr.plugin().getDataFolder(), "market.yml");
        this.stallKey = new NamespacedKey(mgr.plugin(), "market_stall");
    }

    /**
     * Resets the cache first so a failed load leaves no stale location; an unknown world name
     * yields null.
     */
    void load() {
        spawn = null;
        if (!spawnFile.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(spawnFile);
        World w = Bukkit.getWorld(y.getString("spawn.world", ""));
        if (w == null) return;
        spawn = new Location(w, y.getDouble("spawn.x"), y.getDouble("spawn.y"), y.getDouble("spawn.z"),
                (float) y.getDouble("spawn.yaw"), (float) y.getDouble("spawn.pitch"));
    }

    public Location spawn() {
        // Reloads when nothing is cached or the cached world is unloaded, so a world loaded later
        // is picked up; the clone keeps callers from moving the cached location.
        if (spawn == null || !spawn.isWorldLoaded()) load();
        return spawn == null ? null : spawn.clone();
    }

    public void clearSpawn() {
        // Clears the cache and the file, so the next spawn() reload also finds nothing.
        spawn = null;
        if (spawnFile.exists()) spawnFile.delete();
    }

    public void setSpawn(Location l) {
        // Cloned so later changes to the caller's location leave the cache alone; the file is
        // rewritten with only the spawn keys.
        spawn = l.clone();
        YamlConfiguration y = new YamlConfiguration();
        y.set("spawn.world", l.getWorld().getName());
        y.set("spawn.x", l.getX());
        y.set("spawn.y", l.getY());
        y.set("spawn.z", l.getZ());
        y.set("spawn.yaw", l.getYaw());
        y.set("spawn.pitch", l.getPitch());
        try {
            y.save(spawnFile);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("market.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    public Set<String> stallIds() {
        ConfigurationSection s = mgr.cfg().getConfigurationSection("market.stalls");
        // With no stalls section an empty set is returned rather than null.
        return s == null ? new LinkedHashSet<>() : s.getKeys(false);
    }

    public boolean isStall(Entity e) {
        return e.getPersistentDataContainer().has(stallKey, PersistentDataType.STRING);
    }

    /**
     * Returns false without spawning when the id has no config section; trades are set after the
     * tagged villager exists.
     */
    public boolean spawn(Location loc, String id) {
        ConfigurationSection s = mgr.cfg().getConfigurationSection("market.stalls." + id);
        if (s == null) return false;
        World w = loc.getWorld();
        Villager v = w.spawn(loc, Villager.class, vill -> {
            vill.setAI(false);
            vill.setInvulnerable(true);
            vill.setPersistent(true);
            vill.setRemoveWhenFarAway(false);
            vill.setSilent(true);
            vill.setCustomName(ChristmasManager.color(s.getString("name", "&6Markt")));
            vill.setCustomNameVisible(true);
            vill.setVillagerType(Villager.Type.SNOW);
            vill.setProfession(profession(s.getString("profession", "LIBRARIAN")));
            vill.setVillagerLevel(5);
            // refreshAll reads this id back to find the stall's trades.
            vill.getPersistentDataContainer().set(stallKey, PersistentDataType.STRING, id);
        });
        applyTrades(v, id);
        return true;
    }

    @SuppressWarnings("deprecation")
    private static Villager.Profession profession(String name) {
        // The config name is lower-cased into a minecraft key. An unknown profession, or a name
        // that is no valid key, falls back to librarian.
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(java.util.Locale.ROOT));
        Villager.Profession p = key == null ? null : Registry.VILLAGER_PROFESSION.get(key);
        return p != null ? p : Villager.Profession.LIBRARIAN;
    }

    /**
     * Each trade map needs give and price; an unparseable give is logged and that trade skipped.
     */
    private void applyTrades(Villager v, String id) {
        List<MerchantRecipe> recipes = new ArrayList<>();
        for (Map<?, ?> t : mgr.cfg().getMapList("market.stalls." + id + ".trades")) {
            ItemStack give = ChristmasManager.parseItem(String.valueOf(t.get("give")));
            if (give == null) {
                mgr.plugin().getLogger().warning("Markt '" + id + "': ungueltiges Item '" + t.get("give") + "'");
                continue;
            }
            // Starts at 0 uses and allows 100000, with no experience reward and a price multiplier
            // of 0.
            MerchantRecipe r = new MerchantRecipe(give, 0, 100000, false, 0, 0);
            Object price = t.get("price");
            int added = 0;
            // A villager trade takes at most two ingredients, so only the first two parseable
            // entries count: [a, bad, b, c] yields a and b. Unparseable entries are skipped
            // without a warning.
            if (price instanceof List<?> list) {
                for (Object o : list) {
                    ItemStack ingredient = ChristmasManager.parseItem(String.valueOf(o));
                    if (ingredient != null && added < 2) {
                        r.addIngredient(ingredient);
                        added++;
                    }
                }
            } else if (price != null) {
                ItemStack ingredient = ChristmasManager.parseItem(String.valueOf(price));
                if (ingredient != null) {
                    r.addIngredient(ingredient);
                    added++;
                }
            }
            if (added == 0) continue; // ohne Zutat waere der Trade gratis
            try { // damit Hero-of-the-Village-Rabatte den Preis nicht veraendern
                r.getClass().getMethod("setIgnoreDiscounts", boolean.class).invoke(r, true);
            } catch (Throwable ignored) {
            }
            recipes.add(r);
        }
        // Replaces the whole list, so trades dropped from config vanish; if every trade is invalid
        // the villager has none.
        v.setRecipes(recipes);
    }

    /** Setzt die Trades aller stehenden Haendler neu aus der Config. */
    public void refreshAll() {
        // Only entities currently loaded in each world are visited.
        for (World w : Bukkit.getWorlds())
            for (Villager v : w.getEntitiesByClass(Villager.class)) {
                String id = v.getPersistentDataContainer().get(stallKey, PersistentDataType.STRING);
                // Tagged villagers whose id was removed from config keep their current trades.
                if (id != null && mgr.cfg().getConfigurationSection("market.stalls." + id) != null)
                    applyTrades(v, id);
            }
    }

    /**
     * Searches a box extending radius along each axis around the player and removes the stall with
     * the smallest squared distance, which orders the same as true distance without a square root;
     * returns false when none is found.
     */
    public boolean removeNearest(Player p, double radius) {
        Villager best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
            if (e instanceof Villager v && isStall(v)) {
                double d = v.getLocation().distanceSquared(p.getLocation());
                if (d < bestDist) {
                    bestDist = d;
                    best = v;
                }
            }
        }
        if (best == null) return false;
        best.remove();
        return true;
    }
}
