// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.command;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import standin.Inbox;

/** Who sends a command and receives messages: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    /** Chat components and the action bar, written into the receiver's inbox. */
    class Spigot {
        private final Inbox inbox;

        public Spigot(Inbox inbox) { this.inbox = inbox; }

        public void sendMessage(BaseComponent... components) { inbox.component(ChatMessageType.CHAT, components); }

        public void sendMessage(ChatMessageType type, BaseComponent... components) { inbox.component(type, components); }
    }
}
