/*
 * Drives snowfall particles, the countdown boss bar and the Santa event through /xmas commands and
 * server ticks. The timezone is set to UTC so that the test's own date arithmetic matches the
 * plugin's. settings() writes christmas.yml and reloads it. Helpers read and reset snow particle
 * counts, find boss bars by their uncoloured title, and list entities by class. Regions defined in
 * a test are removed after it.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.standin.Regions;

import de.fendetro.adventskalender.ServerTest;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/** Snow, the countdown boss bar and the Santa event, driven through /xmas and ticks. */
class SnowCountdownSantaTest extends ServerTest {

    @Override
    protected void configure() {
        // inDays() and the expected day counts use UTC dates, so the plugin must count in UTC too.
        config.put("general.timezone", "UTC");
    }

    @AfterEach
    void clearRegions() {
        Regions.clear();
    }

    private static int snow(Player p) {
        // Reads the snowflake count and resets it, so each call counts only particles since the
        // previous call.
        int n = p.particles.getOrDefault(Particle.SNOWFLAKE, 0);
        p.particles.clear();
        return n;
    }

    private void settings(Map<String, Object> values) {
        StandinServer.preset(runDir, "christmas.yml", values);
        cmd(null, "/xmas reload");
    }

    @Test
    void snowFallsInsideRegionsOnlyWhenAskedAndHonoursWorldsAndToggle() {
        // The region is listed as "Market" but defined as "market". Snow still falls inside, so
        // region names match regardless of case.
        settings(Map.of("snow.enable-only-in-regions", true, "snow.regions", List.of("Market")));
        // The region spans x and z from 90 to 110 and y from 0 to 100. (100, 65, 100) lies inside
        // it, and the other player stays at the join spot outside.
        Regions.define("market", server.world(), 90, 0, 90, 110, 100, 110);
        Player in = join("Inside", false), out = join("Outside", false);
        in.teleport(new Location(server.world(), 100, 65, 100));
        server.tick(25);
        assertTrue(snow(in) > 0);
        assertEquals(0, snow(out));

        // With region-only snow turned off, snow falls everywhere except in the disabled world
        // "frost".
        settings(Map.of("snow.enable-only-in-regions", false, "snow.disable-in-worlds", List.of("frost")));
        out.teleport(new Location(server.createWorld("frost"), 0, 65, 0));
        server.tick(25);
        assertTrue(snow(in) > 0);
        assertEquals(0, snow(out));
        out.teleport(server.world().getSpawnLocation());
        server.tick(25);
        assertTrue(snow(out) > 0);

        cmd(in, "/xmas snow");
        assertTrue(in.inbox.contains("Schneefall aus."));
        // Particles are reset first so that the check after the toggle sees only new ones.
        snow(in);
        server.tick(25);
        assertEquals(0, snow(in));
        cmd(in, "/xmas snow");
        assertTrue(in.inbox.contains("Schneefall an."));
        server.tick(25);
        assertTrue(snow(in) > 0);
    }

    private static String inDays(int n) {
        // Gives the date n days from today in UTC as MM-dd, the format the countdown target takes.
        return LocalDate.now(ZoneOffset.UTC).plusDays(n).format(DateTimeFormatter.ofPattern("MM-dd"));
    }

    private BossBar barOf(String title) {
        // The title is matched after stripping colour codes. null means no bar matches.
        for (BossBar b : server.bossBars()) if (ChatColor.stripColor(b.getTitle()).contains(title)) return b;
        return null;
    }

    @Test
    void countdownBarJoinMessageAndToggle() {
        settings(Map.of("countdown.target", inDays(10)));
        Player p = join("Anna", false);
        server.tick(60);
        assertTrue(p.inbox.contains("Noch 10 Tage bis Heiligabend"));
        BossBar bar = barOf("Noch 10 Tage");
        assertNotNull(bar);
        assertEquals(List.of(p), bar.getPlayers());
        // The progress is 1 - days/60. With 10 days left that is 1 - 10/60, about 0.8333.
        assertEquals(1 - 10 / 60.0, bar.getProgress(), 1e-9);

        cmd(p, "/xmas countdown");
        assertTrue(p.inbox.contains("Countdown-Anzeige aus."));
        assertTrue(bar.getPlayers().isEmpty());
        cmd(p, "/xmas countdown");
        assertTrue(p.inbox.contains("Countdown-Anzeige an."));
        assertEquals(List.of(p), bar.getPlayers());
    }

