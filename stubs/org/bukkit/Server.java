// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** The server as a plugin sees it through getServer(); standin.StandinServer is the one implementation. */
public abstract class Server {
    public abstract PluginManager getPluginManager();
}
