// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.block;

import org.bukkit.profile.PlayerProfile;

/** State of a head block, carrying the profile whose skin it shows. */
public class Skull extends BlockState {
    public Skull(Block block) { super(block); }

    public void setOwnerProfile(PlayerProfile p) { profile = p; }
}
