// Stand-in server (not part of the plugin): what one receiver (player or console) was sent.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Chat lines as legacy text, action bar lines, and chat components as sent. */
public final class Inbox {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<String> actionBars = new CopyOnWriteArrayList<>();
    public final List<BaseComponent[]> components = new CopyOnWriteArrayList<>();

    public void message(String text) { messages.add(text); }

    public void component(ChatMessageType type, BaseComponent... parts) {
        String text = BaseComponent.toLegacyText(parts);
        if (type == ChatMessageType.ACTION_BAR) {
            actionBars.add(text);
        } else {
            components.add(parts);
            messages.add(text);
        }
    }

    public CommandSender.Spigot spigot() { return new CommandSender.Spigot(this); }

    public String last() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }

    /** True when a chat line contains the part, both compared without § colour codes. */
    public boolean contains(String part) {
        String p = ChatColor.stripColor(part);
        for (String m : messages) if (ChatColor.stripColor(m).contains(p)) return true;
        return false;
    }

    public void clear() {
        messages.clear();
        actionBars.clear();
        components.clear();
    }

    @Override public String toString() { return String.join("\n", messages); }
}
