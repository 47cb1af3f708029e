/*
 * Tests stockings and the Santa hat against season dates relative to today in the plugin's
 * timezone. configure lets stockings be hung today but opened only tomorrow, and makes today the
 * whole hat season; openToday and later edits to the christmas map move these dates and take
 * effect through restart, after which players join again. A wall stocking is an item frame on a
 * stone wall, under which a flight, started by command or on a timed schedule, leaves a
 * player-head present box that only its owner can unpack.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Actions;

/** Stockings (hanging, unpacking, wall stockings, Santa's flight, present boxes) and the Santa hat. */
class StockingHatTest extends XmasTest {

    /** The plugin's zone: today is not 31 December there, so tomorrow lies in this year too. */
    private final ZoneId zone = md(LocalDate.now(ZoneId.of("Etc/GMT+12"))).equals("12-31")
            ? ZoneId.of("Etc/GMT-14") : ZoneId.of("Etc/GMT+12");
    /**
     * Taken in the same zone that configure hands to the plugin, so the season dates built from it
     * refer to the plugin's current day.
     */
    private final LocalDate today = LocalDate.now(zone);

    @Override
    protected void configure() {
        // Hanging starts today while opening and the end are tomorrow, so a hung stocking stays
        // closed; the hat season is today only.
        config.put("general.timezone", zone.getId());
        christmas.put("stocking.hang-from", md(today));
        christmas.put("stocking.open-on", md(today.plusDays(1)));
        christmas.put("stocking.until", md(today.plusDays(1)));
        christmas.put("santa-hat.from", md(today));
        christmas.put("santa-hat.until", md(today));
    }

    private void openToday() {
        // The new dates need restart to take effect, and players must join again afterwards.
        christmas.put("stocking.open-on", md(today));
        christmas.put("stocking.until", md(today));
        restart();
    }

    /** Bob hangs a stocking on the east wall: frame at 1 66 0, room for a box at 1 65 0. */
    private Player wallStocking(Player p) {
        // The stone is the wall; facing yaw 270 (east) at pitch 0 the player looks at it, and the
        // frame lands on its west side at 1 66 0.
        server.world().getBlockAt(2, 66, 0).setType(Material.STONE);
        cmd(at(p, 0.5, 0.5, 270, 0), "/xmas stocking place");
        return p;
    }

    @Test
    void stockingHangsFlightLeavesABoxAndItUnpacksLater() {
        Player bob = join("Bob", false), admin = join("Admin", true);
        // A bare stocking command hangs the player's own stocking and names tomorrow's day of
        // month as the opening day.
        cmd(bob, "/xmas stocking");
        assertTrue(bob.inbox.contains("Dein Strumpf haengt! Auspacken ab dem " + today.plusDays(1).getDayOfMonth() + "."));
        wallStocking(bob);
        assertTrue(bob.inbox.contains("Strumpf aufgehaengt."));
        // The single frame holds leather boots as the stocking.
        ItemFrame frame = server.world().getEntitiesByClass(ItemFrame.class).iterator().next();
        assertEquals(Material.LEATHER_BOOTS, frame.getItem().getType());
        cmd(admin, "/xmas stocking flight");
        assertTrue(admin.inbox.contains("Der Strumpf-Flug ist gestartet."));
        assertTrue(bob.inbox.contains("Der Weihnachtsmann fliegt los"));
        // Within 400 ticks the flight puts a present box one block below Bob's frame and sends him
        // its coordinates.
        server.tick(400);
        Block box = server.world().getBlockAt(1, 65, 0);
        assertEquals(Material.PLAYER_HEAD, box.getType());
        assertTrue(bob.inbox.contains("Unter deinem Strumpf liegt ein Geschenk! (1 65 0)"));
        // Using the box unpacks one player head and two bread into Bob's inventory and turns the
        // block to air.
        Actions.use(bob, box);
        assertTrue(bob.inbox.contains("Du hast dein Geschenk ausgepackt!"));
        assertEquals(Material.AIR, box.getType());
        assertEquals(1, count(bob, Material.PLAYER_HEAD));
        assertEquals(2, count(bob, Material.BREAD));
        // With opening moved to today, Bob's hung stocking unpacks into cookies, a firework star
        // and gold ingots.
        openToday();
        bob = join("Bob", false);
        cmd(bob, "/xmas stocking");
        assertTrue(bob.inbox.contains("Dein Strumpf war gefuellt!"));
        assertEquals(3, count(bob, Material.COOKIE));
        assertEquals(1, count(bob, Material.FIREWORK_STAR));
        assertEquals(2, count(bob, Material.GOLD_INGOT));
    }

