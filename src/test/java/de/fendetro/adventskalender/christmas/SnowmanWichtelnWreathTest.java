/*
 * Drives the christmas snowman, wichteln and advent wreath features through chat commands and
 * simulated player actions, then checks the results in player inboxes, world blocks and entities.
 * Each test starts from the configuration set in configure, joins players, advances the server
 * with tick, and uses settings or restart to change or reload state mid-test. The timezone is
 * pinned to UTC so that the advent helper, which reads today's date in UTC, agrees with the plugin
 * about how many candles should burn.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendetro.adventskalender.ServerTest;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Candle;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowman;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Actions;
import standin.StandinServer;

/** Snowmen, wichteln (secret santa) and advent wreaths. */
class SnowmanWichtelnWreathTest extends ServerTest {

    @Override
    protected void configure() {
        // UTC here matches the ZoneOffset.UTC used by advent() and the wreath tests, so both sides
        // count advent Sundays from the same calendar day.
        config.put("general.timezone", "UTC");
        // Sets the wreath's end day to the last day of the year; the final wreath test moves it to
        // yesterday to check that the candles go out.
        christmas.put("wreath.burn-until", "12-31");
    }

    /**
     * Writes the given christmas.yml keys into the run directory and reloads them through the
     * console (null sender), so new values apply without a restart.
     */
    private void settings(Map<String, Object> values) {
        StandinServer.preset(runDir, "christmas.yml", values);
        cmd(null, "/xmas reload");
    }

    private Block block(int x, int y, int z) {
        return server.world().getBlockAt(x, y, z);
    }

    /**
     * The copy is immutable and keeps whatever order the world returns, so get(0) is only used
     * while exactly one snowman exists.
     */
    private List<Snowman> snowmen() {
        return List.copyOf(server.world().getEntitiesByClass(Snowman.class));
    }

    /**
     * Matches custom names exactly; unnamed snowmen fail because name is the equals receiver, and
     * no match throws NoSuchElementException, failing the test.
     */
    private Snowman named(String name) {
        return snowmen().stream().filter(s -> name.equals(s.getCustomName())).findFirst().orElseThrow();
    }

    // --- snowmen ---

    @Test
    void decoSnowmenComeAndGoAndBuiltOnesBelongToTheirBuilder() {
        // The words between spawn and the trailing mode, here three, become the snowman's name.
        Player admin = join("Admin", true), anna = join("Anna", false);
        cmd(admin, "/xmas snowman spawn Frosty der Grosse stay");
        assertTrue(admin.inbox.contains("Deko-Schneemann aufgestellt."));
        Snowman deco = named("Frosty der Grosse");
        // The decorative snowman stands exactly where the admin stands, with AI off and its
        // pumpkin on (isDerp false).
        assertEquals(admin.getLocation(), deco.getLocation());
        assertFalse(deco.hasAI() || deco.isDerp());
        // Shearing a decorative snowman is refused and leaves the pumpkin on.
        assertFalse(Actions.shear(anna, deco));
        assertFalse(deco.isDerp());

        anna.teleport(new Location(server.world(), 4.5, 65, 4.5));
        Snowman built = Actions.buildSnowman(anna, block(3, 65, 3));
        server.tick(1);
        assertTrue(anna.inbox.contains("Dein Schneemann steht und bringt dir ab und zu Geschenke."));
        // A player-built snowman is named after its builder with a white colour code and, unlike
        // the decorative one, can be sheared by her.
        assertEquals("§fAnnas Schneemann", built.getCustomName());
        assertTrue(Actions.shear(anna, built));

        // remove targets only decorative snowmen: the built one stays valid, and a second call
        // with none left nearby reports that.
        cmd(admin, "/xmas snowman remove");
        assertTrue(admin.inbox.contains("Deko-Schneemann entfernt."));
        assertFalse(deco.isValid());
        assertTrue(built.isValid());
        cmd(admin, "/xmas snowman remove");
        assertTrue(admin.inbox.contains("Kein Deko-Schneemann in der Naehe."));
    }

