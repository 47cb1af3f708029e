// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.command;

import java.util.List;

/** A command with its name, aliases and the plugin.yml settings. */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;
    private final String description;

    protected Command(String name, List<String> aliases, String permission, String usage, String description) {
        this.name = name; this.aliases = List.copyOf(aliases); this.permission = permission; this.usage = usage; this.description = description;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public String getPermission() { return permission; }

    public String getUsage() { return usage; }

    public String getDescription() { return description; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
