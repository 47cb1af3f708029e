// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.profile;

import java.net.URL;
import java.util.Objects;

/** The skin of a player profile. */
public class PlayerTextures {
    private URL skin;

    public URL getSkin() { return skin; }

    public void setSkin(URL skin) { this.skin = skin; }

    public boolean isEmpty() { return skin == null; }

    PlayerTextures copy() {
        PlayerTextures t = new PlayerTextures();
        t.skin = skin;
        return t;
    }

    @Override public boolean equals(Object o) { return o instanceof PlayerTextures t && Objects.equals(String.valueOf(t.skin), String.valueOf(skin)); }

    @Override public int hashCode() { return String.valueOf(skin).hashCode(); }
}