    @Test
    void snowTrailKeepNoneFadeAndDecoSnowmenStayHome() {
        Player admin = join("Admin", true);
        // walk mode gives an unnamed snowman with AI; after one tick it has laid snow under its
        // spawn point at 0 65 0.
        cmd(admin, "/xmas snowman spawn walk");
        Snowman walker = snowmen().get(0);
        assertTrue(walker.hasAI() && walker.getCustomName() == null);
        server.tick(1);
        assertEquals(Material.SNOW, block(0, 65, 0).getType());
        // After the walker is moved to x=5, the snow at its old spot fades within 157 ticks while
        // the spot it now stands on has snow.
        walker.teleport(new Location(server.world(), 5.5, 65, 0.5));
        server.tick(157);
        assertTrue(block(0, 65, 0).getType().isAir());
        assertEquals(Material.SNOW, block(5, 65, 0).getType());
        // Moved 40 blocks away, the walker is back within one block of its spawn point, the
        // admin's location, after 40 ticks, and the snow at x=5 has faded.
        walker.teleport(new Location(server.world(), 40.5, 65, 0.5));
        server.tick(40);
        assertTrue(block(5, 65, 0).getType().isAir());
        assertTrue(walker.getLocation().distance(admin.getLocation()) < 1);

        // With trail keep, snow laid at x=3 is still there after 200 ticks; with none, no snow
        // appears under the walker at x=5.
        settings(Map.of("snowman.trail", "keep"));
        walker.teleport(new Location(server.world(), 3.5, 65, 0.5));
        server.tick(200);
        assertEquals(Material.SNOW, block(3, 65, 0).getType());
        settings(Map.of("snowman.trail", "none"));
        walker.teleport(new Location(server.world(), 5.5, 65, 0.5));
        server.tick(5);
        assertTrue(block(5, 65, 0).getType().isAir());

        // A stay snowman spawned at 20.5 65 20.5 and pushed three blocks east is put back exactly
        // on its spawn location; the trail mode is still none here.
        admin.teleport(new Location(server.world(), 20.5, 65, 20.5));
        cmd(admin, "/xmas snowman spawn Stanley stay");
        Snowman stay = named("Stanley");
        stay.teleport(new Location(server.world(), 23.5, 65, 20.5));
        server.tick(120);
        assertEquals(admin.getLocation(), stay.getLocation());
        assertTrue(block(23, 65, 20).getType().isAir());
    }

    @Test
    void builtSnowmenGiveGiftsOnlyUpToTheLimit() throws InterruptedException {
        // One gift-giving snowman per player, a gift interval of 10 and diamonds as the only gift.
        settings(Map.of("snowman.player.max-per-player", 1, "snowman.player.gift-interval", 10,
                "snowman.player.gifts", List.of("DIAMOND")));
        Player anna = join("Anna", false);
        Actions.buildSnowman(anna, block(3, 65, 3));
        server.tick(1);
        // Anna's second snowman is built but reported as not giving gifts, because the first
        // already uses the limit of 1.
        Actions.buildSnowman(anna, block(-3, 65, -3));
        server.tick(1);
        assertTrue(anna.inbox.contains("Dein Schneemann steht - aber nur 1 Schneemaenner bringen Geschenke."));
        // Sleeping just over 10 seconds before ticking lets the interval of 10 pass in real time
        // as well as on the server.
        Thread.sleep(10_100);
        server.tick(200);
        // Exactly one diamond drops, within three blocks of the first snowman, so only the snowman
        // inside the limit gives gifts.
        List<Item> gifts = List.copyOf(server.world().getEntitiesByClass(Item.class));
        assertEquals(1, gifts.size());
        assertEquals(Material.DIAMOND, gifts.get(0).getItemStack().getType());
        assertTrue(gifts.get(0).getLocation().distance(block(3, 65, 3).getLocation()) < 3);

        // With player snowmen disabled, building one sends no message and leaves it unnamed.
        settings(Map.of("snowman.player.enable", false));
        anna.inbox.clear();
        Snowman plain = Actions.buildSnowman(anna, block(8, 65, 8));
        server.tick(1);
        assertTrue(anna.inbox.messages.isEmpty());
        assertEquals(null, plain.getCustomName());
    }

    // --- wichteln ---

    private static String targetOf(Player p) {
        // Returns the text after the marker in the first matching inbox message, colour codes
        // stripped, or null if none; 15 is the marker's length including its trailing space.
        for (String m : p.inbox.messages) {
            int i = m.indexOf("Du beschenkst: ");
            if (i >= 0) return org.bukkit.ChatColor.stripColor(m.substring(i + 15));
        }
        return null;
    }

