// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldguard.standin;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

/** The stand-in's region store: tests and the start command's "region" line define regions here. */
public final class Regions {
    private static final Map<String, ProtectedRegion> REGIONS = new ConcurrentHashMap<>();

    private Regions() {}

    public static void define(String id, World world, double x1, double y1, double z1, double x2, double y2, double z2) {
        ProtectedRegion r = new ProtectedRegion(id, world.getName(), x1, y1, z1, x2, y2, z2);
        REGIONS.put(r.getId(), r);
    }

    public static void clear() { REGIONS.clear(); }

    public static Collection<ProtectedRegion> all() { return REGIONS.values(); }
}
