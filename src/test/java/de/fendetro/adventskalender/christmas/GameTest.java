/*
 * Drives the seasonal mini games through commands, simulated clicks, snowball hits, chat and
 * server ticks. It then checks rewards in inventories, messages and placed blocks. Several tests
 * change christmas settings and restart, because settings take effect only at a start. One test
 * writes streaks.yml while the server is stopped to seed earlier days. Tick counts stand for time
 * at 20 ticks a second, which the assertions on countdowns and minimum durations rely on.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Actions;

/** Snowball fight, deco builder, login streak, greetings and quiz. */
class GameTest extends XmasTest {

    @Test
    void snowballFightScoresRefillsAndRewardsTheTopThree() {
        Player admin = join("Admin", true), bob = join("Bob", false), cat = join("Cat", false);
        // The arena is centred where the admin stands, which the start broadcast shows as world 0
        // 0.
        cmd(admin, "/xmas snowball setarena 10");
        assertTrue(admin.inbox.contains("Arena gesetzt (Radius 10)"));
        cmd(admin, "/xmas snowball start 30s");
        assertTrue(cat.inbox.contains("Schneeballschlacht! Arena in world 0 0 fuer"));
        // Starting the fight hands each player 16 snowballs.
        assertEquals(16, count(bob, Material.SNOWBALL));
        // Bob hits Cat twice and Cat hits Bob once, giving scores of 2 and 1.
        Actions.snowball(bob, cat);
        Actions.snowball(bob, cat);
        Actions.snowball(cat, bob);
        server.tick(20);
        // After one second the thrown balls are topped back up to 16.
        assertEquals(16, count(bob, Material.SNOWBALL), "refilled");
        // The action bar shows score 2, rank 1 and 29 seconds left, one second into a 30-second
        // fight; the § pairs are colour codes.
        assertTrue(bob.inbox.actionBars.get(0).contains("Punkte: §e2 §7| Platz §e1 §7| noch §e29s"), bob.inbox.actionBars.toString());
        cmd(cat, "/xmas snowball top");
        assertTrue(cat.inbox.contains("#1 Bob - 2 Punkte") && cat.inbox.contains("#2 Cat - 1 Punkte"));
        cmd(admin, "/xmas snowball stop");
        assertTrue(bob.inbox.contains("Die Schneeballschlacht ist vorbei!"));
        // First place earns two diamonds and a firework star; second place earns three emeralds.
        assertEquals(2, count(bob, Material.DIAMOND));
        assertEquals(1, count(bob, Material.FIREWORK_STAR));
        assertEquals(3, count(cat, Material.EMERALD));
        assertTrue(cat.inbox.contains("Du hast Platz 2 erreicht"));
    }

    @Test
    void snowballRulesRefusalsAndTimeUp() {
        Player admin = join("Admin", true), bob = join("Bob", false), cat = join("Cat", false);
        cmd(admin, "/xmas snowball start 1m");
        assertTrue(admin.inbox.contains("Erst eine Arena setzen"));
        cmd(admin, "/xmas snowball stop");
        assertTrue(admin.inbox.contains("Gerade laeuft keine Schneeballschlacht."));
        cmd(admin, "/xmas snowball setarena 1");
        // A radius below the minimum is raised to 3.
        assertTrue(admin.inbox.contains("Radius 3"), "radius at least 3");
        restart();
        admin = join("Admin", true);
        bob = join("Bob", false);
        cat = join("Cat", false);
        // A console start without a slash works because the arena was saved before the restart.
        cmd(null, "xmas snowball start 5");
        assertTrue(bob.inbox.contains("Schneeballschlacht!"), "arena kept over a restart");
        cmd(admin, "/xmas snowball start 5");
        assertTrue(admin.inbox.contains("Es laeuft schon eine Schneeballschlacht."));
        // Neither the self-hit nor the next hit on Cat counts, as the empty board shows; only
        // Cat's later hit scores.
        Actions.snowball(bob, bob);
        at(cat, 20.5, 0.5, 0, 0);
        Actions.snowball(bob, cat);
        cmd(bob, "/xmas snowball top");
        assertTrue(bob.inbox.contains("Noch keine Treffer."), "self hits and hits outside the arena don't count");
        at(cat, 1.5, 0.5, 0, 0);
        Actions.snowball(cat, bob);
        // The fight was asked for 5 seconds but lasts at least 10: it is not over after 120 ticks
        // (6 s) and is over by 200 ticks (10 s).
        server.tick(120);
        assertFalse(bob.inbox.contains("vorbei"), "at least 10 s");
        server.tick(80);
        assertTrue(bob.inbox.contains("Die Schneeballschlacht ist vorbei!"));
        assertTrue(cat.inbox.contains("#1 Cat - 1 Punkte"));
        // The only scorer takes first place's two diamonds.
        assertEquals(2, count(cat, Material.DIAMOND));
    }

