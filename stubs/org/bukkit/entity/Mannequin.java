// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.profile.PlayerProfile;

/** A player-shaped figure showing the skin of a profile. */
public class Mannequin extends LivingEntity {
    public Mannequin(Location at) { super(at); }

    public void setPlayerProfile(PlayerProfile p) { }
}
