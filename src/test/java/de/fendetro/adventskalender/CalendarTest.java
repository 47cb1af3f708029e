/*
 * Drives the calendar through commands, inventory clicks and server ticks. It then checks
 * inventories, inbox messages, the server log and data.yml, read back from disk. The helpers find
 * doors by their display name "Türchen <day>" in the open top inventory, so most tests do not
 * depend on the slot layout; layout is asserted only where it is the point of the test. Tests
 * change config, christmas or preset files first and then call restart() or the reload command, so
 * the plugin reads the new settings. click waits 4 ticks because the claim result and the reopened
 * calendar arrive later.
 */
package de.fendetro.adventskalender;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.Actions;
import standin.StandinServer;

/** The calendar: opening, claiming, storage in data.yml, reload, test days, resets, admin help, events. */
class CalendarTest extends ServerTest {

    // --- helpers shared by the calendar tests ---

    static Inventory top(Player p) { return p.getOpenInventory().getTopInventory(); }

    /** Slot of the door named "Türchen <day>" in the open calendar. */
    static int slot(Player p, int day) {
        // Works on whatever top inventory is open, so a calendar must be opened with a command
        // before this is called.
        Inventory top = top(p);
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack it = top.getItem(i);
            // Compares the name with colour codes stripped and skips empty slots; the first
            // matching slot wins.
            if (it != null && ("Türchen " + day).equals(ChatColor.stripColor(it.getItemMeta().getDisplayName()))) return i;
        }
        // Throws an error instead of returning a sentinel, so a test can assert that a door is
        // absent with assertThrows.
        throw new AssertionError("no door " + day);
    }

    /**
     * Joins all lore lines with "|", so contains() can check one line without knowing its
     * position.
     */
    static String lore(Player p, int slot) { return String.join("|", top(p).getItem(slot).getItemMeta().getLore()); }

    static ItemStack item(Player p, Material m) {
        // Returns the first stack of that material in inventory order, or null if there is none;
        // used to read the enchantments of reward items.
        for (ItemStack it : p.getInventory().getContents()) if (it != null && it.getType() == m) return it;
        return null;
    }

    /** Clicks a door of the open calendar and lets the claim and the reopened calendar come back. */
    void click(Player p, int slot) {
        Actions.click(p, slot, false, false);
        // Four ticks give the plugin time to hand out the reward and open the calendar again
        // before the next assertion.
        server.tick(4);
    }

    void claim(Player p, int day) { click(p, slot(p, day)); }

    /**
     * Reads data.yml again on every call, so each assertion sees the last saved state.
     */
    YamlConfiguration data() { return YamlConfiguration.loadConfiguration(new File(runDir, "plugins/Adventskalender/data.yml")); }

    /**
     * Month-day with hyphen, the format used by events.*.start; for example 1 December gives
     * "12-01".
     */
    static String mmdd(LocalDate d) { return String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth()); }

    // --- one test per job ---

    @Test
    void openCalendarShowsClosedAvailableAndClaimedDoors() {
        Player p = join("Alex", false);
        // Test day 3 for all events opens doors 1 to 3 regardless of the real date.
        cmd(null, "/ak admin test 3");
        cmd(p, "/ak");
        // Claiming door 2 first makes all three door states visible: 1 open, 2 claimed and 4
        // locked.
        claim(p, 2);
        Inventory top = top(p);
        // Six rows of nine; with this layout door 1 sits in slot 10 and door 24 in slot 41.
        assertEquals(54, top.getSize());
        assertTrue(top.getTitle().contains("Adventskalender"));
        assertEquals(10, slot(p, 1));
        assertEquals(41, slot(p, 24));
        assertTrue(lore(p, slot(p, 1)).contains("Klicke zum Öffnen!"));
        assertTrue(lore(p, slot(p, 2)).contains("Bereits geöffnet"));
        assertTrue(lore(p, slot(p, 4)).contains("Verschlossen"));
        assertTrue(lore(p, slot(p, 4)).contains("4. Dezember"));

        // An argument that is not a subcommand is taken as an event name, and the reply lists the
        // available events.
        cmd(p, "/ak nope");
        assertTrue(p.inbox.contains("Unbekanntes Event nope. Verfügbar: advent"), p.inbox.toString());
        // A null sender runs the command as the console, which cannot open an inventory.
        cmd(null, "/ak");
        assertTrue(server.console().inbox.contains("Dieser Befehl ist nur für Spieler."));
    }

    @Test
    void claimingADoorGivesTheRewardAndLocksTheRest() {
        Player p = join("Alex", false);
        cmd(null, "/ak admin test 2");
        cmd(p, "/ak advent");
        claim(p, 1);
        assertEquals(16, count(p, Material.COOKIE));
        assertTrue(p.inbox.contains("Du hast Türchen 1 geöffnet!"));
        assertTrue(lore(p, slot(p, 1)).contains("Bereits geöffnet"), "calendar reopened with the door claimed");

        // A repeated claim and a still locked door are both refused, and the cookie count stays at
        // 16.
        claim(p, 1);
        assertTrue(p.inbox.contains("Dieses Türchen hast du schon geöffnet."));
        claim(p, 3);
        assertTrue(p.inbox.contains("Dieses Türchen ist noch verschlossen!"));
        assertEquals(16, count(p, Material.COOKIE));
        // data.yml keeps a list of claimed day numbers per player UUID.
        assertEquals(List.of(1), data().getIntegerList("players." + p.getUniqueId() + ".claimed"));

        // nothing moves: the door stays, the player's own stack stays, a drag is refused
        p.getInventory().setItemInMainHand(new ItemStack(Material.STONE, 5));
        // Click and drag report false when refused. 54 + 27 is a raw slot in the player's own
        // inventory, because raw slots after the 54 top slots belong to the bottom inventory.
        assertFalse(Actions.click(p, 3, false, true));
        assertFalse(Actions.click(p, 54 + 27, false, true));
        assertFalse(Actions.drag(p));
        assertEquals(Material.PLAYER_HEAD, top(p).getItem(slot(p, 2)).getType());
        assertEquals(5, count(p, Material.STONE));
    }

    @Test
    void everyDayOfTheAdventCalendarGivesItsReward() {
        // One MATERIAL:amount entry per day, indexed by day - 1. EMERALD and DIAMOND appear twice,
        // so the loop compares counts before and after each claim instead of checking totals.
        String[] rewards = ("COOKIE:16 IRON_INGOT:8 GOLDEN_CARROT:8 CAKE:1 EXPERIENCE_BOTTLE:16 DIAMOND_BOOTS:1 GOLD_INGOT:8 "
                + "SNOWBALL:16 EMERALD:4 PUMPKIN_PIE:8 LAPIS_LAZULI:16 NAME_TAG:2 DIAMOND:2 ENDER_PEARL:8 GOLDEN_APPLE:3 "
                + "DIAMOND_PICKAXE:1 SWEET_BERRIES:16 SPRUCE_SAPLING:4 EMERALD:8 FIREWORK_ROCKET:16 DIAMOND:4 "
                + "TOTEM_OF_UNDYING:1 DIAMOND_SWORD:1 NETHERITE_INGOT:1").split(" ");
        Player p = join("Alex", false);
        cmd(null, "/ak admin test 24");
        cmd(p, "/ak");
        for (int day = 1; day <= 24; day++) {
            Material m = Material.valueOf(rewards[day - 1].split(":")[0]);
            int before = count(p, m);
            claim(p, day);
            // For example, day 21 (DIAMOND:4) follows day 13 (DIAMOND:2), so the count must go
            // from 2 to 6.
            assertEquals(before + Integer.parseInt(rewards[day - 1].split(":")[1]), count(p, m), "day " + day);
            assertTrue(p.inbox.contains("Du hast Türchen " + day + " geöffnet!"));
        }
        // The reward items also carry fixed enchantments, compared as whole maps of enchantment to
        // level.
        assertEquals(Map.of(Enchantment.PROTECTION, 2, Enchantment.UNBREAKING, 2), item(p, Material.DIAMOND_BOOTS).getItemMeta().getEnchants());
        assertEquals(Map.of(Enchantment.EFFICIENCY, 3, Enchantment.UNBREAKING, 2), item(p, Material.DIAMOND_PICKAXE).getItemMeta().getEnchants());
        assertEquals(Map.of(Enchantment.SHARPNESS, 3, Enchantment.LOOTING, 2), item(p, Material.DIAMOND_SWORD).getItemMeta().getEnchants());
        assertEquals(24, data().getIntegerList("players." + p.getUniqueId() + ".claimed").size());
    }

    @Test
    void claimGivesTheDaysChristmasExtrasAndBroadcasts() {
        // Day 1 gets every extra kind at once: a console command, a permission, a multiple list, a
        // random list, cracker, crystal and two groups. The assertions expect the chance 2 entry
        // to be given and the chance 0 entry never.
        config.putAll(Map.of("rewards.1.commands", List.of("cracker gold 2 %player%"),
                "rewards.1.permissions", List.of("vip.hat"),
                "rewards.1.multiple", List.of("DIAMOND:2"),
                "rewards.1.random", List.of(Map.of("item", "EMERALD:3", "chance", 2), Map.of("item", "COAL:1", "chance", 0)),
                "rewards.1.cracker", "classic:3",
                "rewards.1.crystal", 2,
                "rewards.1.groups.vip", Map.of("permission", "group.vip", "material", "GOLD_BLOCK"),
                "rewards.1.groups.all", Map.of("material", "IRON_BLOCK", "amount", 2, "multiple", List.of("APPLE:4"))));
        // The template fills %player% and %permission%; the log check below expects the console to
        // issue it with a leading slash.
        christmas.put("permission-command", "lp user %player% permission set %permission% true");
        christmas.put("calendar-extras.broadcast-claim", true);
        restart();
        Player p = join("Alex", false);
        Player other = join("Bob", false);
        cmd(null, "/ak admin test 1");
        cmd(p, "/ak");
        claim(p, 1);
        assertEquals(16, count(p, Material.COOKIE));
        // Crackers show up as firework stars, 2 from the command plus 3 from the cracker field,
        // and the crystal gives 2 nether stars.
        assertEquals(5, count(p, Material.FIREWORK_STAR), "2 crackers by command, 3 by the cracker field");
        assertEquals(2, count(p, Material.DIAMOND));
        assertEquals(3, count(p, Material.EMERALD));
        assertEquals(0, count(p, Material.COAL));
        assertEquals(2, count(p, Material.NETHER_STAR));
        // The vip group needs group.vip, which Alex lacks. The all group has no permission and
        // gives its 2 iron blocks plus its multiple list of 4 apples.
        assertEquals(0, count(p, Material.GOLD_BLOCK), "group with a permission Alex lacks");
        assertEquals(2, count(p, Material.IRON_BLOCK));
        assertEquals(4, count(p, Material.APPLE));
        assertTrue(server.log().contains("CONSOLE issued server command: /lp user Alex permission set vip.hat true"));
        // The broadcast text is spelled without umlauts, unlike the player's own claim message.
        assertTrue(other.inbox.contains("Alex hat Tuerchen 1 geoeffnet!"), other.inbox.toString());
    }

    @Test
    void pastDaysCanBeRestrictedAndGlobalDoorsGoToTheFirstClaimer() {
        // A global calendar together with past-day restriction; Olga joins as operator.
        config.put("calendar.use_global_calendar", true);
        christmas.put("calendar-extras.restrict-past-days", true);
        restart();
        Player a = join("Alex", false);
        Player op = join("Olga", true);
        cmd(null, "/ak admin test 3");
        cmd(a, "/ak");
        cmd(op, "/ak");
        // At test day 3, day 1 is past, so Alex is refused and gets no cookies.
        claim(a, 1);
        assertTrue(a.inbox.contains("Vergangene Tage koennen nicht mehr geoeffnet werden."));
        assertEquals(0, count(a, Material.COOKIE));
        // Olga, as operator, passes the restriction and takes door 1 for everybody.
        claim(op, 1);
        assertEquals(16, count(op, Material.COOKIE), "claimpast permission lifts the restriction");
        claim(a, 3);
        assertEquals(8, count(a, Material.GOLDEN_CARROT));
        claim(op, 3);
        // Alex already took door 3, so in the global calendar Olga's claim is refused and she gets
        // nothing.
        assertTrue(op.inbox.contains("Dieses Türchen hat schon ein anderer Spieler geöffnet."));
        assertEquals(0, count(op, Material.GOLDEN_CARROT));
        cmd(a, "/ak");
        assertTrue(lore(a, slot(a, 1)).contains("Bereits geöffnet"), "a global door is claimed for everybody");
        // Global claims are stored as global.day_<n> holding the claimer's name.
        assertEquals("Olga", data().getString("global.day_1"));
        assertEquals("Alex", data().getString("global.day_3"));
    }

    @Test
    void brokenRewardStoresNoClaimAndAFullInventoryDropsTheRest() {
        // Day 2 gets an invalid material, so its claim must fail as a whole.
        config.put("rewards.2.material", "NOPE");
        restart();
        Player p = join("Alex", false);
        cmd(null, "/ak admin test 2");
        cmd(p, "/ak");
        claim(p, 2);
        assertTrue(p.inbox.contains("Die Belohnung für Tag 2 ist fehlerhaft."));
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Ungültiges Material 'NOPE'")));
        // The failed claim writes no players entry at all for Alex.
        assertFalse(data().contains("players." + p.getUniqueId()));

        // Fills all 36 main slots with full stone stacks, so nothing from the reward fits.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        claim(p, 1);
        assertTrue(p.inbox.contains("Dein Inventar ist voll, der Rest liegt auf dem Boden."));
        // The only Item entity in the world is the dropped cookie stack, and the claim is still
        // recorded.
        Item dropped = server.world().getEntitiesByClass(Item.class).iterator().next();
        assertEquals(new ItemStack(Material.COOKIE, 16), dropped.getItemStack());
        assertEquals(List.of(1), data().getIntegerList("players." + p.getUniqueId() + ".claimed"));

        Player q = join("Quinn", false);
        cmd(q, "/ak");
        // The click is sent without waiting, and the player quits before the 4 ticks pass.
        Actions.click(q, slot(q, 1), false, false);
        server.quit(q);
        server.tick(4);
        // The claim of a player who left before it finished is removed again, so Quinn can still
        // claim day 1 later.
        assertEquals(List.of(), data().getIntegerList("players." + q.getUniqueId() + ".claimed"), "claim taken back for a player who left");
        q = join("Quinn", false);
        cmd(q, "/ak");
        claim(q, 1);
        assertEquals(16, count(q, Material.COOKIE));
    }

    @Test
    void claimsAndBirthdaysSurviveARestart() {
        // The test day comes from config here, not from the admin command, so it still applies
        // after the restart.
        config.put("general.test_day", 3);
        restart();
        Player p = join("Alex", false);
        cmd(p, "/ak");
        claim(p, 1);
        cmd(p, "/ak birthday set 24.12");
        restart();
        p = join("Alex", false);
        cmd(p, "/ak");
        assertTrue(lore(p, slot(p, 1)).contains("Bereits geöffnet"));
        claim(p, 1);
        assertTrue(p.inbox.contains("Dieses Türchen hast du schon geöffnet."));
        assertEquals(0, count(p, Material.COOKIE));
        cmd(p, "/ak birthday");
        assertTrue(p.inbox.contains("Dein Geburtstag: 24.12."));
        // The birthday month is stored as its own number under birthdays.<uuid>.month.
        assertEquals(12, data().getInt("birthdays." + p.getUniqueId() + ".month"));
    }

    @Test
    void reloadTakesNewConfigLanguageEventsStorageAndChristmasSettings() {
        Player p = join("Alex", true);
        Player other = join("Bob", false);
        // Preset files change config, messages and christmas settings on disk; only the reload
        // below can bring them into effect.
        StandinServer.preset(runDir, "config.yml", Map.of("rewards.1.material", "DIAMOND", "rewards.1.amount", 5,
                "general.test_day", 2, "events.winter.start", "12-01",
                "events.winter.closed_texture", "http://textures.minecraft.net/texture/abc"));
        StandinServer.preset(runDir, "messages_de.yml", Map.of("prefix", "&b[Neu] ", "messages.reward_received", "&aNeu: Tür %day%"));
        StandinServer.preset(runDir, "christmas.yml", Map.of("calendar-extras.broadcast-claim", true));
        // Writes a day 2 claim straight into data.yml to prove that the reload reads the storage
        // again.
        YamlConfiguration d = data();
        d.set("players." + p.getUniqueId() + ".claimed", List.of(2));
        d.set("players." + p.getUniqueId() + ".name", "Alex");
        assertDoesNotThrow(() -> d.save(new File(runDir, "plugins/Adventskalender/data.yml")));

        cmd(p, "/ak admin reload");
        assertTrue(p.inbox.contains("[Neu] Konfiguration und Sprachdateien neu geladen."));
        cmd(p, "/ak");
        assertTrue(lore(p, slot(p, 2)).contains("Bereits geöffnet"), "data.yml read again");
        claim(p, 1);
        assertEquals(5, count(p, Material.DIAMOND));
        assertTrue(p.inbox.contains("[Neu] Neu: Tür 1"));
        assertTrue(other.inbox.contains("Alex hat Tuerchen 1 geoeffnet!"));
        cmd(p, "/ak winter");
        // The new winter event gives door 5 a player head because a closed_texture is set.
        assertEquals(Material.PLAYER_HEAD, top(p).getItem(slot(p, 5)).getType(), "head texture of the new event");
    }

    @Test
    void testDaysAndTesterMode() {
        Player op = join("Olga", true);
        Player a = join("Alex", false);
        // An unknown event name and day 25 are rejected; day 25 exceeds the advent calendar's 24
        // doors.
        cmd(null, "/ak admin test 5");
        assertTrue(server.console().inbox.contains("Testmodus (alle Events): Es ist jetzt Tag 5."));
        cmd(null, "/ak admin test advent 25");
        assertTrue(server.console().inbox.contains("Ungültiger Tag."));
        cmd(null, "/ak admin test foo 3");
        assertTrue(server.console().inbox.contains("Unbekanntes Event foo"));
        cmd(op, "/ak admin test advent 1");
        assertTrue(op.inbox.contains("Testmodus (advent): Es ist jetzt Tag 1."));

        // The tester toggle lets Olga claim door 10 while the test day is 1; after toggling it
        // off, door 11 is locked again.
        cmd(op, "/ak test");
        assertTrue(op.inbox.contains("Testmodus an: alle Tueren lassen sich oeffnen."));
        cmd(op, "/ak");
        claim(op, 10);
        assertEquals(8, count(op, Material.PUMPKIN_PIE), "tester claims a locked door");
        cmd(op, "/ak test");
        assertTrue(op.inbox.contains("Testmodus aus."));
        cmd(op, "/ak");
        claim(op, 11);
        assertTrue(op.inbox.contains("Dieses Türchen ist noch verschlossen!"));

        // Without the permission, test is read as an event name.
        cmd(a, "/ak test");
        assertTrue(a.inbox.contains("Unbekanntes Event test"), "no tester mode without the permission");
        cmd(null, "/ak admin test reset");
        assertTrue(server.console().inbox.contains("Testmodus (alle Events) beendet, es gilt wieder das echte Datum."));
    }

    @Test
    void resetsForOnlineAndOfflinePlayers() {
        Player a = join("Alex", false);
        Player b = join("Bob", false);
        Player r = join("Resi", false);
        // Resi only holds the reset permission, which covers the /ak reset shorthand.
        r.permissions.add("christmasplus.adventcalendar.reset");
        cmd(null, "/ak admin test 3");
        cmd(a, "/ak");
        for (int d = 1; d <= 3; d++) claim(a, d);
        cmd(b, "/ak");
        claim(b, 1);
        claim(b, 2);
        server.quit(b);
        String pa = "players." + a.getUniqueId(), pb = "players." + b.getUniqueId();

        // Removing day 2 from [1, 2, 3] leaves [1, 3].
        cmd(r, "/ak reset Alex 2");
        assertTrue(r.inbox.contains("Tag 2 von Alex (alle Events) zurückgesetzt."));
        assertEquals(List.of(1, 3), data().getIntegerList(pa + ".claimed"));
        // Bob is offline here, so the change is made in data.yml directly: [1, 2] becomes [2].
        cmd(null, "/ak admin resetday advent Bob 1");
        assertTrue(server.console().inbox.contains("Tag 1 von Bob (advent) zurückgesetzt."));
        assertEquals(List.of(2), data().getIntegerList(pb + ".claimed"));
        // A full reset of an offline player removes his whole players entry.
        cmd(null, "/ak admin reset Bob");
        assertTrue(server.console().inbox.contains("Türchen von Bob (alle Events, offline) zurückgesetzt."));
        assertFalse(data().contains(pb));
        cmd(r, "/ak reset Alex all");
        assertTrue(r.inbox.contains("Türchen von Alex (alle Events) zurückgesetzt."));
        // Resetting an online player closes his open calendar, so the test expects no top
        // inventory.
        assertNull(top(a), "the open calendar is closed");
        assertFalse(data().contains(pa));
        cmd(a, "/ak");
        claim(a, 2);
        assertEquals(16, count(a, Material.IRON_INGOT), "day 2 claimable again");

        cmd(null, "/ak admin reset Nobody");
        assertTrue(server.console().inbox.contains("Spieler Nobody wurde nicht gefunden."));
        // The admin reset is refused for Resi, showing that her permission only covers the
        // shorthand.
        cmd(r, "/ak admin reset Alex");
        assertTrue(r.inbox.contains("Dazu hast du keine Berechtigung."), "the reset permission only covers the shorthand");
    }

    @Test
    void globalResets() {
        config.put("calendar.use_global_calendar", true);
        restart();
        Player a = join("Alex", false);
        cmd(null, "/ak admin test 3");
        cmd(a, "/ak");
        claim(a, 1);
        claim(a, 2);
        // resetday global clears only global.day_1; global.day_2 keeps its claimer.
        cmd(null, "/ak admin resetday global 1");
        assertTrue(server.console().inbox.contains("Tag 1 (alle Events) für alle zurückgesetzt."));
        assertFalse(data().contains("global.day_1"));
        assertEquals("Alex", data().getString("global.day_2"));
        // Reopens the calendar so the check below can show that the global reset closes it.
        cmd(a, "/ak");
        cmd(null, "/ak admin reset advent global");
        assertTrue(server.console().inbox.contains("Alle Türchen (advent) wurden zurückgesetzt."));
        assertNull(top(a));
        assertFalse(data().contains("global.day_2"));
    }

    @Test
    void adminHelpPermissionsAndTabCompletion() {
        Player op = join("Olga", true);
        Player a = join("Alex", false);
        cmd(op, "/ak admin");
        assertTrue(op.inbox.contains("/ak admin resetday [event] <spieler|global> <tag> - Einen Tag zurücksetzen"));
        cmd(a, "/ak admin reload");
        assertEquals("§6[Advent] §cDazu hast du keine Berechtigung.", a.inbox.last());

        // admin is offered only to the operator, and the birthday option disappears once the
        // feature is disabled.
        assertEquals(List.of("advent", "birthday", "admin"), server.tab(op, "/ak "));
        assertEquals(List.of("advent", "birthday"), server.tab(a, "/ak "));
        assertEquals(List.of(), server.tab(a, "/ak admin "));
        assertEquals(List.of("reload", "reset", "resetday"), server.tab(op, "/ak admin re"));
        assertEquals(List.of("advent", "global", "Olga", "Alex"), server.tab(op, "/ak admin reset "));
        // Filtering to entries that start with 2, plus reset, leaves 2 and 20 to 24, so day
        // numbers stop at 24.
        assertEquals(List.of("reset", "2", "20", "21", "22", "23", "24"), server.tab(op, "/ak admin test advent ").stream()
                .filter(o -> o.startsWith("2") || o.equals("reset")).toList());
        assertEquals(36, server.tab(op, "/ak admin resetday Alex ").size());
        assertEquals(List.of("Olga", "Alex"), server.tab(op, "/ak admin birthday set "));
        assertEquals(List.of("set", "claim", "remove"), server.tab(a, "/ak birthday "));
        config.put("birthday.enabled", false);
        restart();
        assertEquals(List.of("advent"), server.tab(a, "/ak "));
    }

    /** Easter Sunday of the year (anonymous Gregorian algorithm), for easter-anchored events. */
    static LocalDate easter(int y) {
        // For 2024: a = 10, b = 20, c = 24, h = 4, l = 5, n = 123, which gives month 123 / 31 = 3
        // and day 123 % 31 + 1 = 31, that is 31 March 2024.
        int a = y % 19, b = y / 100, c = y % 100, h = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30;
        int l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7, n = h + l - 7 * ((a + 11 * h + 22 * l) / 451) + 114;
        return LocalDate.of(y, n / 31, n % 31 + 1);
    }

    @Test
    void severalCalendarsWithOwnStartRewardsTitlesAndGlobalSwitch() {
        LocalDate today = LocalDate.now();
        // Days from Easter to yesterday, which may be negative. A negative value already carries
        // its minus sign, so only the plus is added: -10 gives "easter-10" and 5 gives "easter+5".
        long toYesterday = java.time.temporal.ChronoUnit.DAYS.between(easter(today.getYear()), today.minusDays(1));
        // winter starts yesterday, so today is its day 2. It runs 30 days, is global and uses its
        // own materials and day 1 reward.
        config.putAll(Map.of("events.winter.start", mmdd(today.minusDays(1)), "events.winter.days", 30,
                "events.winter.global", true, "events.winter.closed_material", "SNOW_BLOCK",
                "events.winter.opened_material", "ICE", "events.winter.rewards.1.material", "SNOWBALL",
                "events.winter.rewards.1.amount", 5,
                "events.ostern.start", "easter" + (toYesterday < 0 ? "" : "+") + toYesterday, "events.ostern.days", 14));
        StandinServer.preset(runDir, "messages_de.yml", Map.of("events.winter.title", "&bWinterkalender",
                "events.winter.prefix", "&b[Winter] ", "events.winter.rewards.day_2.name", "&bSchneetag"));
        restart();
        Player a = join("Alex", false);
        Player b = join("Bob", false);
        cmd(a, "/ak winter");
        Inventory top = top(a);
        assertTrue(top.getTitle().contains("Winterkalender"));
        // 30 doors: rows of nine without side border
        assertEquals(Material.SNOW_BLOCK, top.getItem(9).getType());
        assertEquals("Schneetag", ChatColor.stripColor(top.getItem(10).getItemMeta().getDisplayName()));
        assertTrue(lore(a, 10).contains("Klicke zum Öffnen!"), "day 2 of a calendar that started yesterday");
        // The closed doors checked here carry their day number as stack amount: 3 in slot 11 and
        // 30 in slot 41.
        assertEquals(3, top.getItem(11).getAmount());
        assertTrue(lore(a, 11).contains("Verschlossen"));
        assertEquals(Material.SNOW_BLOCK, top.getItem(17).getType());
        assertEquals(30, top.getItem(41).getAmount());
        // Slot 9 is door 1; after the claim it turns to ICE and pays the 5 snowballs from the
        // event's own reward.
        click(a, 9);
        assertEquals(5, count(a, Material.SNOWBALL));
        assertTrue(a.inbox.contains("[Winter] Du hast Türchen 1 geöffnet!"));
        assertEquals(Material.ICE, top(a).getItem(9).getType());
        cmd(b, "/ak winter");
        click(b, 9);
        assertTrue(b.inbox.contains("[Winter] Dieses Türchen hat schon ein anderer Spieler geöffnet."));
        // Global claims of a named event are stored under events.<name>.global.day_<n>.
        assertEquals("Alex", data().getString("events.winter.global.day_1"));
        cmd(b, "/ak");
        // A bare /ak still opens the per-player advent calendar.
        assertTrue(top(b).getTitle().contains("Adventskalender"), "advent stays the default and per player");

        // ostern also started yesterday through its Easter offset, so door 2 is open and door 3 is
        // locked.
        cmd(a, "/ak ostern");
        assertTrue(lore(a, slot(a, 2)).contains("Klicke zum Öffnen!"));
        assertTrue(lore(a, slot(a, 3)).contains("Verschlossen"));
    }

    @Test
    void anEventWrittenWithCapitalsReadsItsOwnRewards() {
        // The capitalised event name must find its own rewards, so day 1 gives eggs and not the
        // default cookies.
        config.putAll(Map.of("events.Ostern.rewards.1.material", "EGG", "events.Ostern.rewards.1.amount", 3));
        restart();
        Player a = join("Alex", false);
        cmd(null, "/ak admin test ostern 1");
        cmd(a, "/ak Ostern");
        claim(a, 1);
        assertEquals(3, count(a, Material.EGG));
        assertEquals(0, count(a, Material.COOKIE));
    }

    @Test
    void eventDatesGraceDayLimitsAndBrokenOrDisabledEvents() {
        // over started 30 days ago and has ended. For grace, door 24 fell 7 days ago, which is
        // within its 10 grace days. big asks for 40 days. bad has an impossible date, and off is
        // disabled.
        LocalDate ago = LocalDate.now().minusDays(30);
        config.putAll(Map.of("events.over.start", mmdd(ago), "events.grace.start", mmdd(ago), "events.grace.grace_days", 10,
                "events.big.days", 40, "events.big.start", mmdd(LocalDate.now()),
                "events.bad.start", "13-45", "events.off.enabled", false, "general.timezone", "Mars/Olympus"));
        restart();
        Player a = join("Alex", false);
        cmd(a, "/ak over");
        assertTrue(lore(a, slot(a, 1)).contains("Verschlossen"), "the run has ended");
        cmd(a, "/ak grace");
        assertTrue(lore(a, slot(a, 24)).contains("Klicke zum Öffnen!"), "grace days keep the last day open");
        cmd(a, "/ak big");
        // Door 36 sits in the last slot, 44, and door 37 does not exist, so a 40-day event shows
        // at most 36 doors.
        assertEquals(44, slot(a, 36));
        assertThrows(AssertionError.class, () -> slot(a, 37));
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Event 'bad' wird übersprungen")));
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Ungültige Zeitzone 'Mars/Olympus'")));
        cmd(a, "/ak off");
        // The disabled event is refused as unknown, and the skipped bad event is not offered in
        // the reply.
        assertTrue(a.inbox.last().contains("Unbekanntes Event §eoff") && a.inbox.last().split("Verfügbar: ")[1].contains("off"), a.inbox.last());
        assertFalse(a.inbox.last().contains("bad"));

        // With every event disabled, the bare command finds no active calendar.
        config.put("events.advent.enabled", false);
        config.putAll(Map.of("events.over.enabled", false, "events.grace.enabled", false, "events.big.enabled", false));
        restart();
        Player c = join("Alex", false);
        cmd(c, "/ak");
        assertTrue(c.inbox.contains("Zurzeit ist kein Kalender aktiv."));
    }

    @Test
    void placeholdersResolveThroughTheRegisteredExpansion() {
        // winter is global with 30 days, and over has already ended; test day 3 applies to all
        // events.
        config.putAll(Map.of("events.winter.global", true, "events.winter.days", 30, "events.over.start", mmdd(LocalDate.now().minusDays(30))));
        restart();
        Player a = join("Alex", false);
        Player b = join("Bob", false);
        cmd(null, "/ak admin test 3");
        cmd(a, "/ak");
        claim(a, 1);
        claim(a, 3);
        cmd(a, "/ak birthday set " + BirthdayTest.TODAY);
        // Advent day 3 with doors 1 and 3 claimed gives 2 claimed and 24 - 2 = 22 remaining; day 3
        // counts as claimed today.
        assertEquals("advent 3 2 22 Ja Spieler-basiert " + BirthdayTest.TODAY + " Ja", PlaceholderAPI.setPlaceholders(a,
                "%ak_event% %ak_day% %ak_claimed% %ak_remaining% %ak_has_claimed_today% %ak_is_global% %ak_birthday% %ak_birthday_active%"));
        // Bob has claimed nothing and stored no birthday, so his birthday placeholder shows "-".
        assertEquals("Nein - Nein", PlaceholderAPI.setPlaceholders(b, "%ak_has_claimed_today% %ak_birthday% %ak_birthday_active%"));
        // winter on day 3 has 0 claims and 30 remaining, and an unknown placeholder stays as
        // written.
        assertEquals("winter 3 0 30 Global %ak_foo%", PlaceholderAPI.setPlaceholders(a,
                "%ak_winter_event% %ak_winter_day% %ak_winter_claimed% %ak_winter_remaining% %ak_winter_is_global% %ak_foo%"));
        // Ending the test day for over brings back the real date, on which that event has ended.
        cmd(null, "/ak admin test over reset");
        assertEquals("Keine Adventszeit", PlaceholderAPI.setPlaceholders(b, "%ak_over_has_claimed_today%"));
    }
}
