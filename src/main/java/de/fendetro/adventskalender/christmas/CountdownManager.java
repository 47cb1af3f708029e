/*
 * Counts the days until a configured month-day target in the plugin's time zone, builds the
 * matching message, and drives one shared boss bar while inside the show window. start stops any
 * earlier run, then creates the bar and a timer that calls update. stop cancels the timer and
 * empties the bar. toggle stores a per-player hide flag and refreshes at once. onJoin adds a
 * joining player to the bar and can send a delayed chat line.
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.Adventskalender;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Christmas-Countdown: liefert den Countdown-Text und zeigt optional eine
 * globale BossBar. Die BossBar erscheint erst show-days-before Tage vor dem
 * Zieldatum und laesst sich je Spieler togglen.
 */
public final class CountdownManager {

    private final ChristmasManager mgr;
    private final NamespacedKey offKey;
    /**
     * Bar and task are both null while stopped or disabled, and update returns early in that case.
     */
    private BossBar bar;
    private BukkitTask task;

    CountdownManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.offKey = new NamespacedKey(mgr.plugin(), "countdown_off");
    }

    void start() {
        stop();
        if (!mgr.cfg().getBoolean("countdown.enable", true)) {
            return;
        }
        bar = Bukkit.createBossBar("", BarColor.RED, BarStyle.SEGMENTED_10);
        // The first update comes after 40 ticks, then one every 600 ticks, so the title and
        // progress change at most every 30 seconds at 20 ticks per second.
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::update, 40L, 600L);
    }

    void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        if (bar != null) {
            bar.removeAll();
            bar = null;
        }
    }

    private LocalDate today() {
        return LocalDate.now(Adventskalender.getInstance().getZone());
    }

    /** Naechstes Zieldatum (countdown.target, Standard 12-24) in der konfigurierten Zeitzone. */
    private LocalDate target() {
        String t = mgr.cfg().getString("countdown.target", "12-24");
        String[] parts = t.split("-");
        int month = 12;
        int day = 24;
        try {
            // "12-24" gives month 12, day 24. If only the day fails to parse, the parsed month is
            // kept with day 24.
            month = Integer.parseInt(parts[0].trim());
            day = Integer.parseInt(parts[1].trim());
        } catch (Exception ignored) {
        }
        LocalDate today = today();
        LocalDate thisYear;
        try {
            thisYear = LocalDate.of(today.getYear(), month, day);
        } catch (Exception e) {
            // An impossible date such as "02-30" falls back to December 24.
            thisYear = LocalDate.of(today.getYear(), 12, 24);
        }
        // On the target day itself today is returned, giving 0 days; only the day after rolls over
        // to next year's date.
        return today.isAfter(thisYear) ? thisYear.plusYears(1) : thisYear;
    }

    /** Tage bis zum Zieldatum (0 = heute). */
    public int daysLeft() {
        // Never negative, because target() is always today or later.
        return (int) ChronoUnit.DAYS.between(today(), target());
    }

    /** true, wenn der Countdown gerade angezeigt wird (im Zeitfenster). */
    public boolean visible() {
        return mgr.cfg().getBoolean("countdown.enable", true)
                && daysLeft() <= mgr.cfg().getInt("countdown.show-days-before", 60);
    }

    /** Tage, bis der Countdown startet (0 = er laeuft schon). */
    public int daysUntilVisible() {
        // With 100 days left and a 60-day window this returns 40.
        return Math.max(0, daysLeft() - mgr.cfg().getInt("countdown.show-days-before", 60));
    }

    /** Countdown-Text. */
    public String text() {
        int d = daysLeft();
        if (d == 0) {
            return mgr.raw("countdown-today");
        }
        // 0 days uses the "today" text, 1 uses the singular key, and any other count uses the
        // plural key with %days% filled in.
        return mgr.raw(d == 1 ? "countdown-bossbar-one" : "countdown-bossbar")
                .replace("%days%", String.valueOf(d));
    }

    private boolean hiddenFor(Player p) {
        Byte b = p.getPersistentDataContainer().get(offKey, PersistentDataType.BYTE);
        // Only a stored byte of 1 hides the bar; no entry or 0 shows it.
        return b != null && b == 1;
    }

    /** @return der neue Zustand (true = Bossbar sichtbar) */
    public boolean toggle(Player p) {
        boolean nowHidden = !hiddenFor(p);
        p.getPersistentDataContainer().set(offKey, PersistentDataType.BYTE, (byte) (nowHidden ? 1 : 0));
        // Refreshes right away so the change shows without waiting for the next timer run.
        update();
        return !nowHidden;
    }

    private void update() {
        if (bar == null) {
            return;
        }
        boolean show = visible() && mgr.cfg().getBoolean("countdown.bossbar", true);
        if (!show) {
            bar.removeAll();
            return;
        }
        // Window length is at least 1 to avoid dividing by zero. With 60 days and 15 left,
        // progress is 1 - 15/60 = 0.75, clamped to 0..1.
        int showDays = Math.max(1, mgr.cfg().getInt("countdown.show-days-before", 60));
        bar.setTitle(text());
        bar.setProgress(Math.max(0, Math.min(1.0, 1.0 - (double) daysLeft() / showDays)));
        // Every online player is added or removed on each update, so the bar stays in line with
        // each player's stored flag.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (hiddenFor(p)) {
                bar.removePlayer(p);
            } else {
                bar.addPlayer(p);
            }
        }
    }

    /** Bossbar + optionale Join-Message beim Betreten. */
    public void onJoin(Player p) {
        if (!visible()) {
            return;
        }
        if (bar != null && mgr.cfg().getBoolean("countdown.bossbar", true) && !hiddenFor(p)) {
            bar.addPlayer(p);
        }
        if (mgr.cfg().getBoolean("countdown.join-message", true)) {
            // The message is sent 60 ticks after join and only if the player is still online.
            Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
                if (p.isOnline()) {
                    p.sendMessage(mgr.prefixed(text()));
                }
            }, 60L);
        }
    }
}
