// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.command;

/** Runs a command; false makes the server show the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
