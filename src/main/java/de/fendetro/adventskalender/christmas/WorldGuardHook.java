package de.fendetro.adventskalender.christmas;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.List;

import org.bukkit.Location;

/**
 * Kapselt den Zugriff auf WorldGuard, damit die Klassen nur geladen werden, wenn WorldGuard
 * installiert ist (ChristmasManager prueft das vorher).
 */
final class WorldGuardHook {

    private WorldGuardHook() {}

    /** true, wenn die Position in einer der Regionen (per ID) liegt. */
    static boolean inAnyRegion(Location loc, List<String> regionIds) {
        ApplicableRegionSet set = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .createQuery().getApplicableRegions(BukkitAdapter.adapt(loc));
        for (ProtectedRegion region : set) {
            for (String id : regionIds) {
                if (region.getId().equalsIgnoreCase(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