    private void gift(Player p, Material m) {
        // Replaces the main hand with a single item of the material, then wraps it with the gift
        // command.
        p.getInventory().setItemInMainHand(new ItemStack(m));
        cmd(p, "/xmas wichteln gift");
    }

    @Test
    void wichtelnRoundFromOpeningToDeliveryOnJoin() {
        Player admin = join("Admin", true);
        // Three participants, each with a distinct gift material so every delivery can be traced
        // to its giver.
        Map<String, Material> gifts = Map.of("Anna", Material.DIAMOND, "Bert", Material.EMERALD, "Carl", Material.GOLD_INGOT);
        cmd(admin, "/xmas wichteln open");
        assertTrue(admin.inbox.contains("Wichteln ist eroeffnet"));
        for (String n : List.of("Anna", "Bert", "Carl")) {
            Player p = join(n, false);
            cmd(p, "/xmas wichteln join");
            assertTrue(p.inbox.contains("Du machst beim Wichteln mit!"));
        }
        cmd(admin, "/xmas wichteln draw");
        assertTrue(admin.inbox.contains("Die Wichtelpaare sind ausgelost."));
        Map<String, String> target = new java.util.HashMap<>();
        for (String n : gifts.keySet()) {
            Player p = server.player(n);
            target.put(n, targetOf(p));
            // Each player's target must be another participant, never themself.
            assertTrue(gifts.containsKey(target.get(n)) && !n.equals(target.get(n)));
            gift(p, gifts.get(n));
            assertTrue(p.inbox.contains("Dein Wichtelgeschenk ist eingepackt."));
            assertTrue(p.getInventory().isEmpty());
        }
        // Three distinct targets among three givers make the draw a permutation: everyone gives
        // and receives exactly once.
        assertEquals(3, target.values().stream().distinct().count());
        // Carl is offline during delivery; the count still includes his gift, and the ticks around
        // his rejoin let it reach him.
        server.quit(server.player("Carl"));
        cmd(admin, "/xmas wichteln deliver");
        assertTrue(admin.inbox.contains("3 Wichtelgeschenke verteilt."));
        server.tick(100);
        join("Carl", false);
        server.tick(101);
        for (String n : gifts.keySet()) {
            Player receiver = server.player(target.get(n));
            assertTrue(receiver.getInventory().containsAtLeast(new ItemStack(gifts.get(n)), 1));
            assertTrue(receiver.inbox.contains("Du hast ein Wichtelgeschenk bekommen!"));
        }
        // Status reports the delivered state and the participant count to a regular player.
        cmd(server.player("Anna"), "/xmas wichteln status");
        assertTrue(server.player("Anna").inbox.contains("Wichteln: verteilt - 3 Teilnehmer"));
    }

