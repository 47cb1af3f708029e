// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location loc) {
        return new Location(loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
    }
}
