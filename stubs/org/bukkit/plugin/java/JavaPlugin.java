// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandinServer;

/**
 * Base class of a plugin's main class. The stand-in server calls init(...) after creating it,
 * then setEnabled(true) (onEnable) and at shutdown setEnabled(false) (onDisable).
 */
public abstract class JavaPlugin implements Plugin {

    private StandinServer server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(StandinServer server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        // Bukkit uses a PluginLogger; here every record goes to the server log after the plugin
        // name, any level other than INFO gets a bracketed level prefix, and a thrown exception's
        // trace goes to standard error.
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : "[" + r.getLevel() + "] ";
                server.log(level + "[" + description.getName() + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    public void onEnable() { }

    public void onDisable() { }

    public final void setEnabled(boolean enable) {
        if (enable == enabled) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }

    @Override public final String getName() { return description.getName(); }

    public final PluginDescriptionFile getDescription() { return description; }

    public final File getDataFolder() { return dataFolder; }

    public final Logger getLogger() { return logger; }

    public final Server getServer() { return server; }

    /**
     * Bukkit returns null when the command it finds belongs to another plugin; this returns
     * whatever the server gives for the name, whichever plugin owns it.
     */
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    public final InputStream getResource(String name) { return loader.getResourceAsStream(name); }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException ignored) {
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