    @Test
    void decoMenuBuildsWhereTheAdminLooksAndUndoes() {
        Player admin = at(join("Admin", true), 0.5, 0.5, 0, 90);
        cmd(admin, "/xmas deco");
        Inventory menu = admin.getOpenInventory().getTopInventory();
        assertEquals("§2Deko-Baukasten", menu.getTitle());
        assertEquals(Material.RED_CONCRETE, menu.getItem(11).getType());
        // The click on slot 11 builds and closes the menu.
        Actions.click(admin, 11, false, false);
        assertNull(admin.getOpenInventory().getTopInventory());
        assertTrue(admin.inbox.contains("Gebaut!"));
        Block base = server.world().getBlockAt(0, 65, 0);
        assertEquals(Material.RED_CONCRETE, base.getType());
        // The build is a column from y 65 with white on top and a red hook offset one block south.
        assertEquals(Material.WHITE_CONCRETE, base.getRelative(0, 3, 0).getType());
        assertEquals(Material.RED_CONCRETE, base.getRelative(0, 3, 1).getType(), "hook toward the view (south)");
        cmd(admin, "/xmas deco undo");
        assertTrue(admin.inbox.contains("Rueckgaengig gemacht."));
        // Undo turns all four column blocks and the hook back into air.
        for (int y = 0; y < 4; y++) assertEquals(Material.AIR, base.getRelative(0, y, 0).getType());
        assertEquals(Material.AIR, base.getRelative(0, 3, 1).getType());
    }

    @Test
    void decoMenuKeepsItsItemsAndRefusesWithoutTarget() {
        Player admin = at(join("Admin", true), 0.5, 0.5, 0, 90);
        cmd(admin, "/xmas deco undo");
        assertTrue(admin.inbox.contains("Nichts zum Rueckgaengigmachen."));
        // Stone is placed on a spot the next build would otherwise use.
        server.world().getBlockAt(0, 65, 2).setType(Material.STONE);
        cmd(admin, "/xmas deco");
        admin.getInventory().setItemInMainHand(new ItemStack(Material.DIRT));
        // Dragging and clicking are cancelled everywhere, even in the player's own part of the
        // view (slot 60).
        assertFalse(Actions.drag(admin));
        assertFalse(Actions.click(admin, 60, false, true), "own inventory part is locked too");
        // This click is cancelled, so the item stays in the menu, yet it still triggers the build
        // checked below.
        assertFalse(Actions.click(admin, 16, false, false));
        Block base = server.world().getBlockAt(0, 65, 0);
        assertEquals(Material.SEA_LANTERN, base.getType());
        assertEquals(Material.SHROOMLIGHT, base.getRelative(0, 0, 3).getType());
        // Occupied blocks are skipped, so the stone survives the build.
        assertEquals(Material.STONE, base.getRelative(0, 0, 2).getType(), "occupied blocks are not built over");
        cmd(admin, "/xmas deco undo");
        assertEquals(Material.AIR, base.getRelative(0, 0, 3).getType());
        // Undo only clears what the build placed, so the stone stays.
        assertEquals(Material.STONE, base.getRelative(0, 0, 2).getType());
        at(admin, 0.5, 0.5, 0, -90);
        cmd(admin, "/xmas deco");
        Actions.click(admin, 21, false, false);
        // With no nearby block in view, the build is refused with a hint.
        assertTrue(admin.inbox.contains("Schau auf einen Block in der Naehe."));
    }

