// Stand-in for WorldGuard/WorldEdit (only what WorldGuardHook calls), not part of the plugin.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public class WorldGuardPlatform {
    private final RegionContainer container = new RegionContainer();

    public RegionContainer getRegionContainer() { return container; }
}
