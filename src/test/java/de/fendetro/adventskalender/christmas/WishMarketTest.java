/*
 * Tests the wish list, the christmas market and the %xmas_...% placeholders through commands,
 * inventory clicks and PlaceholderAPI. Wishes are written by players, shown to an admin in a
 * 54-slot menu and answered by click: fulfilled with a copy of the held item, declined or deleted,
 * with answers to offline players delivered on a later join. Market tests cover the spawn point,
 * villager stalls whose trades come from the christmas map, and player-built portals with their
 * costs, refunds and ownership. The last test also scans logs and inboxes for any line marked
 * Missing:.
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.Test;
import standin.Actions;

/** Wishes, the market with its stalls and portals, and the %xmas_...% placeholders. */
class WishMarketTest extends XmasTest {

    /**
     * Opens the wish menu for the admin and returns the top inventory of the view it opened.
     */
    private Inventory wishMenu(Player admin) {
        cmd(admin, "/xmas wishes");
        return admin.getOpenInventory().getTopInventory();
    }

    @Test
    void wishIsAnsweredFromTheMenuOnlineAndAfterARestart() {
        Player bob = join("Bob", false), cat = join("Cat", false), admin = join("Admin", true);
        // Bob's wish is listed first, Cat's behind it; Cat goes offline before hers is answered.
        cmd(bob, "/xmas wish ein Pony");
        assertTrue(bob.inbox.contains("Dein Wunsch ist auf dem Wunschzettel!"));
        cmd(cat, "/xmas wish Schnee");
        server.quit(cat);
        Inventory menu = wishMenu(admin);
        assertEquals(54, menu.getSize());
        // Each wish item shows the wisher in its name and the wish text as its first lore line.
        assertEquals("§eWunsch von Bob", menu.getItem(0).getItemMeta().getDisplayName());
        assertEquals("§fein Pony", menu.getItem(0).getItemMeta().getLore().get(0));
        admin.getInventory().setItemInMainHand(new ItemStack(Material.SADDLE));
        // Clicking with a saddle in hand fulfils the wish: the click itself is cancelled, Bob gets
        // a saddle and the admin keeps his.
        assertFalse(Actions.click(admin, 0, false, false));
        assertTrue(admin.inbox.contains("Wunsch von Bob erfuellt."));
        assertEquals(1, count(bob, Material.SADDLE));
        assertTrue(bob.inbox.contains("Dein Wunsch ein Pony wurde erfuellt!"));
        assertEquals(Material.SADDLE, admin.getInventory().getItemInMainHand().getType(), "a copy is handed on");
        // The answered wish leaves the menu and Cat's moves up to slot 0; answering it empties the
        // menu.
        assertEquals("§eWunsch von Cat", menu.getItem(0).getItemMeta().getDisplayName());
        Actions.click(admin, 0, false, false);
        assertNull(menu.getItem(0));
        // Cat was offline, so her saddle arrives within 140 ticks of joining after a restart, and
        // a second restart gives nothing more.
        restart();
        cat = join("Cat", false);
        server.tick(140);
        assertEquals(1, count(cat, Material.SADDLE));
        assertTrue(cat.inbox.contains("Dein Wunsch Schnee wurde erfuellt!"));
        restart();
        cat = join("Cat", false);
        server.tick(140);
        assertEquals(0, count(cat, Material.SADDLE), "only once");
    }

