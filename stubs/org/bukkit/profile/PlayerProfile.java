// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.profile;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** A player profile: UUID, name and textures (skin URL), as used for heads and mannequins. */
public class PlayerProfile {
    private final UUID id;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("UUID or name required");
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return name; }

    /** A copy: changes take effect through setTextures. */
    public PlayerTextures getTextures() { return textures.copy(); }

    public void setTextures(PlayerTextures textures) { this.textures = textures == null ? new PlayerTextures() : textures.copy(); }

    public boolean isComplete() { return id != null && name != null; }

    /** No skin service is reachable here: completes at once with a copy of this profile. */
    public CompletableFuture<PlayerProfile> update() { return CompletableFuture.completedFuture(clone()); }

    @Override
    public PlayerProfile clone() {
        PlayerProfile p = new PlayerProfile(id, name);
        p.textures = textures.copy();
        return p;
    }

    @Override public boolean equals(Object o) {
        return o instanceof PlayerProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name) && p.textures.equals(textures);
    }

    @Override public int hashCode() { return Objects.hash(id, name, textures); }
}
