// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.profile;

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

    /** No skin service is reachable here: completes at once with a copy of this profile. */
    public CompletableFuture<PlayerProfile> update() { return CompletableFuture.completedFuture(clone()); }

    @Override
    public PlayerProfile clone() {
        PlayerProfile p = new PlayerProfile(id, name);
        p.textures = textures.copy();
        return p;
    }
}