    @Test
    void wichtelnStateRulesGiftSwapRevealAndRestart() {
        // Before the round is opened, joining, wrapping a gift and delivering are all refused.
        Player admin = join("Admin", true), anna = join("Anna", false), bert = join("Bert", false);
        cmd(anna, "/xmas wichteln join");
        assertTrue(anna.inbox.contains("Die Anmeldung zum Wichteln ist nicht offen."));
        gift(anna, Material.DIAMOND);
        cmd(admin, "/xmas wichteln deliver");
        assertTrue(anna.inbox.contains("Das geht gerade nicht.") && admin.inbox.contains("Das geht gerade nicht."));

        cmd(admin, "/xmas wichteln open");
        admin.inbox.clear();
        // The inbox is cleared first so an earlier message cannot satisfy the check that a second
        // open is refused.
        cmd(admin, "/xmas wichteln open");
        assertTrue(admin.inbox.contains("Das geht gerade nicht."));
        cmd(anna, "/xmas wichteln status");
        assertTrue(anna.inbox.contains("Wichteln: Anmeldung offen - 0 Teilnehmer"));
        assertTrue(anna.inbox.contains("Du bist nicht angemeldet."));
        cmd(anna, "/xmas wichteln join");
        cmd(bert, "/xmas wichteln join");
        // The first leave succeeds; the second says Bert is not taking part.
        cmd(bert, "/xmas wichteln leave");
        assertTrue(bert.inbox.contains("Du machst beim Wichteln nicht mehr mit."));
        cmd(bert, "/xmas wichteln leave");
        assertTrue(bert.inbox.contains("Du machst beim Wichteln nicht mit."));
        cmd(anna, "/xmas wichteln status");
        assertTrue(anna.inbox.contains("Du bist angemeldet."));
        // Only Anna is registered, so the draw is refused below the minimum of three.
        cmd(admin, "/xmas wichteln draw");
        assertTrue(admin.inbox.contains("mindestens 3 Teilnehmern"));

        Player carl = join("Carl", false), dora = join("Dora", false);
        // Bert rejoins with Carl, giving three participants; Dora stays out and cannot wrap a
        // gift.
        for (Player p : List.of(bert, carl)) cmd(p, "/xmas wichteln join");
        cmd(admin, "/xmas wichteln draw");
        cmd(dora, "/xmas wichteln gift");
        assertTrue(dora.inbox.contains("Du machst beim Wichteln nicht mit."));
        anna.getInventory().clear();
        cmd(anna, "/xmas wichteln gift");
        assertTrue(anna.inbox.contains("Nimm dein Geschenk in die Hand."));
        gift(anna, Material.DIAMOND);
        // A second gift replaces the first: the diamond comes back into slot 0 and the emerald is
        // kept, as the delivery below confirms.
        gift(anna, Material.EMERALD);
        assertEquals(Material.DIAMOND, anna.getInventory().getItem(0).getType());
        String target = targetOf(anna);

        // After a restart the drawn state, the pairing and Anna's wrapped gift survive; every
        // player joins again, Admin as operator.
        restart();
        for (String n : List.of("Admin", "Anna", "Bert", "Carl")) join(n, n.equals("Admin"));
        anna = server.player("Anna");
        cmd(anna, "/xmas wichteln status");
        assertTrue(anna.inbox.contains("Wichteln: ausgelost - 3 Teilnehmer"));
        assertEquals(target, targetOf(anna));
        // Only Anna wrapped a gift, so the console reports one delivery, and with reveal-giver on
        // the message names her.
        StandinServer.preset(runDir, "christmas.yml", Map.of("wichteln.reveal-giver", true));
        cmd(null, "/xmas reload");
        cmd(null, "/xmas wichteln deliver");
        assertTrue(server.console().inbox.contains("1 Wichtelgeschenke verteilt."));
        Player receiver = server.player(target);
        assertTrue(receiver.inbox.contains("Du hast ein Wichtelgeschenk von Anna bekommen!"));
        assertTrue(receiver.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), 1));

        // reset returns the round to closed with no participants.
        cmd(admin = server.player("Admin"), "/xmas wichteln reset");
        assertTrue(admin.inbox.contains("Wichteln zurueckgesetzt."));
        cmd(anna, "/xmas wichteln status");
        assertTrue(anna.inbox.contains("Wichteln: geschlossen - 0 Teilnehmer"));
    }

    // --- advent wreaths ---

    /** Advent Sundays (the last on or before 24 December) reached by the day. */
    private static int advent(LocalDate day) {
        // Walks back from 24 December to the nearest Sunday on or before it, the fourth advent
        // Sunday.
        LocalDate fourth = LocalDate.of(day.getYear(), 12, 24);
        while (fourth.getDayOfWeek() != DayOfWeek.SUNDAY) fourth = fourth.minusDays(1);
        int n = 0;
        // Counts the Sundays 3, 2, 1 and 0 weeks before the fourth that the day has reached.
        // Example: if 24 December is a Sunday, the first lies 21 days earlier, and a day 7 days
        // after the first gives 2; days before the first give 0 and 24 to 31 December give 4.
        for (int weeks = 3; weeks >= 0; weeks--) if (!day.isBefore(fourth.minusWeeks(weeks))) n++;
        return n;
    }

    private int lit() {
        int n = 0;
        // Candle slots at y 66, in order north, east, south and west of the centre; the third is
        // pink, the others purple.
        int[][] slots = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int i = 0; i < 4; i++) {
            // The cast fails unless each slot holds a candle, so a slot replaced by another block
            // must be restored before this is called.
            Candle c = (Candle) block(slots[i][0], 66, slots[i][1]).getBlockData();
            assertEquals(i == 2 ? Material.PINK_CANDLE : Material.PURPLE_CANDLE, c.getMaterial());
            if (c.isLit()) {
                // Lit candles must form an unbroken run from the first slot: a lit candle after an
                // unlit one fails here.
                assertEquals(n, i);
                n++;
            }
        }
        return n;
    }

    private Player lookingDown(String name, boolean op) {
        Player p = join(name, op);
        // Pitch 90 looks straight down from 0.5 65 0.5, so the targeted block is the one under the
        // player and the wreath centres on 0 65 0.
        p.teleport(new Location(server.world(), 0.5, 65, 0.5, 0, 90));
        return p;
    }

    @Test
    void wreathIsBuiltLitByAdventAnnouncedAndRemoved() {
        // Computed in UTC, the plugin's configured zone; the number of lit candles must equal it.
        int advent = advent(LocalDate.now(ZoneOffset.UTC));
        Player admin = lookingDown("Admin", true), anna = join("Anna", false);
        cmd(admin, "/xmas wreath create");
        assertTrue(admin.inbox.contains("Adventskranz aufgestellt."));
        assertEquals(Material.RED_CARPET, block(0, 65, 0).getType());
        // The leaves are persistent, so they won't decay.
        assertTrue(((Leaves) block(1, 65, 1).getBlockData()).isPersistent());
        assertEquals(advent, lit());
        server.tick(100);
        // A regular player gets the announcement within 100 ticks only when at least one advent
        // Sunday has been reached.
        assertEquals(advent > 0, anna.inbox.contains("Heute brennt die " + advent + ". Kerze am Adventskranz!"));

        cmd(admin, "/xmas wreath remove");
        assertTrue(admin.inbox.contains("Adventskranz entfernt."));
        // Removal clears the carpet, the corner leaves and the south candle.
        assertTrue(block(0, 65, 0).getType().isAir() && block(1, 65, 1).getType().isAir() && block(0, 66, 1).getType().isAir());
        cmd(admin, "/xmas wreath remove");
        assertTrue(admin.inbox.contains("Kein Adventskranz an dieser Stelle."));
    }

    @Test
    void wreathAnnouncesOnceKeepsAfterRestartAndGoesOutAfterBurnUntil() {
        Player admin = lookingDown("Admin", true);
        cmd(admin, "/xmas wreath");
        assertTrue(admin.inbox.contains("Benutzung: /xmas wreath create|remove"));
        // Looking straight up targets no block, so create refuses and builds nothing.
        admin.teleport(new Location(server.world(), 0.5, 65, 0.5, 0, -90));
        cmd(admin, "/xmas wreath create");
        assertTrue(admin.inbox.contains("Schau auf einen Block in der Naehe"));
        assertTrue(block(0, 65, 0).getType().isAir());
        admin.teleport(new Location(server.world(), 0.5, 65, 0.5, 0, 90));
        cmd(admin, "/xmas wreath create");
        // Over 700 ticks the announcement appears once, or never before the first advent Sunday.
        server.tick(700);
        long said = admin.inbox.messages.stream().filter(m -> m.contains("Kerze am Adventskranz")).count();
        assertEquals(advent(LocalDate.now(ZoneOffset.UTC)) > 0 ? 1 : 0, said);

        // After the restart a newly joined player hears nothing over 700 ticks, so the day's
        // announcement is remembered across restarts.
        restart();
        Player anna = join("Anna", false);
        server.tick(700);
        assertFalse(anna.inbox.contains("Kerze am Adventskranz"));
        // The north candle becomes stone; since lit() casts each slot to Candle, the final check
        // also requires the wreath to have its candle back.
        block(0, 66, -1).setType(Material.STONE);
        LocalDate yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        // burn-until moves to yesterday in MM-dd form, after which every candle must be out within
        // 600 ticks.
        StandinServer.preset(runDir, "christmas.yml", Map.of("wreath.burn-until", yesterday.format(DateTimeFormatter.ofPattern("MM-dd"))));
        cmd(null, "/xmas reload");
        server.tick(600);
        assertEquals(0, lit());
    }
}