    @Test
    void loginStreakRewardsOncePerDay() {
        String today = md(LocalDate.now());
        christmas.putAll(Map.of("login-streak.from", today, "login-streak.until", today));
        restart();
        Player bob = join("Bob", false);
        // The streak reward comes within 100 ticks of joining; day 1 is tier 1 and pays four
        // cookies.
        server.tick(100);
        assertTrue(bob.inbox.contains("Tag 1 in Folge online (Stufe 1)"));
        assertEquals(4, count(bob, Material.COOKIE));
        server.quit(bob);
        bob = join("Bob", false);
        server.tick(100);
        assertFalse(bob.inbox.contains("in Folge online"), "once a day");
    }

    @Test
    void loginStreakGrowsAfterYesterdayResetsAfterAGapAndCycles() throws Exception {
        LocalDate now = LocalDate.now();
        christmas.putAll(Map.of("login-streak.from", md(now), "login-streak.until", md(now)));
        Player bob = join("Bob", false), cat = join("Cat", false);
        // The seeded streaks.yml is written while the server is stopped so the plugin reads it at
        // the next start.
        server.stop();
        YamlConfiguration y = new YamlConfiguration();
        String b = "players." + bob.getUniqueId(), c = "players." + cat.getUniqueId();
        // Bob was last online yesterday with streak 7, so he continues to 8.
        y.set(b, Map.of("last", now.minusDays(1).toString(), "streak", 7, "best", 7));
        // Cat's last day was two days ago, so his streak restarts at 1 while his best stays 5.
        y.set(c, Map.of("last", now.minusDays(2).toString(), "streak", 5, "best", 5));
        y.save(new File(runDir, "plugins/Adventskalender/streaks.yml"));
        start();
        bob = join("Bob", false);
        cat = join("Cat", false);
        server.tick(100);
        assertTrue(bob.inbox.contains("Tag 8 in Folge online (Stufe 1)"), bob.inbox.toString());
        assertTrue(cat.inbox.contains("Tag 1 in Folge online (Stufe 1)"));
        String s = "%xmas_streak%/%xmas_streak_best%";
        // The placeholders show the current streak and the best streak.
        assertEquals("8/8", PlaceholderAPI.setPlaceholders(bob, s));
        assertEquals("1/5", PlaceholderAPI.setPlaceholders(cat, s));
        // A window that starts tomorrow gives no reward today.
        christmas.put("login-streak.from", md(now.plusDays(1)));
        christmas.put("login-streak.until", md(now.plusDays(1)));
        restart();
        Player dan = join("Dan", false);
        server.tick(100);
        assertFalse(dan.inbox.contains("in Folge online"), "outside the window");
    }

    @Test
    void greetingOnTheDayBroadcastOnceAndHarmlessFireworks() {
        christmas.put("greetings.days." + md(LocalDate.now()), "greeting-nikolaus");
        restart();
        Player bob = join("Bob", false);
        Player cat = join("Cat", false);
        // Cat stands eight blocks above Bob, close to any firework set off at Bob's position.
        cat.teleport(bob.getLocation().add(0, 8, 0));
        server.tick(80);
        assertEquals(1, lines(bob, "Frohen Nikolaustag!"), "join greeting");
        // Health 20 is full, so the firework did no damage.
        assertEquals(20, cat.getHealth(), "the firework hurts nobody");
        server.tick(130);
        // The broadcast comes after the join greeting, within 210 ticks of the start, and is not
        // repeated within the next 600 ticks.
        assertEquals(2, lines(bob, "Frohen Nikolaustag!"), "daily broadcast");
        server.tick(600);
        assertEquals(2, lines(bob, "Frohen Nikolaustag!"), "broadcast once a day");
        restart();
        bob = join("Bob", false);
        server.tick(700);
        // After a restart only the join greeting appears, so the plugin remembers that today's
        // broadcast is done.
        assertEquals(1, lines(bob, "Frohen Nikolaustag!"), "not broadcast again after a restart");
        christmas.put("greetings.enable", false);
        restart();
        bob = join("Bob", false);
        server.tick(100);
        // With greetings switched off, neither the join greeting nor the broadcast appears.
        assertEquals(0, lines(bob, "Frohen Nikolaustag!"));
    }

