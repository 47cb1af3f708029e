package de.fendetro.adventskalender;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fragt asynchron die neueste Versionsnummer der Ressource ab. Die Adresse steht in der
 * config.yml unter update_checker.url (%id% wird durch die Ressourcen-ID ersetzt).
 */
public final class UpdateChecker {

    private final JavaPlugin plugin;
    private final int resourceId;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    /** Liefert die Version an den Consumer; ein Fehler wird nur geloggt. */
    public void getVersion(Consumer<String> consumer) {
        String url = plugin.getConfig().getString("update_checker.url", "https://api.spigotmc.org/legacy/update.php?resource=%id%")
                .replace("%id%", String.valueOf(resourceId));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URLConnection con = URI.create(url).toURL().openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                try (InputStream in = con.getInputStream()) {
                    String version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (!version.isEmpty()) consumer.accept(version);
                }
            } catch (IOException | IllegalArgumentException e) {
                plugin.getLogger().warning("Update-Pruefung fehlgeschlagen: " + e.getMessage());
            }
        });
    }
}
