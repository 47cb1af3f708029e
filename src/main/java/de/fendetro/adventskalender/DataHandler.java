/*
 * Stores which calendar doors each player, or a whole event, has opened, and each player's
 * birthday along with the year its bonus was last claimed. The data lives either in MySQL or in a
 * local data.yml. setup() picks one backend per call: MySQL when it is enabled and connects,
 * otherwise the YAML file. The static mysqlActive flag and the dataConfig and file fields record
 * that choice, and every other method branches on them. The read and claim methods check isReady()
 * first and report failure as null, ERROR or DataException, while the admin reset methods do their
 * own backend checks instead. Every public static method is synchronized on the class, so those
 * calls never interleave with one another.
 */
package de.fendetro.adventskalender;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class DataHandler {

    /**
     * Location of data.yml. It stays null while MySQL is active or before setup(), and save() then
     * returns false without writing.
     */
    private static File file;
    /**
     * In-memory YAML tree holding every YAML-backed change. Changes reach disk only when save()
     * writes the whole tree back to file.
     */
    private static FileConfiguration dataConfig;

    /**
     * ALREADY_CLAIMED marks a duplicate claim so that callers can tell it apart from ERROR, which
     * means the storage read or write failed.
     */
    public enum ClaimResult { SUCCESS, ALREADY_CLAIMED, ERROR }

    /**
     * Geburtstagsdaten. {@code claimedYear} ist das letzte Jahr, in dem der Bonus abgeholt wurde.
     */
    public record Birthday(int month, int day, int claimedYear) {}

    /**
     * Fehler, wenn DB/Speicher nicht erreichbar ist -- damit der Befehl-Absender eine echte
     * Fehlermeldung sieht, statt einfach "nicht angemeldet".
     */
    public static class DataException extends RuntimeException {
        /**
         * Unchecked, so the birthday methods can throw it without callers having to declare it.
         */
        public DataException(String message) { super(message); }
    }

    /**
     * Set to true only by a successful connect in setup(). While it is true, setup() has left
     * dataConfig and file null.
     */
    private static boolean mysqlActive = false;

    /**
     * Chooses the backend anew on each call. Clearing the fields first matters: a reload that
     * switches to MySQL would otherwise leave the old YAML store loaded, and the reset methods
     * would keep writing to it.
     */
    public static synchronized void setup() {
        // Zustand zuruecksetzen, damit setup() auch beim Reload funktioniert.
        mysqlActive = false;
        dataConfig = null;
        file = null;

        // Closes whatever connection an earlier setup() left before the backend is chosen again.
        MySQLManager.close();

        // If MySQL is enabled but does not connect, the code falls through to the YAML setup below
        // instead of returning.
        if (Adventskalender.getInstance().getConfig().getBoolean("mysql.enable")) {
            MySQLManager.connect();
            if (MySQLManager.isConnected()) {
                mysqlActive = true;
                Adventskalender.getInstance().getLogger().info("MySQL-Verbindung steht. data.yml wird deaktiviert.");
                return;
            }
            Adventskalender.getInstance().getLogger().warning("MySQL aktiviert, aber Verbindung fehlgeschlagen! Nutze data.yml als Backup.");
        }
        // Creates the plugin folder so that createNewFile() has a parent directory to write into.
        if (!Adventskalender.getInstance().getDataFolder().exists()) Adventskalender.getInstance().getDataFolder().mkdirs();
        file = new File(Adventskalender.getInstance().getDataFolder(), "data.yml");
        if (!file.exists()) {
            // A failure here is only logged. loadConfiguration still yields a config object, so
            // isReady() reports true and the problem surfaces later when save() returns false.
            try { file.createNewFile(); }
            catch (IOException e) {
                Adventskalender.getInstance().getLogger().severe("data.yml konnte nicht erstellt werden: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Ist der Speicher nutzbar? Bei MySQL wird die Verbindung geprueft (und ggf. wieder
     * aufgebaut).
     */
    public static synchronized boolean isReady() {
        // For MySQL this delegates to ensureConnected() on every call. For YAML, readiness only
        // means setup() has loaded the file.
        if (mysqlActive) return MySQLManager.ensureConnected();
        return dataConfig != null;
    }

    // HELFER

    private static void logSql(SQLException e) {
        Adventskalender.getInstance().getLogger().severe("Datenbankfehler: " + e.getMessage());
    }

    /**
     * Advent data sits at the top level and every other event is nested under its id. For example,
     * an event with id "summer" uses "events.summer.players", while advent uses "players".
     */
    private static String playersPath(CalendarEvent ev) { return ev.isAdvent() ? "players" : ("events." + ev.getId() + ".players"); }
    private static String globalPath(CalendarEvent ev) { return ev.isAdvent() ? "global" : ("events." + ev.getId() + ".global"); }
    /**
     * A null event means every configured event, including disabled ones, so the admin resets
     * cover all calendars in YAML.
     */
    private static List<CalendarEvent> eventsOf(CalendarEvent ev) { return ev != null ? List.of(ev) : EventManager.allConfigured(); }

    /** Fuehrt ein aenderndes Statement aus und gibt die Anzahl der betroffenen Zeilen zurueck. */
    private static int exec(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = MySQLManager.getConnection().prepareStatement(sql)) {
            // JDBC placeholders are 1-based, hence i + 1. The params must be passed in the same
            // order as the ? marks in sql.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // Callers treat a count above 0 as success or as "found", and 0 as already present or
            // nothing matched.
            return ps.executeUpdate();
        }
    }

    /** Liest die Spalte {@code day} aus allen Ergebniszeilen. */
    private static Set<Integer> queryDays(String sql, Object... params) throws SQLException {
        // A set, so duplicate day rows collapse into a single entry.
        Set<Integer> days = new HashSet<>();
        try (PreparedStatement ps = MySQLManager.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) days.add(rs.getInt("day"));
            }
        }
        return days;
    }

    // LESEN

    /** Geoeffnete Tuerchen fuer die Anzeige. {@code null} bei Speicherfehler. */
    public static synchronized Set<Integer> getViewClaimedDays(Player player, CalendarEvent ev) {
        // Returning null rather than an empty set lets callers tell a storage failure apart from
        // "no doors opened yet".
        if (!isReady()) return null;
        try {
            // Global events share one set of days across all players, so the player argument is
            // not read in that case.
            return ev.isGlobal() ? loadGlobalDays(ev) : loadPlayerDays(player.getUniqueId().toString(), ev);
        } catch (SQLException e) { logSql(e); return null; }
    }

    private static Set<Integer> loadPlayerDays(String uuid, CalendarEvent ev) throws SQLException {
        if (mysqlActive) {
            return queryDays("SELECT day FROM advent_players WHERE uuid = ? AND event = ?", uuid, ev.getId());
        }
        // Reads the list at "<playersPath>.<uuid>.claimed". A player without an entry yields an
        // empty set.
        return new HashSet<>(dataConfig.getIntegerList(playersPath(ev) + "." + uuid + ".claimed"));
    }

    private static Set<Integer> loadGlobalDays(CalendarEvent ev) throws SQLException {
        if (mysqlActive) {
            return queryDays("SELECT day FROM advent_global WHERE event = ?", ev.getId());
        }
        Set<Integer> days = new HashSet<>();
        ConfigurationSection section = dataConfig.getConfigurationSection(globalPath(ev));
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Keys have the form "day_<n>", so "day_5" becomes 5. Keys that do not parse as a
                // number are skipped without an error.
                try { days.add(Integer.parseInt(key.replace("day_", ""))); } catch (NumberFormatException ignored) {}
            }
        }
        return days;
    }

    // TUERCHEN OEFFNEN

    public static synchronized ClaimResult setClaimed(Player player, CalendarEvent ev, int day) {
        // Stops before any write when storage is unavailable.
        if (!isReady()) return ClaimResult.ERROR;
        // For global events a day can be opened once per event in total. The claim records the
        // name of the player who opened it.
        if (ev.isGlobal()) return claimGlobal(ev, day, player.getName());
        String uuid = player.getUniqueId().toString();
        if (mysqlActive) {
            // INSERT IGNORE fuegt nur ein, wenn der Spieler dieses Tuerchen noch nicht hat -> 1 Zeile
            // bei Neuanlage, 0 bei bereits vergebener Kombination.
            try {
                int rows = exec("INSERT IGNORE INTO advent_players (uuid, event, day, name) VALUES (?, ?, ?, ?)",
                        uuid, ev.getId(), day, player.getName());
                return rows > 0 ? ClaimResult.SUCCESS : ClaimResult.ALREADY_CLAIMED;
            } catch (SQLException e) { logSql(e); return ClaimResult.ERROR; }
        }
        String base = playersPath(ev) + "." + uuid;
        // Copied into a new ArrayList so a mutable list is extended and then stored with set().
        List<Integer> claimed = new ArrayList<>(dataConfig.getIntegerList(base + ".claimed"));
        if (claimed.contains(day)) return ClaimResult.ALREADY_CLAIMED;
        claimed.add(day);
        dataConfig.set(base + ".claimed", claimed);
        // The name is stored next to the days because resetPlayerDay and resetOfflinePlayer locate
        // YAML entries by name, not by UUID.
        dataConfig.set(base + ".name", player.getName());
        // SUCCESS is returned only when data.yml was actually written.
        return save() ? ClaimResult.SUCCESS : ClaimResult.ERROR;
    }

    private static ClaimResult claimGlobal(CalendarEvent ev, int day, String playerName) {
        if (mysqlActive) {
            try {
                // Uses the same row-count rule as the per-player INSERT IGNORE in setClaimed.
                int rows = exec("INSERT IGNORE INTO advent_global (event, day, player_name) VALUES (?, ?, ?)",
                        ev.getId(), day, playerName);
                return rows > 0 ? ClaimResult.SUCCESS : ClaimResult.ALREADY_CLAIMED;
            } catch (SQLException e) { logSql(e); return ClaimResult.ERROR; }
        }
        // For example, advent day 3 maps to "global.day_3". The stored value is the claimer's
        // name, and loadGlobalDays reads only the key back.
        String path = globalPath(ev) + ".day_" + day;
        if (dataConfig.contains(path)) return ClaimResult.ALREADY_CLAIMED;
        dataConfig.set(path, playerName);
        return save() ? ClaimResult.SUCCESS : ClaimResult.ERROR;
    }

    // ADMIN: RESET

    /**
     * Entfernt einen Tag eines Spielers. Matcht per Namen (in MySQL zusaetzlich per UUID).
     */
    public static synchronized boolean resetPlayerDay(String playerName, CalendarEvent ev, int day) {
        // Matches by name so that players who are not online can be reset. The result is true if
        // either store removed the day.
        boolean found = false;
        // The admin resets skip isReady(), so the connection is checked here. If it cannot be
        // restored, the SQL part is skipped.
        if (mysqlActive && MySQLManager.ensureConnected()) {
            // A row is deleted if either its stored name or the UUID Bukkit resolves for the name
            // matches.
            String uuid = lookupUuid(playerName);
            try {
                if (ev != null) found = exec("DELETE FROM advent_players WHERE day = ? AND (name = ? OR uuid = ?) AND event = ?", day, playerName, uuid, ev.getId()) > 0;
                else found = exec("DELETE FROM advent_players WHERE day = ? AND (name = ? OR uuid = ?)", day, playerName, uuid) > 0;
            } catch (SQLException e) { logSql(e); }
        }
        // Because setup() leaves dataConfig null when MySQL is active, at most one of the two
        // branches does any work in practice.
        if (dataConfig != null) {
            for (CalendarEvent e : eventsOf(ev)) {
                ConfigurationSection section = dataConfig.getConfigurationSection(playersPath(e));
                if (section == null) continue;
                // YAML entries are found by comparing the stored name to playerName while ignoring
                // case.
                for (String uuid : section.getKeys(false)) {
                    String base = playersPath(e) + "." + uuid;
                    if (playerName.equalsIgnoreCase(dataConfig.getString(base + ".name"))) {
                        List<Integer> claimed = new ArrayList<>(dataConfig.getIntegerList(base + ".claimed"));
                        // The cast selects remove(Object), so day 3 removes the value 3, not the
                        // element at index 3. The call returns true only if the day was present.
                        found |= claimed.remove((Integer) day);
                        dataConfig.set(base + ".claimed", claimed);
                        // The save() result is not used, so found reports the in-memory removal
                        // only.
                        save();
                        // Only the first entry whose name matches is changed within each event.
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Entfernt alle geoeffneten Tuerchen eines Spielers (per UUID).
     */
    public static synchronized void resetPlayer(Player player, CalendarEvent ev) {
        // Works only from the online player's UUID, with no name matching, and reports nothing
        // back.
        String uuid = player.getUniqueId().toString();
        if (mysqlActive && MySQLManager.ensureConnected()) {
            try {
                if (ev != null) exec("DELETE FROM advent_players WHERE uuid = ? AND event = ?", uuid, ev.getId());
                else exec("DELETE FROM advent_players WHERE uuid = ?", uuid);
            } catch (SQLException e) { logSql(e); }
        }
        if (dataConfig != null) {
            // Setting the uuid path to null removes the whole player entry, including the stored
            // name.
            for (CalendarEvent e : eventsOf(ev)) dataConfig.set(playersPath(e) + "." + uuid, null);
            // Saves once after all events are cleared, even if no entry existed.
            save();
        }
    }

    /**
     * Gleicher Ansatz wie {@link #resetPlayer}, aber fuer Spieler, die gerade nicht online sind:
     * UUID ueber {@link Bukkit#getOfflinePlayer} ermitteln, sonst dasselbe Vorgehen.
     *
     * @return true, wenn ein Datensatz geloescht wurde
     */
    public static synchronized boolean resetOfflinePlayer(String name, CalendarEvent ev) {
        // The result is true if either store deleted something.
        boolean found = false;
        if (mysqlActive && MySQLManager.ensureConnected()) {
            String uuid = lookupUuid(name);
            try {
                // Without the day condition, every row for the player in that event is removed.
                if (ev != null) found = exec("DELETE FROM advent_players WHERE (name = ? OR uuid = ?) AND event = ?", name, uuid, ev.getId()) > 0;
                else found = exec("DELETE FROM advent_players WHERE name = ? OR uuid = ?", name, uuid) > 0;
            } catch (SQLException e) { logSql(e); }
        }
        if (dataConfig != null) {
            for (CalendarEvent e : eventsOf(ev)) {
                ConfigurationSection section = dataConfig.getConfigurationSection(playersPath(e));
                if (section == null) continue;
                for (String uuid : section.getKeys(false)) {
                    // Deletes the first entry per event whose stored name matches, ignoring case,
                    // and sets found for any match.
                    if (name.equalsIgnoreCase(dataConfig.getString(playersPath(e) + "." + uuid + ".name"))) {
                        dataConfig.set(playersPath(e) + "." + uuid, null);
                        found = true;
                        break;
                    }
                }
            }
            // Saves even when nothing matched.
            save();
        }
        return found;
    }

    /**
     * A null event empties both tables entirely and removes the players and global sections of
     * every configured event in YAML.
     */
    public static synchronized void resetAll(CalendarEvent ev) {
        if (mysqlActive && MySQLManager.ensureConnected()) {
            try {
                if (ev != null) {
                    // Both deletes share one try block, so if the first throws, the second does
                    // not run.
                    exec("DELETE FROM advent_players WHERE event = ?", ev.getId());
                    exec("DELETE FROM advent_global WHERE event = ?", ev.getId());
                } else {
                    exec("DELETE FROM advent_players");
                    exec("DELETE FROM advent_global");
                }
            } catch (SQLException e) { logSql(e); }
        }
        if (dataConfig != null) {
            for (CalendarEvent e : eventsOf(ev)) {
                dataConfig.set(playersPath(e), null);
                dataConfig.set(globalPath(e), null);
            }
            save();
        }
    }

    /**
     * Frees a global day so that claimGlobal can hand it out again.
     */
    public static synchronized void resetGlobalDay(CalendarEvent ev, int day) {
        if (mysqlActive && MySQLManager.ensureConnected()) {
            try {
                if (ev != null) exec("DELETE FROM advent_global WHERE day = ? AND event = ?", day, ev.getId());
                else exec("DELETE FROM advent_global WHERE day = ?", day);
            } catch (SQLException e) { logSql(e); }
        }
        if (dataConfig != null) {
            // For example, advent day 7 clears "global.day_7".
            for (CalendarEvent e : eventsOf(ev)) dataConfig.set(globalPath(e) + ".day_" + day, null);
            save();
        }
    }

    // GEBURTSTAGE

    /**
     * Geburtstag des Spielers. Wirft {@link DataException}, wenn der Speicher
     * nicht erreichbar ist (so sieht der Befehl-Absender eine echte Fehlermeldung statt
     * stillschweigend "nicht angemeldet").
     */
    public static synchronized Optional<Birthday> getBirthday(UUID uuid) {
        // Throws instead of returning empty, so an unavailable store is never mistaken for "no
        // birthday registered".
        if (!isReady()) throw new DataException("Datenspeicher nicht verfügbar");
        if (mysqlActive) {
            try (PreparedStatement ps = MySQLManager.getConnection().prepareStatement(
                    "SELECT month, day, claimed_year FROM advent_birthdays WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // No row means the player has not registered a birthday.
                    if (!rs.next()) return Optional.empty();
                    return Optional.of(new Birthday(rs.getInt("month"), rs.getInt("day"), rs.getInt("claimed_year")));
                }
            } catch (SQLException e) {
                logSql(e);
                // SQL errors are converted too, so callers see one exception type for both
                // unavailable and failing storage.
                throw new DataException(e.getMessage());
            }
        }
        String base = "birthdays." + uuid;
        // The month key serves as the presence marker, since setBirthday always writes it.
        // claimed_year reads as 0 until a first claim.
        if (!dataConfig.contains(base + ".month")) return Optional.empty();
        return Optional.of(new Birthday(
                dataConfig.getInt(base + ".month"),
                dataConfig.getInt(base + ".day"),
                dataConfig.getInt(base + ".claimed_year", 0)));
    }

    /**
     * With onlyIfAbsent set, an existing birthday is left unchanged and false is returned.
     * Otherwise name, month and day are overwritten, and claimed_year is never touched here.
     */
    public static synchronized boolean setBirthday(UUID uuid, String name, int month, int day, boolean onlyIfAbsent) {
        if (!isReady()) throw new DataException("Datenspeicher nicht verfügbar");
        if (mysqlActive) {
            try {
                if (onlyIfAbsent) {
                    // INSERT IGNORE: 0 Zeilen, wenn bereits ein Eintrag existiert -> false.
                    return exec("INSERT IGNORE INTO advent_birthdays (uuid, name, month, day) VALUES (?, ?, ?, ?)",
                            uuid.toString(), name, month, day) > 0;
                }
                // The upsert updates only name, month and day, so an existing claimed_year
                // survives a date change.
                exec("INSERT INTO advent_birthdays (uuid, name, month, day) VALUES (?, ?, ?, ?) " +
                                "ON DUPLICATE KEY UPDATE name = VALUES(name), month = VALUES(month), day = VALUES(day)",
                        uuid.toString(), name, month, day);
                return true;
            } catch (SQLException e) {
                logSql(e);
                throw new DataException(e.getMessage());
            }
        }
        String base = "birthdays." + uuid;
        // Uses the same month-key presence check as getBirthday.
        if (onlyIfAbsent && dataConfig.contains(base + ".month")) return false;
        dataConfig.set(base + ".name", name);
        dataConfig.set(base + ".month", month);
        dataConfig.set(base + ".day", day);
        // Unlike the claim methods, a failed save here throws instead of returning a status.
        if (!save()) throw new DataException("data.yml konnte nicht gespeichert werden");
        return true;
    }

    // Wirft DataException, um einen Speicherfehler vom echten "nicht gefunden" zu unterscheiden.

    public static synchronized boolean removeBirthday(UUID uuid, String name) {
        // Matches by UUID or by name, and either one may be null.
        if (!isReady()) throw new DataException("Datenspeicher nicht verfügbar");
        boolean found = false;
        if (mysqlActive) {
            try {
                return exec("DELETE FROM advent_birthdays WHERE uuid = ? OR name = ?",
                        uuid != null ? uuid.toString() : "", name != null ? name : "") > 0;
            } catch (SQLException e) {
                logSql(e);
                throw new DataException(e.getMessage());
            }
        }
        ConfigurationSection section = dataConfig.getConfigurationSection("birthdays");
        if (section == null) return false;
        for (String key : section.getKeys(false)) {
            // The YAML key must equal the UUID, or the stored name must equal name ignoring case.
            // Only the first match is removed, whereas the SQL DELETE removes every matching row.
            boolean match = (uuid != null && key.equals(uuid.toString()))
                    || (name != null && name.equalsIgnoreCase(dataConfig.getString("birthdays." + key + ".name")));
            if (match) {
                dataConfig.set("birthdays." + key, null);
                found = true;
                break;
            }
        }
        // Saves only when something was removed. The result of the save does not change the return
        // value.
        if (found) save();
        return found;
    }

    /** Vergibt den Geburtstagsbonus fuer {@code year} genau einmal pro Jahr (Race-sicher in MySQL). */
    public static synchronized ClaimResult claimBirthday(UUID uuid, int year) {
        if (!isReady()) return ClaimResult.ERROR;
        if (mysqlActive) {
            try {
                // Zeile wird nur getroffen, solange der Bonus nicht fuer dieses Jahr vergeben wurde.
                int rows = exec("UPDATE advent_birthdays SET claimed_year = ? WHERE uuid = ? AND claimed_year < ?",
                        year, uuid.toString(), year);
                return rows > 0 ? ClaimResult.SUCCESS : ClaimResult.ALREADY_CLAIMED;
            } catch (SQLException e) { logSql(e); return ClaimResult.ERROR; }
        }
        String path = "birthdays." + uuid + ".claimed_year";
        // Example: a stored 0 and a positive year fails the >= test, so that year is written and
        // SUCCESS returned. A second call with the same year finds stored >= year and returns
        // ALREADY_CLAIMED.
        if (dataConfig.getInt(path, 0) >= year) return ClaimResult.ALREADY_CLAIMED;
        dataConfig.set(path, year);
        return save() ? ClaimResult.SUCCESS : ClaimResult.ERROR;
    }

    /** Setzt den Geburtstagsbonus-Jahres-Claim zurueck, damit der Spieler ihn noch einmal abholen kann. */
    public static synchronized boolean resetBirthdayClaim(UUID uuid, String name) {
        // Unlike the other birthday methods, unavailable storage returns false here rather than
        // throwing DataException.
        if (!isReady()) return false;
        if (mysqlActive) {
            try {
                // Resetting to 0 lets the next claimBirthday succeed for any year above 0, because
                // 0 < year.
                return exec("UPDATE advent_birthdays SET claimed_year = 0 WHERE uuid = ? OR name = ?",
                        uuid != null ? uuid.toString() : "", name != null ? name : "") > 0;
            } catch (SQLException e) { logSql(e); return false; }
        }
        ConfigurationSection section = dataConfig.getConfigurationSection("birthdays");
        if (section == null) return false;
        for (String key : section.getKeys(false)) {
            boolean match = (uuid != null && key.equals(uuid.toString()))
                    || (name != null && name.equalsIgnoreCase(dataConfig.getString("birthdays." + key + ".name")));
            if (match) {
                dataConfig.set("birthdays." + key + ".claimed_year", 0);
                // Resets only the first matching entry and returns the result of the save.
                return save();
            }
        }
        return false;
    }

    /**
     * Resolves the name through Bukkit. The UUID is used only to widen the SQL match in the
     * name-based resets.
     */
    private static String lookupUuid(String name) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(name);
        return target.getUniqueId().toString();
    }

    private static boolean save() {
        // Returns false whenever no YAML store is loaded, which includes when MySQL is active.
        if (dataConfig == null || file == null) return false;
        try {
            dataConfig.save(file);
            return true;
        } catch (IOException e) {
            Adventskalender.getInstance().getLogger().severe("data.yml konnte nicht gespeichert werden: " + e.getMessage());
            return false;
        }
    }
}
