// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.command;

import java.util.List;

/** Suggests completions for the last argument; null means online player names. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
