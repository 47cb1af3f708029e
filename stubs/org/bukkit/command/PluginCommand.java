// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A command declared in plugin.yml. Runs its executor after the plugin.yml permission check;
 * completes through its tab completer, or the executor when that is one, else player names.
 */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission, String usage, Plugin plugin) {
        super(name, permission, usage);
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here, and wraps executor exceptions in one; this stub
        // throws IllegalStateException and lets executor exceptions through.
        if (!plugin.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "': plugin disabled");
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // Bukkit defaults the executor to the owning plugin; here, if no executor was set, the
        // command fails.
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tc = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> out = tc == null ? null : tc.onTabComplete(sender, this, alias, args);
        if (out != null) return out;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        return names;
    }
}
