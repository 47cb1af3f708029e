// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player has joined; the join message is then sent to everyone. */
public class PlayerJoinEvent extends PlayerEvent {
    private final String joinMessage;

    public PlayerJoinEvent(Player player, String joinMessage) { super(player); this.joinMessage = joinMessage; }

    public String getJoinMessage() { return joinMessage; }
}
