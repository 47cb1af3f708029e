package de.fendetro.adventskalender.christmas;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Event-Quiz: Frage im Chat, die erste richtige Antwort gewinnt.
 * Bleibt eine richtige Antwort aus, endet die Runde nach einer Frist.
 */
public final class QuizManager {

    private final ChristmasManager mgr;
    /**
     * Chat calls onChat off the main thread, so these fields are volatile. active is written last
     * in ask() so the other fields are visible first.
     */
    private volatile boolean active;
    private volatile java.util.List<String> answers = java.util.List.of();
    private volatile java.util.List<java.util.Map<?, ?>> rewards = java.util.List.of();
    /** Angezeigte Antwort für Timeout- und Sieg-Meldung. */
    private String shownAnswer = "";
    /** Gegen den Doppelsieg-Wettlauf: nur EIN Spieler gewinnt die Runde. */
    private final java.util.concurrent.atomic.AtomicBoolean answered =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    private BukkitTask timeoutTask;
    private BukkitTask autoTask;
    private int lastIndex = -1;

    QuizManager(ChristmasManager mgr) {
        this.mgr = mgr;
    }

    public boolean isActive() {
        return active;
    }

    void start() {
        stop();
        if (!mgr.cfg().getBoolean("quiz.auto.enable", false)) return;
        // Minutes to ticks at 20 per second: 20 minutes gives 24000. The minimum is 1 minute.
        long ticks = 20L * 60 * Math.max(1, mgr.cfg().getInt("quiz.auto.interval-minutes", 20));
        autoTask = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), () -> {
            int min = mgr.cfg().getInt("quiz.auto.min-players", 2);
            if (!active && Bukkit.getOnlinePlayers().size() >= min) ask(-1);
        }, ticks, ticks);
    }

    void stop() {
        if (autoTask != null) autoTask.cancel();
        autoTask = null;
        // Also ends a running round, without a timeout message.
        cancelRound();
    }

    private void cancelRound() {
        active = false;
        if (timeoutTask != null) timeoutTask.cancel();
        timeoutTask = null;
    }

    public int questionCount() {
        return mgr.cfg().getMapList("quiz.questions").size();
    }

    /** Stellt eine Frage (index außerhalb der Liste = zufällig, nicht dieselbe wie zuletzt). */
    public boolean ask(int index) {
        if (active) return false;
        java.util.List<java.util.Map<?, ?>> questions = mgr.cfg().getMapList("quiz.questions");
        if (questions.isEmpty()) return false;
        int i = index;
        // Any out-of-range index, such as -1 from the auto timer, picks at random. The last
        // question is never repeated unless it is the only one.
        if (i < 0 || i >= questions.size()) {
            do {
                i = ChristmasManager.RANDOM.nextInt(questions.size());
            } while (questions.size() > 1 && i == lastIndex);
        }
        lastIndex = i;
        java.util.Map<?, ?> q = questions.get(i);

        // Answers are normalized here and chat in onChat, so both sides compare in the same form.
        java.util.List<String> ans = new java.util.ArrayList<>();
        Object a = q.get("a");
        if (a instanceof java.util.List<?> list) {
            for (Object o : list) ans.add(normalize(String.valueOf(o)));
        } else if (a != null) {
            ans.add(normalize(String.valueOf(a)));
        }
        // A question with no answer is not asked, and the call returns false.
        if (ans.isEmpty()) return false;

        java.util.List<java.util.Map<?, ?>> rw = new java.util.ArrayList<>();
        Object r = q.get("reward");
        if (r instanceof java.util.List<?> rl) {
            for (Object o : rl) if (o instanceof java.util.Map<?, ?> m) rw.add(m);
        }
        if (rw.isEmpty()) rw = mgr.cfg().getMapList("quiz.default-reward");

        // The raw first answer is shown, not the normalized one.
        String shown = a instanceof java.util.List<?> l && !l.isEmpty()
                ? String.valueOf(l.get(0)) : String.valueOf(a);
        answers = ans;
        rewards = rw;
        shownAnswer = shown;
        // Erst NACH dem Befüllen aktivieren – Async-Chat darf keine halbe Runde lesen.
        answered.set(false);
        active = true;

        // The minimum is 5 s; 30 s gives 600 ticks.
        final int seconds = Math.max(5, mgr.cfg().getInt("quiz.answer-seconds", 30));
        Bukkit.broadcastMessage(mgr.msg("quiz-question", "%question%",
                String.valueOf(q.get("q")), "%time%", String.valueOf(seconds)));

        timeoutTask = Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            // Does nothing if the round already ended through a win or skip, or was just won.
            if (!active || !answered.compareAndSet(false, true)) return;
            cancelRound();
            Bukkit.broadcastMessage(mgr.msg("quiz-timeout", "%answer%", shownAnswer));
        }, seconds * 20L);
        return true;
    }

    /** Beendet die laufende Frage ohne Sieger. */
    public boolean skip() {
        if (!active || !answered.compareAndSet(false, true)) return false;
        cancelRound();
        Bukkit.broadcastMessage(mgr.msg("quiz-timeout", "%answer%", shownAnswer));
        return true;
    }

    /** Kleinschreiben, Umlaute/Akzente glätten, Satzzeichen raus. */
    private static String normalize(String s) {
        // Umlauts are spelled out before NFD, which would otherwise reduce "ü" to "u" rather than
        // "ue". Example: " Für Elisé! " gives "fuer elise".
        String lower = s.trim().toLowerCase()
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        String n = java.text.Normalizer.normalize(lower, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return n.replaceAll("[^a-z0-9 ]", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * @return true, wenn die Nachricht als Quiz-Antwort gewertet wurde.
     */
    public boolean onChat(Player p, String message) {
        if (!active) return false;
        if (!answers.contains(normalize(message))) return false;
        // Erster Treffer gewinnt – der Wettlauf wird hier endgültig entschieden,
        // bevor irgendetwas am Bukkit-Server angefasst wird (win läuft danach sync).
        if (!answered.compareAndSet(false, true)) return true;
        Bukkit.getScheduler().runTask(mgr.plugin(), () -> win(p));
        return true;
    }

    private void win(Player p) {
        cancelRound();
        Bukkit.broadcastMessage(mgr.msg("quiz-win", "%player%", p.getName(),
                "%answer%", shownAnswer));
        for (java.util.Map<?, ?> reward : rewards) ChristmasExtras.applyMap(p, reward);
        p.sendMessage(mgr.msg("quiz-reward"));
    }
}