    @Test
    void stockingDatesAndAutomaticDelivery() {
        Player bob = join("Bob", false), cat = join("Cat", false);
        // Hanging twice is refused; an unknown argument gets the usage line.
        cmd(bob, "/xmas stocking");
        cmd(bob, "/xmas stocking");
        assertTrue(bob.inbox.contains("Dein Strumpf haengt schon."));
        cmd(bob, "/xmas stocking hang");
        assertTrue(bob.inbox.contains("Benutzung: /xmas stocking [place|remove]"));
        // 1300 ticks before the opening day must not fill the stocking.
        server.tick(1300);
        assertFalse(bob.inbox.contains("gefuellt"), "not before the opening day");
        openToday();
        bob = join("Bob", false);
        cat = join("Cat", false);
        server.tick(140);
        // After the restart the filled stocking arrives within 140 ticks of joining, and 1300 more
        // ticks send no second message.
        assertEquals(1, lines(bob, "Dein Strumpf war gefuellt!"), "delivered on join");
        server.tick(1300);
        assertEquals(1, lines(bob, "Dein Strumpf war gefuellt!"), "only once");
        cmd(bob, "/xmas stocking");
        assertTrue(bob.inbox.contains("Du hast deinen Strumpf schon ausgepackt."));
        cmd(cat, "/xmas stocking");
        assertTrue(cat.inbox.contains("Du hast keinen Strumpf aufgehaengt."));
        // With hanging moved to tomorrow, Cat is told the first day she may hang one.
        christmas.put("stocking.hang-from", md(today.plusDays(1)));
        christmas.put("stocking.open-on", md(today.plusDays(1)));
        restart();
        cat = join("Cat", false);
        cmd(cat, "/xmas stocking");
        assertTrue(cat.inbox.contains("Struempfe kannst du ab dem " + today.plusDays(1).getDayOfMonth() + "."));
    }

    @Test
    void wallStockingLimitsSpotsAndRemoval() {
        // A limit of one wall stocking per player, applied by the restart.
        christmas.put("stocking.max-placed-per-player", 1);
        restart();
        Player bob = wallStocking(join("Bob", false)), cat = join("Cat", false), admin = join("Admin", true);
        // Bob already has one, so a second is refused.
        cmd(at(bob, 0.5, 0.5, 0, 90), "/xmas stocking place");
        assertTrue(bob.inbox.contains("Du kannst hoechstens 1 Struempfe aufhaengen."));
        // Looking down at the floor is not a wall, and the east wall already holding Bob's frame
        // is refused with the same message, so it is counted twice.
        cmd(at(admin, 0.5, 0.5, 0, 90), "/xmas stocking place");
        assertTrue(admin.inbox.contains("Schau auf eine Wand mit freiem Platz davor."), "not on the floor");
        cmd(at(admin, 0.5, 0.5, 270, 0), "/xmas stocking place");
        assertEquals(2, lines(admin, "Schau auf eine Wand"), "not onto another stocking");
        // Cat at Bob's spot finds no stocking of her own to remove, while Bob's removal leaves no
        // frames.
        cmd(at(cat, 0.5, 0.5, 270, 0), "/xmas stocking remove");
        assertTrue(cat.inbox.contains("Kein Strumpf in der Naehe."), "not someone else's");
        cmd(bob, "/xmas stocking remove");
        assertTrue(bob.inbox.contains("Strumpf abgenommen."));
        assertTrue(server.world().getEntitiesByClass(ItemFrame.class).isEmpty());
        // With no wall stocking left, a flight cannot start.
        cmd(admin, "/xmas stocking flight");
        assertTrue(admin.inbox.contains("Kein Flug moeglich"));
    }

