// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

import java.util.UUID;

import standin.StandinServer;

/** A player known by name and UUID, online or not. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    /** True once a player with this UUID has joined the server. */
    default boolean hasPlayedBefore() { return StandinServer.get().hasPlayedBefore(getUniqueId()); }

    default boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) != null; }
}
