// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.profile.PlayerProfile;

/** Meta of a head item: the profile whose skin it shows. */
public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public boolean hasOwner() { return profile != null; }
    public PlayerProfile getOwnerProfile() { return profile; }
    public void setOwnerProfile(PlayerProfile p) { profile = p; }

    /** Profiles are compared by id, name and skin. */
    private static String id(PlayerProfile p) {
        return p == null ? null : p.getUniqueId() + "|" + p.getName() + "|" + p.getTextures().getSkin();
    }

    @Override public SkullMeta clone() { return (SkullMeta) super.clone(); }
    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(id(profile), id(((SkullMeta) o).profile)); }
    @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(id(profile)); }
}