    @Test
    void timedFlightOnceADayAndBoxesOpenOnlyForTheOwner() {
        // Flights scheduled for today only, every minute.
        christmas.put("stocking-flight.from", md(today));
        christmas.put("stocking-flight.until", md(today));
        christmas.put("stocking-flight.interval-minutes", 1);
        restart();
        Player bob = wallStocking(join("Bob", false)), cat = join("Cat", false);
        // Within 1000 ticks the timed flight leaves a box under Bob's frame without any command.
        server.tick(1000);
        Block box = server.world().getBlockAt(1, 65, 0);
        assertEquals(Material.PLAYER_HEAD, box.getType(), "the timed flight came");
        // Cat neither opens nor breaks the box; each attempt is refused with the same message and
        // the box stays.
        Actions.use(cat, box);
        assertFalse(Actions.breakBlock(cat, box));
        assertEquals(2, lines(cat, "Dieses Geschenk ist nicht fuer dich."));
        assertEquals(Material.PLAYER_HEAD, box.getType());
        // Bob's break is cancelled but opens the box.
        assertFalse(Actions.breakBlock(bob, box), "breaking opens it");
        assertTrue(bob.inbox.contains("Du hast dein Geschenk ausgepackt!"));
        // 1500 more ticks bring no second box the same day.
        server.tick(1500);
        assertEquals(Material.AIR, box.getType(), "no second box the same day");
    }

    @Test
    void santaHatOfferedOnJoinAndGivenOnce() {
        Player bob = join("Bob", false);
        // Within 120 ticks of joining, a player without a hat is offered one.
        server.tick(120);
        assertTrue(bob.inbox.contains("Du hast noch keine Weihnachtsmuetze. [Abholen]"));
        // The last chat message's first component carries the click event on its first extra part.
        BaseComponent offer = bob.inbox.components.get(bob.inbox.components.size() - 1)[0];
        assertEquals("/xmas hat", offer.getExtra().get(0).getClickEvent().getValue());
        cmd(bob, "/xmas hat");
        assertTrue(bob.inbox.contains("Hier ist deine Weihnachtsmuetze!"));
        // The hat goes on the head as a named, unbreakable leather helmet; a second request is
        // refused.
        ItemStack hat = bob.getInventory().getHelmet();
        assertEquals(Material.LEATHER_HELMET, hat.getType());
        assertEquals("§c§lWeihnachtsmuetze", hat.getItemMeta().getDisplayName());
        assertTrue(hat.getItemMeta().isUnbreakable());
        cmd(bob, "/xmas hat");
        assertTrue(bob.inbox.contains("Du hast deine Muetze schon bekommen."));
    }

    @Test
    void santaHatSeasonFullHeadAutoEquip() {
        Player bob = join("Bob", false);
        // With the head slot taken, the iron helmet stays and the hat goes into the inventory.
        bob.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        cmd(bob, "/xmas hat");
        assertEquals(Material.IRON_HELMET, bob.getInventory().getHelmet().getType());
        assertEquals(1, count(bob, Material.LEATHER_HELMET), "into the inventory");
        server.tick(120);
        // Bob already got a hat, so no offer follows his join.
        assertFalse(bob.inbox.contains("[Abholen]"), "no offer to a player who got one meanwhile");
        // auto-equip puts the hat on a new player's empty head within 120 ticks instead of
        // offering it.
        christmas.put("santa-hat.auto-equip", true);
        restart();
        Player cat = join("Cat", false);
        assertNull(cat.getInventory().getHelmet());
        server.tick(120);
        assertEquals(Material.LEATHER_HELMET, cat.getInventory().getHelmet().getType());
        assertFalse(cat.inbox.contains("[Abholen]"));
        // With the hat disabled, the command is refused as out of season and nothing is offered or
        // equipped.
        christmas.put("santa-hat.enable", false);
        restart();
        Player dan = join("Dan", false);
        cmd(dan, "/xmas hat");
        assertTrue(dan.inbox.contains("Die Weihnachtsmuetze gibt es nur in der Weihnachtszeit."));
        server.tick(120);
        assertNull(dan.getInventory().getHelmet());
        assertFalse(dan.inbox.contains("[Abholen]"));
    }
}
