// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event;

/** Something that happened on the server, handed to listeners by the plugin manager. */
public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
