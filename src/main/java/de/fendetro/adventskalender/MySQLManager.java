package de.fendetro.adventskalender;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Haelt die eine MySQL/MariaDB-Verbindung fuer DataHandler (Einstellungen unter mysql. in der
 * config.yml) und legt die Tabellen an, die dessen Statements erwarten.
 */
public final class MySQLManager {

    private static Connection connection;

    private MySQLManager() {}

    /** Baut die Verbindung auf und legt fehlende Tabellen an; ein Fehler wird nur geloggt. */
    public static synchronized void connect() {
        close();
        FileConfiguration cfg = Adventskalender.getInstance().getConfig();
        String url = "jdbc:mysql://" + cfg.getString("mysql.host", "localhost") + ":" + cfg.getInt("mysql.port", 3306)
                + "/" + cfg.getString("mysql.database", "adventskalender")
                + "?useSSL=" + cfg.getBoolean("mysql.use_ssl", false) + "&allowPublicKeyRetrieval=true&characterEncoding=utf8";
        try {
            connection = DriverManager.getConnection(url, cfg.getString("mysql.user", "root"), cfg.getString("mysql.password", ""));
            try (Statement st = connection.createStatement()) {
                // The unique keys make DataHandler's INSERT IGNORE report an existing claim as 0 rows.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS advent_players (uuid VARCHAR(36) NOT NULL, event VARCHAR(64) NOT NULL, "
                        + "day INT NOT NULL, name VARCHAR(16), PRIMARY KEY (uuid, event, day))");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS advent_global (event VARCHAR(64) NOT NULL, day INT NOT NULL, "
                        + "player_name VARCHAR(16), PRIMARY KEY (event, day))");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS advent_birthdays (uuid VARCHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(16), "
                        + "month INT NOT NULL, day INT NOT NULL, claimed_year INT NOT NULL DEFAULT 0)");
            }
        } catch (SQLException e) {
            Adventskalender.getInstance().getLogger().warning("MySQL-Verbindung fehlgeschlagen: " + e.getMessage());
            close();
        }
    }

    public static synchronized boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /** true, wenn die Verbindung lebt oder neu aufgebaut werden konnte. */
    public static synchronized boolean ensureConnected() {
        try {
            if (connection != null && connection.isValid(2)) return true;
        } catch (SQLException ignored) {
            // fall through to a new connection
        }
        connect();
        return isConnected();
    }

    public static synchronized Connection getConnection() {
        return connection;
    }

    public static synchronized void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ignored) {
            // closing a broken connection is fine
        }
        connection = null;
    }
}
