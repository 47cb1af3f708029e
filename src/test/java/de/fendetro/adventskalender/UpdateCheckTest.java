/*
 * Serves the update check from a local HTTP server, then checks the log lines at enable and the
 * delayed notice to operators. The server records each request's query string and answers with
 * whatever version answer holds. configure starts it on a free port before the plugin's first
 * start and points update_checker.url at it, with %id% in the query for the plugin to fill in.
 * stopHttp shuts it down after each test.
 */
package de.fendetro.adventskalender;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The update check at enable against a local endpoint, and the notice to admins who join. */
class UpdateCheckTest extends ServerTest {

    HttpServer http;
    /**
     * volatile because the handler thread reads it, while the test changes it before a restart.
     */
    volatile String answer = "10.0.0";
    final List<String> queries = new CopyOnWriteArrayList<>();

    @Override
    protected void configure() {
        try {
            // Port 0 lets the system pick a free port, which getAddress reads back below.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", ex -> {
            // The handler runs on the HTTP server's thread, hence the concurrent list.
            queries.add(ex.getRequestURI().getQuery());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        config.put("update_checker.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/update?resource=%id%");
    }

    @AfterEach
    void stopHttp() { http.stop(0); }

    boolean logged(String part) { return server.log().stream().anyMatch(l -> l.contains(part)); }

    /**
     * Returns the click action of the first clickable component in any received line, or null if
     * there is none.
     */
    static ClickEvent link(Player p) {
        for (BaseComponent[] line : p.inbox.components)
            for (BaseComponent c : line) if (c.getClickEvent() != null) return c.getClickEvent();
        return null;
    }

    @Test
    void newerVersionIsLoggedAndShownToAdminsWhoJoin() {
        server.tick(1);
        // Exactly one request, with %id% replaced in the query.
        assertEquals(List.of("resource=130974"), queries);
        assertTrue(logged("[WARNING] [Adventskalender] Eine neue Version (10.0.0) ist verfügbar!"), "10.0.0 is newer than 2.0.0");
        Player op = join("Olga", true);
        Player a = join("Alex", false);
        server.tick(39);
        // After 39 ticks the operator has no notice yet; after 41 it is there, so the notice
        // arrives about two seconds after the join.
        assertNull(link(op));
        server.tick(2);
        assertTrue(op.inbox.contains("Eine neue Version ist verfügbar: 10.0.0"));
        assertTrue(op.inbox.contains("Installierte Version: 2.0.0"));
        ClickEvent click = link(op);
        assertEquals(ClickEvent.Action.OPEN_URL, click.getAction());
        assertEquals("https://www.spigotmc.org/resources/130974/", click.getValue());
        assertTrue(a.inbox.components.isEmpty(), "players without admin rights get no notice");
    }

    @Test
    void sameVersionOrUnreachableEndpointGivesNoNotice() {
        answer = "2.0.0";
        // The restart makes the plugin ask again, now receiving the installed version.
        restart();
        server.tick(1);
        assertTrue(logged("Das Plugin ist auf dem neuesten Stand."));
        Player op = join("Olga", true);
        server.tick(45);
        assertTrue(op.inbox.components.isEmpty());

        // Nothing listens on port 1 of loopback, so the check fails and logs neither the
        // up-to-date nor the new-version line.
        config.put("update_checker.url", "http://127.0.0.1:1/");
        restart();
        server.tick(1);
        assertTrue(logged("[WARNING] [Adventskalender] Update-Pruefung fehlgeschlagen"));
        assertFalse(logged("neuesten Stand") || logged("neue Version"));
        op = join("Olga", true);
        server.tick(45);
        assertTrue(op.inbox.components.isEmpty());
    }
}
