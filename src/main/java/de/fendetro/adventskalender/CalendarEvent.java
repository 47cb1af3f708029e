package de.fendetro.adventskalender;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Ein Kalender (Event) mit eigenen Öffnungstagen, eigenem Startdatum und
 * eigenen Belohnungen.
 *
 * <p>Der Startwert in der Konfiguration ist entweder ein festes Datum
 * ({@code MM-dd}, z. B. 12-01) oder der Platzhalter {@code easter±N}, der relativ
 * zum Ostersonntag sitzt. Die Verteilung der Türen auf die Slots wird
 * ausschließlich von der Tagesanzahl bestimmt.</p>
 */
public final class CalendarEvent {

    /** Id des Standard-Kalenders. */
    public static final String ADVENT = "advent";

    /**
     * Must match the whole value, e.g. "easter", "Easter+3" or "easter - 13". Spaces inside the
     * offset are removed before parsing, and parseInt accepts a leading plus.
     */
    private static final Pattern EASTER = Pattern.compile("(?i)easter\\s*([+-]\\s*\\d+)?");

    private final String id;
    /** Schlüssel unter {@code events}, wie er in der Konfiguration steht. */
    private final String configId;
    private final boolean enabled;
    private final int days;
    /** Nachlauf-Tage nach dem letzten Tag (0 = Kalender endet mit dem letzten Tag). */
    private final int graceDays;
    /** Abweichende Globalität aus der Konfiguration; {@code null} = Hauptschalter. */
    private final Boolean globalOverride;

    private final MonthDay fixedStart;
    private final Integer easterOffset;

    private final Material closedMaterial;
    private final Material openedMaterial;
    private final String closedTexture;
    private final String openedTexture;

    /** Türen pro Zeile: 7 bei bis zu 28 Tagen, 9 darüber. */
    private final int perRow;
    /** Zentrierte Truhen-Slots je Öffnungstag (Index = Tag - 1). */
    private final int[] slots;

    /** Laufender Test-Tag (Admin); 0 = echtes Datum. */
    private volatile int testDay;

    public CalendarEvent(String id, FileConfiguration cfg, int testDay) {
        // Config values are read under the id as given. The stored id, used for lang keys and
        // getId, is lowercase.
        this.id = id.toLowerCase();
        this.configId = id;
        String p = "events." + id + ".";
        this.enabled = cfg.getBoolean(p + "enabled", true);
        // Clamped to 1..36. 36 is four full rows of nine, the most the layout below places.
        this.days = Math.max(1, Math.min(AdventCommand.MAX_DAYS, cfg.getInt(p + "days", 24)));
        this.graceDays = Math.max(0, cfg.getInt(p + "grace_days", 0));

        Object g = cfg.get(p + "global");
        // Only a real boolean overrides. Any other value, such as a quoted string, falls back to
        // the main switch.
        this.globalOverride = g instanceof Boolean b ? b : null;

        // Materialien robust auflösen (Fallback statt Absturz bei Tippfehlern)
        this.closedMaterial = material(cfg.getString(p + "closed_material", "CHEST"), Material.CHEST);
        this.openedMaterial = material(cfg.getString(p + "opened_material", "ENDER_CHEST"), Material.ENDER_CHEST);
        this.closedTexture = cfg.getString(p + "closed_texture", "");
        this.openedTexture = cfg.getString(p + "opened_texture", "");
        this.testDay = testDay;

        // Startwert: fester Monat-Tag oder Ostern-Anker
        String start = cfg.getString(p + "start", "12-01").trim();
        Matcher m = EASTER.matcher(start);
        if (m.matches()) {
            this.fixedStart = null;
            this.easterOffset = m.group(1) == null ? 0
                    : Integer.parseInt(m.group(1).replaceAll("\\s", ""));
        } else {
            try {
                // MonthDay.parse needs the ISO form --MM-dd, so "12-01" becomes "--12-01". Any
                // parse failure makes construction fail.
                this.fixedStart = MonthDay.parse("--" + start);
            } catch (Exception e) {
                throw new IllegalArgumentException("Ungültiger Startwert '" + start
                        + "' (erwartet MM-dd oder easter-13)");
            }
            this.easterOffset = null;
        }

        // Zentriertes Slot-Layout
        this.perRow = days <= 28 ? 7 : 9;
        int colStart = perRow == 7 ? 1 : 0;
        this.slots = new int[days];
        int rows = (days + perRow - 1) / perRow;
        int d = 0;
        for (int r = 0; r < rows; r++) {
            int n = Math.min(perRow, days - d);
            int offset = (perRow - n) / 2;
            for (int i = 0; i < n; i++) {
                slots[d++] = (1 + r) * 9 + colStart + offset + i;
            }
        }
    }

