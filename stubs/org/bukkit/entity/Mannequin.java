// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.profile.PlayerProfile;

/** A player-shaped figure showing the skin of a profile. */
public class Mannequin extends LivingEntity {
    private PlayerProfile profile;

    public Mannequin(Location at) { super(at); }

    public PlayerProfile getPlayerProfile() { return profile; }
    public void setPlayerProfile(PlayerProfile p) { profile = p; }
}
