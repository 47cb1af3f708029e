// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event;

/** An event whose outcome the server drops when a listener cancels it. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
