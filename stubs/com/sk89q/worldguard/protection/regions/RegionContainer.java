// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldguard.protection.regions;

public class RegionContainer {
    public RegionQuery createQuery() { return new RegionQuery(); }
}
