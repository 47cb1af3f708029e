/*
 * Serves PlaceholderAPI placeholders under the "ak" prefix for a player's advent calendar progress
 * and birthday state. onPlaceholderRequest sends the two birthday identifiers to
 * birthdayPlaceholder. Every other identifier is first stripped of an optional event-ID prefix and
 * then answered from the chosen CalendarEvent and the player's claimed days. Claimed days come
 * from DataHandler through a cache keyed by player and event and kept for 5 seconds, and birthdays
 * through a cache keyed by UUID and kept for 30 seconds. Both caches are concurrent maps whose
 * entries are overwritten on refresh and never removed.
 */
package de.fendetro.adventskalender;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AdventCalendarExpansion extends PlaceholderExpansion {

    /**
     * Claimed-day lookups younger than this are answered from the cache, so several placeholder
     * refreshes within 5 s share one DataHandler call.
     */
    private static final long CACHE_MILLIS = 5_000;

    private record Cached(Set<Integer> days, long time) {}

    /**
     * Keyed by "uuid:eventId", so one player has a separate entry for each event.
     */
    private final ConcurrentHashMap<String, Cached> cache = new ConcurrentHashMap<>();

    @Override
    public @NotNull String getIdentifier() {
        // Makes the placeholders take the form %ak_<identifier>%.
        return "ak";
    }

    @Override
    public @NotNull String getAuthor() {
        return "CalendarDev";
    }

    @Override
    public @NotNull String getVersion() {
        return Adventskalender.getInstance().getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    /**
     * Reuses an entry under 5000 ms old: one stored at 10_000 and read at 14_999 is reused, while
     * a read at 15_000 reloads it. A null result is cached as an empty set, so callers never get
     * null. Callers share the cached set instance until it expires.
     */
    private Set<Integer> claimedDays(Player player, CalendarEvent ev) {
        long now = System.currentTimeMillis();
        String key = player.getUniqueId() + ":" + ev.getId();
        Cached c = cache.get(key);
        if (c != null && now - c.time() < CACHE_MILLIS) return c.days();

        Set<Integer> days = DataHandler.getViewClaimedDays(player, ev);
        if (days == null) days = new HashSet<>();
        cache.put(key, new Cached(days, now));
        return days;
    }

    // Geburtstags-Daten werden 30 s zwischengespeichert.
    private static final long BIRTHDAY_CACHE_MILLIS = 30_000;

    /**
     * An empty Optional stands for "no birthday stored", so players without a birthday are cached
     * too and not queried on every call.
     */
    private record CachedBirthday(Optional<DataHandler.Birthday> birthday, long time) {}

    private final ConcurrentHashMap<UUID, CachedBirthday> birthdayCache = new ConcurrentHashMap<>();

    /**
     * With activeOnly the answer is Ja or Nein, otherwise the formatted date or "-". A
     * DataException returns the fallback without caching anything, so the next call tries the
     * lookup again.
     */
    private String birthdayPlaceholder(Player player, boolean activeOnly) {
        long now = System.currentTimeMillis();
        CachedBirthday c = birthdayCache.get(player.getUniqueId());
        if (c == null || now - c.time() >= BIRTHDAY_CACHE_MILLIS) {
            try {
                c = new CachedBirthday(DataHandler.getBirthday(player.getUniqueId()), now);
            } catch (DataHandler.DataException e) {
                return activeOnly ? "Nein" : "-";
            }
            birthdayCache.put(player.getUniqueId(), c);
        }
        if (c.birthday().isEmpty()) return activeOnly ? "Nein" : "-";

        DataHandler.Birthday b = c.birthday().get();
        if (!activeOnly) {
            return BirthdayManager.format(b.month(), b.day());
        }
        // activeYear gives null when the birthday is not active on today's date in the plugin's
        // zone. "Ja" needs an active year and a stored claimedYear below it, meaning the reward
        // was not yet claimed that year.
        Integer year = BirthdayManager.activeYear(b.month(), b.day(),
                LocalDate.now(Adventskalender.getInstance().getZone()));
        return year != null && b.claimedYear() < year ? "Ja" : "Nein";
    }

    // %ak_birthday% -> Datum oder "-" // %ak_birthday_active% -> Ja | Nein
    // %ak_event% -> Event-ID
    // %ak_day% -> aktueller Tag (0 = keine Adventszeit)
    // %ak_claimed% -> Anzahl geöffneter Türchen
    // %ak_remaining% -> Anzahl noch ungeöffneter Türchen
    // %ak_has_claimed_today% -> Ja | Nein | Keine Adventszeit
    // %ak_is_global% -> Global | Spieler-basiert
    // ... jeder Wert gibt es auch mit Event-Prefix, z.B. %ak_<event>_day%.
    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        if (player == null) return "";
        // Lowercasing makes identifiers case-insensitive, and event IDs are matched against this
        // lowercase form.
        String id = identifier.toLowerCase();

        // Checked before prefix parsing, so the birthday placeholders never take an event prefix.
        if (id.equals("birthday") || id.equals("birthday_active")) {
            return birthdayPlaceholder(player, id.equals("birthday_active"));
        }

        // Optionaler Event-Prefix, sonst Default-Event
        CalendarEvent ev = null;
        // The first event whose ID plus "_" starts the identifier wins, and the prefix is cut off:
        // "xmas_day" with event "xmas" leaves "day". Without a match, the whole identifier is used
        // with the default event.
        for (CalendarEvent candidate : EventManager.all()) {
            if (id.startsWith(candidate.getId() + "_")) {
                ev = candidate;
                id = id.substring(candidate.getId().length() + 1);
                break;
            }
        }
        if (ev == null) ev = EventManager.defaultEvent();
        // Neither a prefixed event nor a default event exists.
        if (ev == null) return "";

        // 0 means no advent period, which has_claimed_today reports separately.
        int currentDay = ev.currentDay();
        return switch (id) {
            case "event" -> ev.getId();
            case "claimed" -> String.valueOf(claimedDays(player, ev).size());
            case "day" -> String.valueOf(currentDay);
            case "has_claimed_today" -> {
                if (currentDay == 0) yield "Keine Adventszeit";
                yield claimedDays(player, ev).contains(currentDay) ? "Ja" : "Nein";
            }
            // For example, 24 days with 5 claimed gives 19.
            case "remaining" -> String.valueOf(ev.getDays() - claimedDays(player, ev).size());
            case "is_global" -> ev.isGlobal() ? "Global" : "Spieler-basiert";
            // null marks the identifier as unknown to PlaceholderAPI.
            default -> null;
        };
    }
}
