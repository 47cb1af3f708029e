// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.profile;

import java.net.URL;

/** The skin of a player profile. */
public class PlayerTextures {
    private URL skin;

    public URL getSkin() { return skin; }

    public void setSkin(URL skin) { this.skin = skin; }

    PlayerTextures copy() {
        PlayerTextures t = new PlayerTextures();
        t.skin = skin;
        return t;
    }
}
