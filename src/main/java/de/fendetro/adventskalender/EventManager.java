package de.fendetro.adventskalender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Laedt die Kalender-Events aus dem Abschnitt {@code events} der Konfiguration (inklusive Defaults).
 * Jeder Eintrag darunter ist ein eigener Kalender.
 */
public final class EventManager {

    /**
     * Geladene Events; wird beim Laden komplett ersetzt.
     */
    private static volatile Map<String, CalendarEvent> events = new LinkedHashMap<>();

    /**
     * Static-only holder, never instantiated.
     */
    private EventManager() {}

    /**
     * Liest alle Events neu ein und ersetzt die bisherige Liste (Reload).
     * Event-IDs aus den Defaults werden zuerst uebernommen, danach die aus der Datei.
     */
    public static void load() {
        Adventskalender plugin = Adventskalender.getInstance();
        FileConfiguration cfg = plugin.getConfig();
        // Negative Testtage auf 0 begrenzen
        int startTestDay = Math.max(0, cfg.getInt("general.test_day", 0));

        // alle IDs, Defaults plus Datei (dedupliziert, nicht doppelt laden)
        Set<String> ids = new LinkedHashSet<>();
        if (cfg.getDefaults() != null) {
            ConfigurationSection def = cfg.getDefaults().getConfigurationSection("events");
            if (def != null) ids.addAll(def.getKeys(false));
        }
        ConfigurationSection user = cfg.getConfigurationSection("events");
        if (user != null) ids.addAll(user.getKeys(false));

        // Without any configured ids, a single "advent" event is still created.
        if (ids.isEmpty()) ids.add(CalendarEvent.ADVENT); // Fallback, falls keine Events konfiguriert sind

        Map<String, CalendarEvent> loaded = new LinkedHashMap<>();
        for (String id : ids) {
            try {
                CalendarEvent ev = new CalendarEvent(id, cfg, startTestDay);
                // The map is keyed by ev.getId(), not the raw config key. getId is lowercase, as is
                // the input get and getAny look up, so an id is found whatever its case.
                loaded.put(ev.getId(), ev);
            } catch (IllegalArgumentException e) {
                // fehlerhaftes Event ueberspringen statt den gesamten Load abzubrechen
                plugin.getLogger().warning("Event '" + id + "' wird " + "übersprungen: " + e.getMessage());
            }
        }
        // The new map is built completely before one volatile write publishes it, so readers see
        // either the old or the new map, never a partial one.
        events = loaded;
    }

    /** Alle aktivierten Events. */
    public static List<CalendarEvent> all() {
        List<CalendarEvent> list = new ArrayList<>();
        for (CalendarEvent ev : events.values()) if (ev.isEnabled()) list.add(ev);
        // Returns a fresh list in load order that callers cannot change.
        return Collections.unmodifiableList(list);
    }

    /** Alle konfigurierten Events, unabhaengig davon, ob sie aktiviert sind. */
    public static List<CalendarEvent> allConfigured() {
        return Collections.unmodifiableList(new ArrayList<>(events.values()));
    }

    /** Findet ein Event ueber seine ID, nur, wenn das Event aktiviert ist. */
    public static CalendarEvent get(String id) {
        CalendarEvent ev = id == null ? null : events.get(id.toLowerCase());
        return (ev != null && ev.isEnabled()) ? ev : null;
    }

    /** Findet ein Event ueber seine ID, egal ob aktiv oder nicht */
    public static CalendarEvent getAny(String id) {
        return id == null ? null : events.get(id.toLowerCase());
    }

    /**
     * Bevorzugt ein aktiviertes Event, dessen {@link CalendarEvent#currentDay()} &gt; 0 ist,
     * sonst das erste aktivierte Event. Gibt {@code null} zurueck, wenn kein Event aktiviert ist.
     */
    public static CalendarEvent defaultEvent() {
        // Order follows load order, so among several running events the earliest loaded wins.
        CalendarEvent first = null;
        for (CalendarEvent ev : all()) {
            if (first == null) first = ev;
            if (ev.currentDay() > 0) return ev;
        }
        return first;
    }
}
