/*
 * Runs the plugin against a live database and checks the rows it writes for calendar claims, the
 * global team event and birthdays. It also checks that the plugin reconnects after its connections
 * are killed, that admin resets delete the matching rows, and that a wrong password sends claims
 * to data.yml instead. configure drops the three tables before every start, so each test begins
 * without earlier rows. The static sql helper reads the tables over its own JDBC connection,
 * separate from the plugin's.
 */
package de.fendetro.adventskalender;

import static de.fendetro.adventskalender.CalendarTest.count;
import static de.fendetro.adventskalender.CalendarTest.slot;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Actions;

/** Storage in the MariaDB on 127.0.0.1:3306 (database test), and the fallback to data.yml. */
class MySQLTest extends ServerTest {

    /**
     * The helper uses the same database and user that configure hands the plugin, so it sees
     * exactly the plugin's rows.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    @Override
    protected void configure() {
        // Errors are swallowed here so setup still proceeds; if the database cannot be reached,
        // the later assertions show it instead.
        for (String t : List.of("advent_players", "advent_global", "advent_birthdays")) sql("DROP TABLE IF EXISTS " + t, true);
        // The team event with global on is what sends team claims to advent_global rather than
        // advent_players, as the first test checks.
        config.putAll(Map.of("mysql.enable", true, "mysql.host", "127.0.0.1", "mysql.port", 3306, "mysql.database", "test",
                "mysql.user", "root", "mysql.password", "", "general.test_day", 3,
                "events.team.start", "12-01", "events.team.global", true));
    }

    /** Runs a statement (or a query, whose rows come back as "a|b|c"). */
    static List<String> sql(String statement, boolean ignoreMissing, Object... params) {
        // Parameters bind to the ? placeholders in order, starting at JDBC index 1.
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL, "root", ""); PreparedStatement st = c.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            // execute returns false for updates and DDL, which therefore give an empty list.
            if (!st.execute()) return rows;
            try (ResultSet rs = st.getResultSet()) {
                while (rs.next()) {
                    List<String> cols = new ArrayList<>();
                    // Each row becomes its columns joined by "|", so uuid, advent, 1, Alex reads
                    // "uuid|advent|1|Alex"; a SQL NULL column turns into the text "null" through
                    // String.join.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                    rows.add(String.join("|", cols));
                }
            }
        } catch (SQLException e) {
            // With ignoreMissing false, any SQL error fails the calling test, including a failed
            // connection; with true, the rows gathered so far are returned.
            if (!ignoreMissing) throw new IllegalStateException(e);
        }
        return rows;
    }

    static List<String> sql(String query) { return sql(query, false); }

    /**
     * Four ticks let the server finish the claim before the caller queries the tables.
     */
    void claim(Player p, int day) {
        Actions.click(p, slot(p, day), false, false);
        server.tick(4);
    }

    @Test
    void calendarBirthdaysAndResetsRunOnMariaDb() {
        // The message says the connection is up and data.yml is switched off; the file check at
        // the end of this block confirms nothing was written.
        assertTrue(server.log().contains("[Adventskalender] MySQL-Verbindung steht. data.yml wird deaktiviert."));
        // Bob has joined once and is offline when the admin later sets his birthday.
        server.quit(join("Bob", false));
        Player a = join("Alex", false);
        String id = a.getUniqueId().toString();
        cmd(a, "/ak");
        claim(a, 1);
        claim(a, 2);
        // One row per claimed day, keyed by uuid and event.
        assertEquals(List.of(id + "|advent|1|Alex", id + "|advent|2|Alex"), sql("SELECT uuid, event, day, name FROM advent_players ORDER BY day"));
        cmd(a, "/ak team");
        claim(a, 1);
        assertEquals(List.of("team|1|Alex"), sql("SELECT event, day, player_name FROM advent_global"));
        cmd(a, "/ak birthday set " + BirthdayTest.TODAY);
        cmd(a, "/ak birthday claim");
        assertEquals(3, count(a, Material.DIAMOND));
        cmd(null, "/ak admin birthday set Bob 24.12");
        // Alex's claim stores the current year; Bob's birthday was only set, so claimed_year stays
        // 0.
        assertEquals(List.of("Alex|" + LocalDate.now().getYear(), "Bob|0"), sql("SELECT name, claimed_year FROM advent_birthdays ORDER BY name"));
        assertFalse(new File(runDir, "plugins/Adventskalender/data.yml").exists());

        restart();
        // After the restart the plugin must still hold at least one connection; killing every one
        // except this query's own cuts the plugin off, and day 2 showing as opened proves it
        // reconnected.
        List<String> conns = sql("SELECT ID FROM information_schema.PROCESSLIST WHERE DB = 'test' AND ID <> CONNECTION_ID()");
        assertFalse(conns.isEmpty());
        // The id comes back as text, so it is bound as a Long for KILL.
        for (String conn : conns) sql("KILL ?", false, Long.valueOf(conn));
        a = join("Alex", false);
        cmd(a, "/ak");
        assertTrue(CalendarTest.lore(a, slot(a, 2)).contains("Bereits geöffnet"), "reconnected after the connection was lost");
        claim(a, 1);
        assertTrue(a.inbox.contains("Dieses Türchen hast du schon geöffnet."));
        cmd(a, "/ak birthday claim");
        assertTrue(a.inbox.contains("Du hast dein Geburtstagsgeschenk schon abgeholt."));
        // Setting Bob's birthday a second time hits an existing row; any exception the server
        // catches would fail the test in stopServer.
        cmd(null, "/ak admin birthday set Bob 24.12");

        cmd(null, "/ak admin resetday Alex 1");
        assertTrue(server.console().inbox.contains("Tag 1 von Alex (alle Events) zurückgesetzt."));
        // resetday removes only day 1 across all events, so day 2 is left.
        assertEquals(List.of("2"), sql("SELECT day FROM advent_players"));
        cmd(null, "/ak admin resetday team global 1");
        assertEquals(List.of(), sql("SELECT day FROM advent_global"));
        cmd(null, "/ak admin reset Alex");
        assertEquals(List.of(), sql("SELECT day FROM advent_players"));
        cmd(null, "/ak admin birthday reset Alex");
        cmd(a, "/ak birthday claim");
        // The count is 3, not 6, so only this second claim's diamonds are in the rejoined player's
        // inventory.
        assertEquals(3, count(a, Material.DIAMOND), "claimable again after the admin reset");
        cmd(null, "/ak admin birthday remove Bob");
        assertTrue(server.console().inbox.contains("Geburtstag von Bob gelöscht."));
        assertEquals(List.of("Alex"), sql("SELECT name FROM advent_birthdays"));
    }

    @Test
    void wrongPasswordFallsBackToDataYml() {
        // The first start already used the right password, so a restart is needed for the wrong
        // one to take effect.
        config.put("mysql.password", "wrong");
        restart();
        // The warning starts with the driver's "Access denied" text after the plugin's prefix.
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("[WARNING] [Adventskalender] MySQL-Verbindung fehlgeschlagen: Access denied")));
        assertTrue(server.log().contains("[WARNING] [Adventskalender] MySQL aktiviert, aber Verbindung fehlgeschlagen! Nutze data.yml als Backup."));
        Player a = join("Alex", false);
        cmd(a, "/ak");
        claim(a, 1);
        assertEquals(16, count(a, Material.COOKIE));
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(runDir, "plugins/Adventskalender/data.yml"));
        // data.yml keeps claimed days as a list under players.<uuid>.claimed.
        assertEquals(List.of(1), data.getIntegerList("players." + a.getUniqueId() + ".claimed"));
        assertEquals(List.of(), sql("SELECT day FROM advent_players"));
    }
}
