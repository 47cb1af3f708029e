/*
 * Exercises the answers of /xmas, also reached as /christmas, and /cracker for a plain player and
 * an operator. It covers help output, permission refusals, usage lines, console-only commands, the
 * give command and tab completion. Each test joins players into a fresh server and reads their
 * inbox, the console's inbox or the completion list the server returns.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** What /xmas and /cracker answer in general: help, permissions, usage, errors, tab completion. */
class CommandTest extends XmasTest {

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        // The second argument of join makes Admin an operator.
        Player bob = join("Bob", false), admin = join("Admin", true);
        cmd(bob, "/xmas");
        assertTrue(bob.inbox.contains("--- Weihnachten ---") && bob.inbox.contains("/xmas wish <Text>"));
        assertFalse(bob.inbox.contains("--- Admin ---"));
        // An unknown subcommand under the alias still shows the help, here with the admin section.
        cmd(admin, "/christmas whatever");
        assertTrue(admin.inbox.contains("--- Weihnachten ---") && admin.inbox.contains("--- Admin ---"));
        assertTrue(admin.inbox.contains("/cracker [id] [Anzahl] [Spieler]"));
    }

    @Test
    void noPermissionForAdminPartsAndUsageForWrongArguments() {
        Player bob = join("Bob", false);
        // Each of these five admin-only commands is expected to answer with the refusal, and none
        // with anything else.
        for (String line : List.of("/xmas reload", "/xmas snowball start 1m", "/xmas market setspawn",
                "/xmas wichteln draw", "/xmas stocking flight"))
            cmd(bob, line);
        assertEquals(5, lines(bob, "Dazu fehlt dir die Berechtigung."));
        cmd(bob, "/xmas market nowhere");
        // A wrong argument from a player gets the usage line, not a refusal.
        assertTrue(bob.inbox.contains("Benutzung: /xmas market back|setspawn"), "a player's wrong argument gets the usage");
        cmd(bob, "/xmas wichteln dance");
        assertTrue(bob.inbox.contains("Benutzung: /xmas wichteln join|leave|gift|status"));
        cmd(bob, "/xmas snowball");
        assertTrue(bob.inbox.contains("Benutzung: /xmas snowball top|setarena"));
        Player admin = join("Admin", true);
        // Six wrong or incomplete admin commands each give one usage line; give without an item
        // counts as incomplete.
        for (String line : List.of("/xmas snowball setarena wide", "/xmas snowball start x",
                "/xmas tree grow", "/xmas snowman dance", "/xmas quiz", "/xmas give Bob"))
            cmd(admin, line);
        for (String usage : List.of("snowball top|setarena", "tree end|resume", "snowman spawn [Name]", "quiz ask [Nr]", "give <Spieler> <Item>"))
            assertTrue(admin.inbox.contains(usage), usage);
        assertEquals(6, lines(admin, "Benutzung: "), admin.inbox.toString());
    }

    @Test
    void consoleAndErrorAnswers() {
        Player bob = join("Bob", false);
        // Console lines have no leading slash; snow needs a player in the game, so the console is
        // refused.
        cmd(null, "xmas snow");
        assertTrue(server.console().inbox.contains("Dieser Befehl geht nur im Spiel."));
        // The text after the colon is the amount, so COOKIE:4 gives four cookies.
        cmd(null, "xmas give Bob COOKIE:4");
        assertEquals(4, count(bob, Material.COOKIE), "a material with an amount");
        cmd(null, "xmas give Bob unobtainium");
        assertTrue(server.console().inbox.contains("Unbekanntes Item: unobtainium"));
    }

    @Test
    void tabCompletesSubcommandsIdsAndNames() {
        Player bob = join("Bob", false), admin = join("Admin", true);
        // Completions follow permission: snowman is only offered to the operator.
        assertEquals(List.of("snow", "snowball"), server.tab(bob, "/xmas sn"));
        assertEquals(List.of("snow", "snowball", "snowman"), server.tab(admin, "/xmas sn"));
        assertEquals(List.of("back"), server.tab(bob, "/xmas market "));
        assertEquals(List.of("back", "setspawn", "clearspawn", "stall", "remove"), server.tab(admin, "/xmas market "));
        assertEquals(List.of("baeckerei", "geschenke"), server.tab(admin, "/xmas market stall "));
        // Stall ids are only offered to admins; the plain player gets an empty list.
        assertEquals(List.of(), server.tab(bob, "/xmas market stall "));
        assertEquals(List.of("cracker:classic", "cracker:gold", "crystal"), server.tab(admin, "/xmas give Bob cr"));
        assertEquals(List.of("cookie:lebkuchen", "cookie:stollen"), server.tab(admin, "/xmas give Bob cook"));
        // Online player names come in join order.
        assertEquals(List.of("Bob", "Admin"), server.tab(admin, "/xmas give "));
        assertEquals(List.of("walk", "stay"), server.tab(admin, "/xmas snowman spawn Frosty "));
        assertEquals(List.of("here"), server.tab(admin, "/xmas santa start 5m h"));
        assertEquals(List.of("classic", "gold"), server.tab(admin, "/cracker "));
        // The fourth argument completes online names by prefix, so "A" leaves only Admin.
        assertEquals(List.of("Admin"), server.tab(admin, "/cracker gold 1 A"));
        // A player without the right gets no cracker ids.
        assertEquals(List.of(), server.tab(bob, "/cracker "));
    }
}
