package de.fendetro.adventskalender.christmas;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spielt die Weihnachtsmelodie ("Jingle Bells") mit Glockenklängen ab.
 * Lautstärke und Tempo über die Config einstellbar.
 */
final class SantaMelody {

    /** Melodie "Jingle Bells": {Halbton (0=C ... 7=G), Dauer in Einheiten}. */
    private static final int[][] JINGLE = {
            {4,2},{4,2},{4,4}, {4,2},{4,2},{4,4}, {4,2},{7,2},{0,3},{2,1},{4,8},
            {5,2},{5,2},{5,3}, {5,1},{5,2},{4,2},{4,2},{4,1},{4,1},
            {4,2},{2,2},{2,2},{4,2},{2,4},{7,4},
            {4,2},{4,2},{4,4}, {4,2},{4,2},{4,4}, {4,2},{7,2},{0,3},{2,1},{4,8},
            {5,2},{5,2},{5,3}, {5,1},{5,2},{4,2},{4,2},{4,1},{4,1},{7,2},{7,2},{5,2},{2,2},{0,8}
    };

    private final ChristmasManager mgr;
    private BukkitTask task;

    SantaMelody(ChristmasManager mgr) {
        this.mgr = mgr;
    }

    /** Spielt die Melodie einmal ab (stoppt eine laufende zuerst). */
    void play(World world) {
        stop();
        if (!mgr.cfg().getBoolean("santa.melody.enable", true)) return;
        final float volume = (float) mgr.cfg().getDouble("santa.melody.volume", 1.0);
        // false = nur in der Welt des Wichtels, true = alle Spieler
        final boolean everyone = mgr.cfg().getBoolean("santa.melody.everyone", false);
        // ticks per melody unit: smaller = faster
        final int tickPerUnit = Math.max(1, mgr.cfg().getInt("santa.melody.tempo", 3));

        // One-element arrays hold the counters, since the lambda cannot reassign local variables.
        final int[] pos = {0};
        final int[] wait = {0};
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), () -> {
            // Each note lasts n[1] * tickPerUnit ticks: the tick it plays plus the wait set below;
            // {4,2} at tempo 3 takes 6 ticks.
            if (wait[0]-- > 0) return;
            // The task cancels itself after the last note.
            if (pos[0] >= JINGLE.length) { stop(); return; } // eine Strophe, dann Stille
            int[] n = JINGLE[pos[0]++];
            // Equals 2^((n - 6) / 12): 0 gives about 0.707 and 7 about 1.059, inside the
            // note-block pitch range of 0.5 to 2.
            float pitch = (float) Math.pow(2, (n[0] - 6) / 12.0);
            for (Player p : (everyone ? Bukkit.getOnlinePlayers() : world.getPlayers())) {
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, SoundCategory.RECORDS, volume, pitch);
                // Each note layers a chime at half volume over the bell.
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, SoundCategory.RECORDS, volume * 0.5f, pitch);
            }
            wait[0] = n[1] * tickPerUnit - 1; // Notendauer
        }, 10L, 1L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
    }
}
