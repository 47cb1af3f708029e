package de.fendetro.adventskalender.christmas;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Tester-Modus für den Adventskalender.
 */
public final class CalendarPerks {

    private CalendarPerks() {}

    /**
     * Held only in memory, so a restart clears every tester.
     */
    private static final Set<UUID> TESTERS = ConcurrentHashMap.newKeySet();

    /** True, wenn der Spieler im Tester-Modus ist UND die christmasplus.adventcalendar.test-Permission hat. */
    public static boolean isTester(Player p) {
        // Both conditions are required: losing the permission turns tester mode off without
        // removing the entry.
        return TESTERS.contains(p.getUniqueId()) && p.hasPermission("christmasplus.adventcalendar.test");
    }

    /** Tester-Modus umschalten; liefert {@code true}, wenn er jetzt aktiv ist. */
    public static boolean toggle(Player p) {
        // A successful remove means the mode was on, and now it is off.
        if (TESTERS.remove(p.getUniqueId())) {
            return false;
        }
        TESTERS.add(p.getUniqueId());
        return true;
    }
}
