/*
 * Sends a server-wide greeting on configured calendar days and greets joining players on the same
 * days. start restores the last broadcast date from greetings.yml and schedules check every 30
 * seconds. check broadcasts at most once per date, saves that date and can shoot fireworks at each
 * online player. Fireworks made here carry the xmas_firework tag, which isOurs tests for.
 */
package de.fendetro.adventskalender.christmas;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/** Zeitgesteuerte Festtags-Grüße (einmal pro Tag, serverweit) plus Willkommen beim Beitritt. */
public final class GreetingManager {

    private final ChristmasManager mgr;
    private final File file;
    private final NamespacedKey fireworkKey;
    private String lastDate = "";
    private BukkitTask task;

    GreetingManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "greetings.yml");
        this.fireworkKey = new NamespacedKey(mgr.plugin(), "xmas_firework");
    }

    void start() {
        // Calling stop first means a repeated start never leaves two timers running.
        stop();
        if (file.exists())
            lastDate = YamlConfiguration.loadConfiguration(file).getString("last", "");
        // The first check runs after 200 ticks (10 s), then every 600 ticks (30 s).
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::check, 200L, 600L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    private LocalDate today() {
        return LocalDate.now(mgr.plugin().getZone());
    }

    private String keyForToday() {
        if (!mgr.cfg().getBoolean("greetings.enable", true)) return null;
        LocalDate d = today();
        // The month and day are zero-padded, so 24 December looks up "greetings.days.12-24"; the
        // value found is a message key, not the text itself.
        String md = String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth());
        return mgr.cfg().getString("greetings.days." + md);
    }

    private void check() {
        String key = keyForToday();
        // lastDate holds the ISO date of the last broadcast, such as 2024-12-24 in that format, so
        // each configured day fires once.
        if (key == null || today().toString().equals(lastDate)) return;
        // Erst wenn jemand online ist – so zählt auf einem leeren Server kein Tag verloren.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;
        lastDate = today().toString();
        YamlConfiguration y = new YamlConfiguration();
        y.set("last", lastDate);
        // A failed save is ignored; the in-memory date still blocks a repeat until the next start
        // reloads the older file.
        try { y.save(file); } catch (IOException ignored) { }

        Bukkit.broadcastMessage(mgr.prefixed(mgr.raw(key)));
        if (mgr.cfg().getBoolean("greetings.fireworks-on-broadcast", true))
            for (Player p : Bukkit.getOnlinePlayers()) fireworks(p);
    }

    public void onJoin(Player p) {
        String key = keyForToday();
        // Joining players are greeted on every configured day, whether or not today's broadcast
        // has already run.
        if (key == null) return;
        Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            if (!p.isOnline()) return;
            p.sendMessage(mgr.prefixed(mgr.raw(key)));
            if (mgr.cfg().getBoolean("greetings.join-fireworks", true)) fireworks(p);
        }, 80L);
    }

    public void fireworks(Player p) {
        Location at = p.getLocation().add(0, 8, 0);
        // The setup runs before the entity enters the world, so the effect and tag are in place
        // before detonate.
        Firework fw = p.getWorld().spawn(at, Firework.class, firework -> {
            FireworkMeta meta = firework.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.RED, Color.WHITE).withFade(Color.GREEN)
                    .flicker(true).trail(true).build());
            firework.setFireworkMeta(meta);
            firework.getPersistentDataContainer().set(fireworkKey, PersistentDataType.BYTE, (byte) 1);
        });
        fw.detonate(); // sofort explodieren lassen
    }

    public boolean isOurs(Entity e) {
        return e.getPersistentDataContainer().has(fireworkKey, PersistentDataType.BYTE);
    }
}