    @Test
    void countdownWindowTextsAndSwitches() {
        // A 6-day window with 10 days left hides the bar and join message, and the command reports
        // a start in 10 - 6 = 4 days.
        settings(Map.of("countdown.target", inDays(10), "countdown.show-days-before", 6));
        Player p = join("Anna", false);
        server.tick(70);
        assertFalse(p.inbox.contains("Heiligabend"));
        cmd(p, "/xmas countdown");
        assertTrue(last(p).contains("Der Countdown startet in 4"));
        assertTrue(server.bossBars().stream().allMatch(b -> b.getPlayers().isEmpty()));

        // With the bar and join message off, nothing is shown on join, but the command still
        // answers with the singular "1 Tag".
        settings(Map.of("countdown.target", inDays(1), "countdown.bossbar", false, "countdown.join-message", false));
        Player q = join("Bert", false);
        server.tick(70);
        assertFalse(q.inbox.contains("Heiligabend"), q.inbox.toString());
        assertTrue(server.bossBars().stream().allMatch(b -> b.getPlayers().isEmpty()));
        cmd(q, "/xmas countdown");
        assertTrue(last(q).contains("Nur noch 1 Tag"));

        settings(Map.of("countdown.target", inDays(0)));
        cmd(q, "/xmas countdown");
        assertTrue(last(q).contains("Heute ist Heiligabend"));

        // an impossible date counts as 24 December; a passed date as next year's
        settings(Map.of("countdown.target", "13-40", "countdown.show-days-before", 400));
        LocalDate today = LocalDate.now(ZoneOffset.UTC), eve = LocalDate.of(today.getYear(), 12, 24);
        long days = java.time.temporal.ChronoUnit.DAYS.between(today, today.isAfter(eve) ? eve.plusYears(1) : eve);
        cmd(q, "/xmas countdown");
        assertTrue(days < 2 || last(q).contains("Noch " + days + " Tage"), last(q));
        // Yesterday's date moves to next year, which is 364 or 365 days depending on a leap day,
        // and the regex accepts both.
        settings(Map.of("countdown.target", inDays(-1)));
        cmd(q, "/xmas countdown");
        assertTrue(last(q).matches(".*Noch 36[45] Tage.*"), last(q));
        // With the countdown disabled, the command still answers with a message about the
        // countdown display.
        settings(Map.of("countdown.enable", false));
        cmd(q, "/xmas countdown");
        assertTrue(last(q).contains("Countdown-Anzeige"), last(q));
    }

    private static String last(Player p) {
        return ChatColor.stripColor(p.inbox.last());
    }

    private <T extends Entity> List<T> all(Class<T> c) {
        // The list is copied so it keeps the entities present at the time of the call.
        return List.copyOf(server.world().getEntitiesByClass(c));
    }

    @Test
    void santaFliesInDropsGiftsAndLeaves() {
        Player admin = join("Admin", true), p = join("Anna", false);
        // Arguments: 20 seconds, landing at the admin's position. Every player is told the place
        // and the duration.
        cmd(admin, "/xmas santa start 20 here");
        assertTrue(p.inbox.contains("Der Weihnachtswichtel ist gelandet: world 0 65 0 (fuer 20s)"));
        // In the default model, Santa is a named mannequin with two named horses and an armor
        // stand wearing a red shulker box.
        Mannequin santa = all(Mannequin.class).get(0);
        assertEquals("§cSanta Claus", santa.getCustomName());
        assertEquals(List.of("§6Rudolph", "§6Blitzen"), all(Horse.class).stream().map(Entity::getCustomName).toList());
        assertEquals(Material.RED_SHULKER_BOX, all(ArmorStand.class).get(0).getEquipment().getHelmet().getType());

        // After 20 ticks the bar shows 19 s left. Santa is still high above y 80, and a bell has
        // sounded for the other player.
        server.tick(20);
        BossBar bar = barOf("Weihnachtswichtel");
        assertTrue(ChatColor.stripColor(bar.getTitle()).contains("noch 19s"));
        assertTrue(bar.getPlayers().containsAll(List.of(admin, p)));
        assertTrue(p.sounds.getOrDefault(org.bukkit.Sound.BLOCK_NOTE_BLOCK_BELL, 0) > 0);
        assertTrue(santa.getLocation().getY() > 80);

        // After 320 ticks the horses and stand are gone, Santa has landed on the admin's position,
        // and gift items lie on the ground.
        server.tick(300);
        assertTrue(all(Horse.class).isEmpty() && all(ArmorStand.class).isEmpty());
        assertEquals(admin.getLocation(), santa.getLocation());
        assertFalse(all(Item.class).isEmpty());
        assertTrue(p.inbox.contains("Der Wichtel wirft Geschenke in die Menge!"));

        // At 420 ticks the 20-second (400-tick) stay has passed, so Santa is removed and the bar
        // is emptied.
        server.tick(100);
        assertTrue(p.inbox.contains("Der Weihnachtswichtel ist weitergezogen."));
        assertFalse(santa.isValid());
        assertTrue(bar.getPlayers().isEmpty());
    }

