// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.standin.Regions;

import java.util.List;
import java.util.stream.Collectors;

public class RegionQuery {
    /** The regions whose box holds the location, in the location's world. */
    public ApplicableRegionSet getApplicableRegions(Location loc) {
        List<ProtectedRegion> hits = Regions.all().stream().filter(r -> r.contains(loc)).collect(Collectors.toList());
        return new ApplicableRegionSet(hits);
    }
}
