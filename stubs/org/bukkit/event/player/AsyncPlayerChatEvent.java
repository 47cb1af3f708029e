// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player chats; not cancelled, the server sends the line to the recipients. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public AsyncPlayerChatEvent(boolean async, Player player, String message, Set<Player> recipients) {
        super(player, async); this.message = message; this.recipients = recipients;
    }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getFormat() { return format; }

    public void setFormat(String format) { this.format = format; }

    public Set<Player> getRecipients() { return recipients; }
}