    @Test
    void wishDeclineDeleteEmptyHandAndLockedMenu() {
        Player bob = join("Bob", false), admin = join("Admin", true);
        cmd(bob, "/xmas wish");
        assertTrue(bob.inbox.contains("Benutzung: /xmas wish <Text>"));
        cmd(bob, "/xmas wish Frieden");
        cmd(bob, "/xmas wish Kekse");
        Inventory menu = wishMenu(admin);
        // Clicking a wish with an empty hand asks for the gift instead of answering.
        Actions.click(admin, 0, false, false);
        assertTrue(admin.inbox.contains("Nimm das Geschenk fuer den Wunsch in die Hand."));
        admin.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 5));
        // With dirt in hand, a drag and a click on slot 60, past the menu's 54 slots, are both
        // cancelled; the dirt and both wishes stay.
        assertFalse(Actions.drag(admin));
        assertFalse(Actions.click(admin, 60, false, true));
        assertEquals(5, count(admin, Material.DIRT));
        assertTrue(menu.getItem(0) != null && menu.getItem(1) != null, "nothing can be taken out or put in");
        // This flag combination deletes the second wish without telling Bob; the other one
        // declines the first and tells him.
        Actions.click(admin, 1, false, true);
        assertTrue(admin.inbox.contains("Wunsch von Bob geloescht."));
        assertFalse(bob.inbox.contains("Kekse"), "deleting tells the player nothing");
        Actions.click(admin, 0, true, false);
        assertTrue(admin.inbox.contains("Wunsch von Bob abgelehnt."));
        assertTrue(bob.inbox.contains("Dein Wunsch Frieden kann leider nicht erfuellt werden."));
        // Both wishes are gone and the dirt was never taken.
        assertNull(menu.getItem(0));
        assertEquals(5, count(admin, Material.DIRT));
    }

    @Test
    void marketStallsAndPortalTeleport() throws Exception {
        // A one-second portal delay, applied by the restart.
        christmas.put("portal.teleport-delay-seconds", 1);
        restart();
        Player admin = at(join("Admin", true), 100.5, 100.5, 0, 0), bob = join("Bob", false);
        // The market spawn is the admin's spot at 100.5 100.5.
        cmd(admin, "/xmas market setspawn");
        assertTrue(admin.inbox.contains("Markt-Spawn gesetzt."));
        cmd(admin, "/xmas market stall baeckerei");
        assertTrue(admin.inbox.contains("Marktstand baeckerei aufgestellt."));
        // The baeckerei stall is a named villager without AI and three trades; the third sells 8
        // cookies and the first costs 2 emeralds.
        Villager v = server.world().getEntitiesByClass(Villager.class).iterator().next();
        assertEquals("§6Weihnachtsbaeckerei", v.getCustomName());
        assertFalse(v.hasAI());
        List<MerchantRecipe> trades = v.getRecipes();
        assertEquals(3, trades.size());
        assertEquals(Material.COOKIE, trades.get(2).getResult().getType());
        assertEquals(8, trades.get(2).getResult().getAmount());
        assertEquals(new ItemStack(Material.EMERALD, 2), trades.get(0).getIngredients().get(0));
        // Building the portal takes all 16 snow blocks and 5 of the 6 emeralds, leaving 1.
        bob.getInventory().addItem(new ItemStack(Material.SNOW_BLOCK, 16), new ItemStack(Material.EMERALD, 6));
        cmd(at(bob, 0.5, 0.5, 0, 90), "/xmas portal");
        assertTrue(bob.inbox.contains("Portal zum Weihnachtsmarkt gebaut!"));
        assertEquals(0, count(bob, Material.SNOW_BLOCK));
        assertEquals(1, count(bob, Material.EMERALD));
        assertEquals(Material.SNOW_BLOCK, server.world().getBlockAt(-2, 65, 0).getType());
        assertEquals(Material.SEA_LANTERN, server.world().getBlockAt(0, 68, 0).getType());
        // Ticks on both sides of a real-time sleep just over the one-second delay let the teleport
        // happen; Bob ends at the market spawn's x.
        server.tick(101);
        Thread.sleep(1100);
        server.tick(10);
        assertEquals(100.5, bob.getLocation().getX());
        assertTrue(bob.inbox.contains("Willkommen auf dem Weihnachtsmarkt! [Zurueck]"));
        // back returns Bob to 0.5 65 3 facing yaw 180, three blocks in front of the portal.
        cmd(bob, "/xmas market back");
        assertTrue(bob.inbox.contains("Zurueck vom Weihnachtsmarkt."));
        assertEquals(new Location(server.world(), 0.5, 65, 3, 180, 0), bob.getLocation());
        // Removing his own portal clears the frame and refunds the 16 snow blocks.
        cmd(at(bob, 2.5, 2.5, 180, 0), "/xmas portal remove");
        assertTrue(bob.inbox.contains("Portal abgebaut."));
        assertEquals(Material.AIR, server.world().getBlockAt(-2, 65, 0).getType());
        assertEquals(16, count(bob, Material.SNOW_BLOCK), "refund");
        // remove takes the stall near the admin, and clearspawn deletes market.yml.
        cmd(at(admin, 100.5, 100.5, 0, 0), "/xmas market remove");
        assertTrue(admin.inbox.contains("Marktstand entfernt."));
        assertTrue(server.world().getEntitiesByClass(Villager.class).isEmpty());
        cmd(admin, "/xmas market clearspawn");
        assertFalse(new File(runDir, "plugins/Adventskalender/market.yml").exists());
    }

    @Test
    void stallIdsAndTradesRefreshedOnReload() {
        Player admin = join("Admin", true);
        // An unknown stall id is refused with the list of available ids.
        cmd(admin, "/xmas market stall kiosk");
        assertTrue(admin.inbox.contains("Unbekannter Stand kiosk. Vorhanden: baeckerei, geschenke"));
        cmd(admin, "/xmas market stall geschenke");
        Villager v = server.world().getEntitiesByClass(Villager.class).iterator().next();
        assertEquals(2, v.getRecipes().get(1).getIngredients().size(), "a price list");
        // From 9.5 blocks away the stall is out of reach.
        cmd(at(admin, 9.5, 0.5, 0, 0), "/xmas market remove");
        assertTrue(admin.inbox.contains("Kein Marktstand in der Naehe."), "only within reach");
        // Of three new trades, one has an unknown item and one an unknown price; the valid price
        // is written material:amount.
        christmas.put("market.stalls.geschenke.trades", List.of(Map.of("give", "DIAMOND", "price", "DIRT:9"),
                Map.of("give", "nonsense", "price", "DIRT"), Map.of("give", "STONE", "price", "nonsense")));
        // The whole christmas map is written and reloaded by a console command without a leading
        // slash; the placed villager's trades change in place.
        standin.StandinServer.preset(runDir, "christmas.yml", christmas);
        cmd(null, "xmas reload");
        assertTrue(server.console().inbox.contains("Christmas-Konfiguration neu geladen."));
        // Only the valid trade is kept, with its price of 9 dirt.
        assertEquals(1, v.getRecipes().size(), "bad items and free trades are left out");
        assertEquals(new ItemStack(Material.DIRT, 9), v.getRecipes().get(0).getIngredients().get(0));
    }

    @Test
    void portalRefusalsAndOwnership() {
        // The cost list includes a custom item written as cookie:lebkuchen.
        christmas.put("portal.cost", List.of("SNOW_BLOCK:16", "EMERALD:5", "cookie:lebkuchen"));
        restart();
        Player bob = at(join("Bob", false), 0.5, 0.5, 0, 90), cat = join("Cat", false), admin = join("Admin", true);
        cmd(bob, "/xmas portal");
        assertTrue(bob.inbox.contains("Es gibt noch keinen Weihnachtsmarkt."));
        cmd(at(admin, 100.5, 100.5, 0, 0), "/xmas market setspawn");
        cmd(bob, "/xmas portal");
        assertTrue(bob.inbox.contains("Dir fehlen die Baukosten fuer das Portal."));
        bob.getInventory().addItem(new ItemStack(Material.SNOW_BLOCK, 32), new ItemStack(Material.EMERALD, 10),
                new ItemStack(Material.COOKIE));
        // Stone at 2 67 0 blocks the portal's space, so building is refused and no cost is taken.
        server.world().getBlockAt(2, 67, 0).setType(Material.STONE);
        cmd(bob, "/xmas portal");
        assertTrue(bob.inbox.contains("Hier ist kein Platz fuer ein Portal."));
        assertEquals(32, count(bob, Material.SNOW_BLOCK), "nothing taken");
        server.world().getBlockAt(2, 67, 0).setType(Material.AIR);
        cmd(bob, "/xmas portal");
        // A plain cookie doesn't count as the lebkuchen item, so the cost check fails a second
        // time.
        assertEquals(2, lines(bob, "Dir fehlen die Baukosten"), "a plain cookie is no Lebkuchen");
        cmd(null, "/xmas give Bob cookie:lebkuchen");
        cmd(bob, "/xmas portal");
        // After the console gives a lebkuchen, the portal is built and takes it, leaving only the
        // plain cookie.
        assertEquals(1, count(bob, Material.COOKIE), "the Lebkuchen is taken");
        // A second portal elsewhere is refused once the maximum is reached.
        cmd(at(bob, 20.5, 20.5, 0, 90), "/xmas portal");
        assertTrue(bob.inbox.contains("Du hast schon die maximale Anzahl an Portalen."));
        // Cat can't remove Bob's portal, targets no block looking straight up, gets usage for an
        // unknown argument and has no saved return point.
        cmd(at(cat, 2.5, 2.5, 180, 0), "/xmas portal remove");
        assertTrue(cat.inbox.contains("Das ist nicht dein Portal."));
        cmd(at(cat, 10.5, 10.5, 0, -90), "/xmas portal remove");
        assertTrue(cat.inbox.contains("Schau auf einen Block in der Naehe"));
        cmd(cat, "/xmas portal build");
        assertTrue(cat.inbox.contains("Benutzung: /xmas portal [remove]"));
        cmd(cat, "/xmas market back");
        assertTrue(cat.inbox.contains("Kein Rueckweg gespeichert."));
        // The admin may remove Bob's portal, but neither player gets snow back: Bob keeps only the
        // 16 left after building.
        cmd(at(admin, 2.5, 2.5, 180, 0), "/xmas portal remove");
        assertTrue(admin.inbox.contains("Portal abgebaut."));
        assertEquals(0, count(admin, Material.SNOW_BLOCK), "no refund to someone else");
        assertEquals(16, count(bob, Material.SNOW_BLOCK));
    }

    @Test
    void placeholdersAndNoMissingTexts() {
        // Read in the JVM's default zone, not the plugin's configured one.
        LocalDate now = LocalDate.now();
        // Countdown ten days ahead, wreath burning ended yesterday, and a login-streak window of
        // today only.
        christmas.putAll(Map.of("countdown.target", md(now.plusDays(10)), "wreath.burn-until", md(now.minusDays(1)),
                "login-streak.from", md(now), "login-streak.until", md(now)));
        restart();
        Player bob = join("Bob", false), cat = join("Cat", false), admin = join("Admin", true);
        // A snowball match is started so that Cat's hit on Bob gives her one point.
        cmd(admin, "/xmas snowball setarena 10");
        cmd(admin, "/xmas snowball start 1m");
        Actions.snowball(cat, bob);
        String all = "%xmas_days_left%|%xmas_countdown%|%xmas_advent%|%xmas_trees%|%xmas_snowball_points%|"
                + "%xmas_snowball_rank%|%xmas_streak%|%xmas_streak_best%|%xmas_wichteln%|%xmas_nope%";
        // For Bob: 10 days left, advent 0 with burn-until at yesterday, no trees or snowball
        // points, streak and best streak 1 from today's login, wichteln empty, and an unknown
        // placeholder left unchanged.
        assertEquals("10|Noch 10 Tage bis Heiligabend|0|0|0|0|1|1||%xmas_nope%", PlaceholderAPI.setPlaceholders(bob, all));
        // Cat's hit gives her 1 point and rank 1.
        assertEquals("1|1", PlaceholderAPI.setPlaceholders(cat, "%xmas_snowball_points%|%xmas_snowball_rank%"));
        // Without a player only days_left resolves; player-bound values become empty.
        assertEquals("10||", PlaceholderAPI.setPlaceholders(null, "%xmas_days_left%|%xmas_streak%|%xmas_trees%"));
        // After 300 ticks, no log line, player inbox or console message may contain Missing:.
        server.tick(300);
        for (String line : server.log()) assertFalse(line.contains("Missing:"), line);
        for (Player p : List.of(bob, cat, admin)) assertFalse(p.inbox.contains("Missing:"), p.inbox.toString());
        assertFalse(server.console().inbox.contains("Missing:"));
    }
}
