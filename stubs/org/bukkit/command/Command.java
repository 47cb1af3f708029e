// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.command;

/** A command with its name and the plugin.yml settings. */
public abstract class Command {
    private final String name;
    private final String permission;
    private final String usage;

    protected Command(String name, String permission, String usage) {
        this.name = name; this.permission = permission; this.usage = usage;
    }

    public String getName() { return name; }

    public String getPermission() { return permission; }

    public String getUsage() { return usage; }
}