    private static Material material(String name, Material fallback) {
        Material m = name == null ? null : Material.matchMaterial(name);
        // Unknown names, non-item materials and air use the fallback, so a typo cannot break the
        // GUI item.
        return m != null && m.isItem() && !m.isAir() ? m : fallback;
    }

    // ======================================================================
    // Startdatum & Tagesberechnung
    // ======================================================================

    /** Ostersonntag (gregorianischer Kalender). */
    public static LocalDate easter(int year) {
        // Gregorian computus in integer arithmetic. Every division truncates, and the month comes
        // out as 3 or 4.
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(year, month, day);
    }

    private LocalDate startFor(int year) {
        return easterOffset != null
                ? easter(year).plusDays(easterOffset) : fixedStart.atYear(year);
    }

    /**
     * Maßgebliches Startdatum: das früheste Startdatum ab dem Vorjahr, dessen
     * Zeitraum ({@code Start + Tage + grace}) noch nicht abgelaufen ist.
     */
    private LocalDate relevantStart(LocalDate today) {
        // Tries last, this and next year, and takes the first start whose run plus grace has not
        // ended. The previous year covers a run that crosses New Year. With 24 days and grace 0,
        // on start+24 this year's run is over, so next year's start is chosen and currentDay
        // returns 0.
        for (int y = today.getYear() - 1; y <= today.getYear() + 1; y++) {
            LocalDate s = startFor(y);
            if (today.isBefore(s.plusDays(days + graceDays))) {
                return s;
            }
        }
        return startFor(today.getYear() + 1);
    }

    /** Aktueller Öffnungstag, geklammert auf 0..days (0 = noch vor dem Start). */
    public int currentDay() {
        // A test day overrides the real date, capped at days.
        if (testDay > 0) {
            return Math.min(days, testDay);
        }
        LocalDate today = LocalDate.now(Adventskalender.getInstance().getZone());
        long offset = ChronoUnit.DAYS.between(relevantStart(today), today);
        if (offset < 0) {
            return 0;
        }
        // Day 1 is the start date itself. During grace the offset exceeds days and stays clamped
        // at days.
        return (int) Math.min(days, offset + 1);
    }

    /** Datum eines Tages, lokalisiert (z. B. „1. Dezember"). */
    public String formatDate(int day) {
        LocalDate today = LocalDate.now(Adventskalender.getInstance().getZone());
        // Uses the same start as currentDay, so dates shown during grace still refer to the
        // running calendar.
        LocalDate date = relevantStart(today).plusDays(day - 1);
        String lang = Adventskalender.getInstance().getConfig().getString("general.language", "de");
        Locale locale = Locale.forLanguageTag(lang);
        return date.format(DateTimeFormatter.ofPattern(lang.equalsIgnoreCase("de") ? "d. MMMM" : "MMMM d", locale));
    }

    // ======================================================================
    // Sprach-Schlüssel & Zuordnung
    // ======================================================================

    public boolean isAdvent() {
        return ADVENT.equals(id);
    }

    /** Lang-Schlüssel des GUI-Titels. */
    public String titleKey() {
        return isAdvent() ? "gui.title" : "events." + id + ".title";
    }

    public String nameKey(int day) {
        return rewardLangKey(day) + ".name";
    }

    public String loreKey(int day) {
        return rewardLangKey(day) + ".lore";
    }

    private String rewardLangKey(int day) {
        return (isAdvent() ? "rewards" : "events." + id + ".rewards") + ".day_" + day;
    }

    /** Konfigurationspfad der {@code rewards}-Liste. */
    public String rewardsPath() {
        return isAdvent() ? "rewards" : "events." + configId + ".rewards";
    }

    /** Effektive Globalität: eigene Einstellung des Kalenders, sonst der Hauptschalter. */
    public boolean isGlobal() {
        if (globalOverride != null) {
            return globalOverride;
        }
        return Adventskalender.getInstance().getConfig().getBoolean("calendar.use_global_calendar", false);
    }

    /** GUI-Slot → Tag, oder {@code -1} bei einem Slot ohne Tür. */
    public int dayForSlot(int slot) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                return i + 1;
            }
        }
        return -1;
    }

    public int slotForDay(int day) {
        // day must be 1..days; any other value throws ArrayIndexOutOfBoundsException.
        return slots[day - 1];
    }

    /** Seitliche Rahmenlinie nur bei 7-Türen-Zeilen. */
    public boolean hasSideBorder() {
        return perRow == 7;
    }

    // ======================================================================
    // Zugriff & Test-Modus
    // ======================================================================

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDays() {
        return days;
    }

    public Material getClosedMaterial() {
        return closedMaterial;
    }

    public Material getOpenedMaterial() {
        return openedMaterial;
    }

    public String getClosedTexture() {
        return closedTexture;
    }

    public String getOpenedTexture() {
        return openedTexture;
    }

    public int getTestDay() {
        return testDay;
    }

    public void setTestDay(int day) {
        this.testDay = day;
    }
}
