/*
 * Tests two kinds of Christmas items against the running test server: crackers, handed out by
 * /cracker and opened by a right-click, and cookies, handed out by /xmas give and eaten for potion
 * effects. configure() sets cracker rewards and one cookie type, and the tests rely on those
 * values for their exact results. Each test joins players, runs commands through cmd, triggers
 * actions through Actions, and then checks inventories and inbox messages.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendetro.adventskalender.ServerTest;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.Actions;

/** Crackers (/cracker, right-click) and cookies (given as items, eaten). */
class ItemsTest extends ServerTest {

    /**
     * The classic cracker has two weighted rewards. The party cracker's reward is a console
     * command. The keks cookie has a material that cannot be eaten and a mix of valid and invalid
     * effect entries.
     */
    @Override
    protected void configure() {
        // a zero weight is never drawn, so the draw always lands on the diamonds
        christmas.put("crackers.classic.rewards", List.of(Map.of("item", "EMERALD", "chance", 0),
                Map.of("item", "DIAMOND:3", "chance", 5)));
        // The admin who opens this cracker ends up holding 2 coal, so %player% resolves to the
        // name of the player who opens it.
        christmas.put("crackers.party.rewards", List.of(Map.of("command", "xmas give %player% COAL:2")));
        christmas.put("cookies.keks.material", "DIAMOND");
        // Each effect entry reads name[:seconds[:amplifier]]. "bogus:10" is dropped. "SPEED" gets
        // the 30-second default, which is 600 ticks. "fast_digging:x:2" falls back to 600 ticks
        // and keeps amplifier 2 as HASTE.
        christmas.put("cookies.keks.effects", List.of("bogus:10", "SPEED", "fast_digging:x:2"));
    }

    @Test
    void crackerIsGivenAndOpensOnRightClick() {
        // With no arguments, /cracker gives one classic cracker to the sender, as the "1x classic
        // an Admin" message shows.
        Player p = join("Admin", true);
        cmd(p, "/cracker");
        ItemStack hand = p.getInventory().getItemInMainHand();
        assertEquals(Material.FIREWORK_STAR, hand.getType());
        assertEquals("§cKnallbonbon", hand.getItemMeta().getDisplayName());
        assertTrue(p.inbox.contains("1x classic an Admin vergeben."));

        // Passing a null block means a click in the air. The plugin cancels the event, consumes
        // the single star and pays 3 diamonds, never the zero-weight emeralds.
        assertTrue(Actions.use(p, null).isCancelled());
        assertEquals(3, count(p, Material.DIAMOND));
        assertEquals(0, count(p, Material.EMERALD));
        assertEquals(0, count(p, Material.FIREWORK_STAR));
        assertTrue(p.inbox.contains("Knack! Dein Knallbonbon ist geoeffnet."));
    }

    @Test
    void crackerCommandBranchesAndOpening() {
        Player admin = join("Admin", true), bob = join("Bob", false);
        // The arguments are id, count, then target player.
        cmd(admin, "/cracker gold 2 Bob");
        assertEquals(2, count(bob, Material.FIREWORK_STAR));
        assertEquals("§6Goldenes Knallbonbon", bob.getInventory().getItemInMainHand().getItemMeta().getDisplayName());
        assertTrue(admin.inbox.contains("2x gold an Bob vergeben."));
        cmd(admin, "/cracker nope");
        assertTrue(admin.inbox.contains("Unbekannter Knallbonbon nope. Vorhanden: classic, gold, party"));
        // A count of 0 is rejected with the usage line, not treated as a no-op.
        cmd(admin, "/cracker classic 0");
        assertTrue(admin.inbox.contains("Benutzung: /cracker [id] [Anzahl] [Spieler]"));
        cmd(admin, "/cracker classic 1 Nobody");
        assertTrue(admin.inbox.contains("Spieler Nobody ist nicht online."));
        // A null sender is the console. With no target named, /cracker has no player to give to,
        // so it answers "nur im Spiel".
        cmd(null, "/cracker");
        assertTrue(server.console().inbox.contains("nur im Spiel"));
        // Bob joined with false and is refused. His 2 crackers from the admin stay untouched.
        cmd(bob, "/cracker");
        assertTrue(bob.inbox.contains("Dazu fehlt dir die Berechtigung."));
        assertEquals(2, count(bob, Material.FIREWORK_STAR));

        // a click on a block opens it too, one of the stack at a time
        assertTrue(Actions.use(bob, server.world().getBlockAt(0, 64, 0)).isCancelled());
        assertEquals(1, count(bob, Material.FIREWORK_STAR));
        assertTrue(bob.inbox.contains("Knack!"));

        // rewards may be console commands
        cmd(admin, "/cracker party");
        // Opening the party cracker runs "xmas give Admin COAL:2", so the reward arrives through
        // the give command.
        Actions.use(admin, null);
        assertEquals(2, count(admin, Material.COAL));
    }

    @Test
    void cookieIsGivenAndEatingAppliesItsEffects() {
        Player p = join("Anna", false);
        // The item spec reads cookie:id:amount. Here the console gives Anna a stack of 2.
        cmd(null, "/xmas give Anna cookie:lebkuchen:2");
        ItemStack hand = p.getInventory().getItemInMainHand();
        assertEquals(Material.COOKIE, hand.getType());
        assertEquals(2, hand.getAmount());
        assertEquals("§6Lebkuchen", hand.getItemMeta().getDisplayName());

        // Eating succeeds. SPEED is 1200 ticks (60 s) at level 0, with 100 ticks of saturation.
        // The stack drops from 2 to 1.
        assertTrue(Actions.eat(p));
        assertEquals(new PotionEffect(PotionEffectType.SPEED, 1200, 0), p.getPotionEffect(PotionEffectType.SPEED));
        assertEquals(new PotionEffect(PotionEffectType.SATURATION, 100, 0), p.getPotionEffect(PotionEffectType.SATURATION));
        assertEquals(1, count(p, Material.COOKIE));
    }

    @Test
    void cookieVariantsDefaultsAndPlainFood() {
        Player p = join("Anna", false);
        cmd(null, "/xmas give Anna cookie:stollen");
        assertEquals(Material.BREAD, p.getInventory().getItemInMainHand().getType(), "an edible material is kept");
        // The inventory is cleared so the next main-hand check sees the keks cookie rather than
        // the bread.
        p.getInventory().clear();

        // a material that can't be eaten becomes a cookie; bad effect names are skipped, missing
        // or bad seconds are 30, old effect names still work
        cmd(null, "/xmas give Anna cookie:keks");
        assertEquals(Material.COOKIE, p.getInventory().getItemInMainHand().getType());
        Actions.eat(p);
        assertEquals(new PotionEffect(PotionEffectType.SPEED, 600, 0), p.getPotionEffect(PotionEffectType.SPEED));
        assertEquals(new PotionEffect(PotionEffectType.HASTE, 600, 2), p.getPotionEffect(PotionEffectType.HASTE));

        Player q = join("Bert", false);
        // A vanilla cookie without plugin data can still be eaten but gives no effects.
        q.getInventory().setItemInMainHand(new ItemStack(Material.COOKIE));
        assertTrue(Actions.eat(q));
        assertTrue(q.getActivePotionEffects().isEmpty());
        // Bert's only cookie was eaten, so the failed give leaves his inventory empty.
        cmd(null, "/xmas give Bert cookie:nope");
        assertTrue(server.console().inbox.contains("Unbekanntes Item: cookie:nope"));
        assertTrue(q.getInventory().isEmpty());
    }
}
