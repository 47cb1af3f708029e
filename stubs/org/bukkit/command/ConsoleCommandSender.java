// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.command;

import standin.Inbox;

/** The server console: may do everything; what it is sent lands in its inbox. */
public class ConsoleCommandSender implements CommandSender {
    public final Inbox inbox = new Inbox();

    @Override public void sendMessage(String message) { inbox.message(message); }

    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean hasPermission(String permission) { return true; }
}
