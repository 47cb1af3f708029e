// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player chats; not cancelled, the server sends the line to the recipients. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private final String format = "<%1$s> %2$s";
    private final Set<Player> recipients;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
        super(player); this.message = message; this.recipients = recipients;
    }

    public String getMessage() { return message; }

    public String getFormat() { return format; }

    public Set<Player> getRecipients() { return recipients; }
}