    @Test
    void quizFirstRightAnswerWins() {
        Player admin = join("Admin", true), bob = join("Bob", false), cat = join("Cat", false);
        cmd(admin, "/xmas quiz ask 1");
        assertTrue(bob.inbox.contains("Quiz: Wie heisst das Rentier mit der roten Nase? (30 Sekunden)"));
        server.chat(cat, "Blitzen");
        // A wrong guess passes through as ordinary chat.
        assertTrue(bob.inbox.contains("<Cat> Blitzen"), "a wrong guess is plain chat");
        // Bob's answer, with padding, capitals and a "!", counts as right; Cat's later correct
        // spelling gets nothing, since only the first right answer wins.
        server.chat(bob, "  RUDOLF! ");
        server.chat(cat, "Rudolph");
        // One tick lets the win be processed before the inboxes are checked.
        server.tick(1);
        assertFalse(cat.inbox.contains("RUDOLF"), "the right answer is not shown in chat");
        assertTrue(cat.inbox.contains("Bob hat richtig geantwortet: Rudolph"));
        assertEquals(2, count(bob, Material.COOKIE));
        assertEquals(0, count(cat, Material.COOKIE));
        assertFalse(cat.inbox.contains("Cat hat richtig"));
    }

    @Test
    void quizRoundsTimeOutSkipAndAutoAsk() {
        // The answer time is set to 1 second, but rounds last at least 5; automatic rounds come
        // every minute once one player is online.
        christmas.putAll(Map.of("quiz.answer-seconds", 1, "quiz.auto.enable", true,
                "quiz.auto.interval-minutes", 1, "quiz.auto.min-players", 1));
        restart();
        Player admin = join("Admin", true);
        cmd(admin, "/xmas quiz ask 6");
        // There are five questions, so 6 is out of range.
        assertTrue(admin.inbox.contains("Frage-Nummer von 1 bis 5."));
        cmd(admin, "/xmas quiz skip");
        assertTrue(admin.inbox.contains("Gerade laeuft keine Quizfrage."));
        cmd(admin, "/xmas quiz ask 4");
        cmd(admin, "/xmas quiz ask");
        assertTrue(admin.inbox.contains("Es laeuft schon eine Quizfrage."));
        // 80 ticks (4 s) are too few; by 100 ticks (5 s) the round has timed out and the answer is
        // revealed.
        server.tick(80);
        assertFalse(admin.inbox.contains("Niemand wusste es."), "at least 5 s");
        server.tick(20);
        assertTrue(admin.inbox.contains("Niemand wusste es. Die Antwort war: Schneemann"), "at least 5 s");
        cmd(admin, "/xmas quiz ask 4");
        // An answer inside a longer phrase counts as right.
        server.chat(admin, "einen Schneemann");
        server.tick(1);
        // Question 4 pays a firework star instead of the cookies from the first quiz test.
        assertEquals(1, count(admin, Material.FIREWORK_STAR), "the question's own reward");
        cmd(admin, "/xmas quiz ask 2");
        cmd(admin, "/xmas quiz skip");
        // Skipping ends the round and reveals the answer.
        assertTrue(admin.inbox.contains("Die Antwort war: 4"));
        admin.inbox.clear();
        // 1200 ticks are one minute, the configured interval, so an automatic round starts.
        server.tick(1200);
        assertTrue(admin.inbox.contains("Quiz: "), "automatic round");
        christmas.put("quiz.questions", List.of());
        restart();
        cmd(null, "xmas quiz ask");
        // With an empty question list even the console's ask is refused.
        assertTrue(server.console().inbox.contains("Keine Quizfragen eingetragen."));
    }
}
