// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;
import java.util.List;

public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;

    public ApplicableRegionSet(List<ProtectedRegion> regions) { this.regions = regions; }

    public Iterator<ProtectedRegion> iterator() { return regions.iterator(); }
}