    @Test
    void santaCommandBranchesModelAndWalk() {
        Player admin = join("Admin", true);
        cmd(admin, "/xmas santa stop");
        assertTrue(admin.inbox.contains("gerade nicht unterwegs"));
        // A missing subcommand, a non-numeric duration and a zero duration each produce the usage
        // line.
        for (String bad : List.of("/xmas santa", "/xmas santa start abc", "/xmas santa start 0")) {
            admin.inbox.clear();
            cmd(admin, bad);
            assertTrue(admin.inbox.contains("Benutzung: /xmas santa"), bad);
        }
        // "here" needs a player's position, so the console is refused.
        cmd(null, "/xmas santa start here");
        assertTrue(server.console().inbox.contains("nur im Spiel"));

        // the console starts at a configured place; at least 5 seconds
        cmd(null, "/xmas santa start 2");
        assertTrue(admin.inbox.contains("gelandet: world 0 64 0 (fuer 5s)"));
        cmd(admin, "/xmas santa start here");
        assertTrue(admin.inbox.contains("schon unterwegs"));
        cmd(null, "/xmas santa stop");
        assertTrue(admin.inbox.contains("weitergezogen"));
        assertTrue(all(Mannequin.class).isEmpty() && all(Horse.class).isEmpty());

        // A location in an unknown world leaves no place to land.
        settings(Map.of("santa.locations", List.of(Map.of("world", "nowhere", "x", 1, "y", 2, "z", 3))));
        cmd(null, "/xmas santa start");
        assertTrue(server.console().inbox.contains("Kein Ort fuer den Wichtel"));

        // Santa becomes an armor stand with no sleigh or horses, walks within 3 blocks, and leaves
        // snow that fades after 60 s.
        settings(Map.of("santa.model", "armor_stand", "santa.sleigh.enable", false, "santa.walk-radius", 3.0,
                "santa.snow-trail.fade-seconds", 60));
        cmd(admin, "/xmas santa start 1m here");
        assertTrue(admin.inbox.contains("(fuer 1 min)"));
        ArmorStand santa = all(ArmorStand.class).get(0);
        assertEquals("§cSanta Claus", santa.getCustomName());
        assertTrue(all(Horse.class).isEmpty());
        double far = 0;
        // Twenty samples, 10 ticks apart, must stay within the 3-block radius plus a small
        // tolerance. A maximum above 1 shows that Santa actually moved.
        for (int i = 0; i < 20; i++) {
            server.tick(10);
            double d = santa.getLocation().distance(admin.getLocation());
            assertTrue(d <= 3.01);
            far = Math.max(far, d);
        }
        assertTrue(far > 1);
        assertTrue(snowAround() > 0);
        // Stopping Santa removes the snow trail at once, without waiting for it to fade.
        cmd(admin, "/xmas santa stop");
        assertEquals(0, snowAround());
    }

    private int snowAround() {
        // Counts snow layers at y 65 in the 9 by 9 square around the origin, where Santa walked.
        int n = 0;
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++)
                if (server.world().getBlockAt(x, 65, z).getType() == Material.SNOW) n++;
        return n;
    }
}
