/*
 * Exercises the birthday feature through chat commands sent by players and by the console. It
 * checks reply texts, the items given, broadcasts to other players and the birthdays section of
 * data.yml, read back from disk. Dates are built from the current date with dm, so the claim
 * window (the birthday plus two days after) lines up with the real calendar. Settings written to
 * config only count after restart(), which is why every settings change here is followed by one.
 */
package de.fendetro.adventskalender;

import static de.fendetro.adventskalender.CalendarTest.count;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Birthdays: the player's own commands and reminder, and the admin commands. */
class BirthdayTest extends ServerTest {

    /**
     * Formats a date as two-digit day and month with a trailing dot, the same form the plugin
     * echoes back; for example 5 March gives "05.03.".
     */
    static String dm(LocalDate d) { return String.format("%02d.%02d.", d.getDayOfMonth(), d.getMonthValue()); }

    /**
     * Computed once when the class loads; CalendarTest reuses it to check the birthday
     * placeholder.
     */
    static final String TODAY = dm(LocalDate.now());

    /**
     * Loads data.yml fresh on each call, so assertions see what the plugin last saved to disk and
     * not an earlier copy.
     */
    YamlConfiguration data() { return YamlConfiguration.loadConfiguration(new File(runDir, "plugins/Adventskalender/data.yml")); }

    static boolean hasClaimLink(Player p) {
        // Scans every component of every inbox line for a click event that runs exactly the claim
        // command; matching plain text alone does not count as a link.
        for (BaseComponent[] line : p.inbox.components)
            for (BaseComponent c : line)
                if (c.getClickEvent() != null && c.getClickEvent().getAction() == ClickEvent.Action.RUN_COMMAND
                        && c.getClickEvent().getValue().equals("/adventskalender birthday claim")) return true;
        return false;
    }

    @Test
    void playerSetsAndClaimsTheBirthdayOncePerPeriod() {
        Player p = join("Alex", false);
        Player other = join("Bob", false);
        // With no birthday stored, the bare command shows the status together with the help lines,
        // including the claim window of the birthday plus two days.
        cmd(p, "/ak birthday");
        assertTrue(p.inbox.contains("[Geburtstag] Du hast noch keinen Geburtstag eingetragen."));
        assertTrue(p.inbox.contains("/ak birthday claim - Geschenk abholen (am Geburtstag und 2 Tage danach)"));
        cmd(p, "/ak birthday set " + TODAY);
        assertTrue(p.inbox.contains("Geburtstag auf den " + TODAY + " gesetzt."));
        // The default gift asserted here is one cake and three diamonds, and the other online
        // player receives the congratulation broadcast.
        cmd(p, "/ak birthday claim");
        assertEquals(1, count(p, Material.CAKE));
        assertEquals(3, count(p, Material.DIAMOND));
        assertTrue(p.inbox.contains("Alles Gute zum Geburtstag! Hier ist dein Geschenk."));
        assertTrue(other.inbox.contains("Alex hat Geburtstag! Alles Gute!"));
        // A second claim in the same period is refused and leaves the diamonds at 3; data.yml
        // keeps the year of the claim under claimed_year.
        cmd(p, "/ak birthday claim");
        assertTrue(p.inbox.contains("Du hast dein Geburtstagsgeschenk schon abgeholt."));
        assertEquals(3, count(p, Material.DIAMOND));
        assertEquals(LocalDate.now().getYear(), data().getInt("birthdays." + p.getUniqueId() + ".claimed_year"));
        // Without birthday.allow_change, both removing and setting another date are refused, and
        // the reply quotes the stored date.
        cmd(p, "/ak birthday remove");
        assertTrue(p.inbox.contains("Dein Geburtstag kann nicht geändert oder gelöscht werden."));
        cmd(p, "/ak birthday set 01.01");
        assertTrue(p.inbox.contains("Dein Geburtstag ist schon auf den " + TODAY + " gesetzt."));
    }

    @Test
    void reminderWithClickableClaimLineAfterJoining() {
        Player b = join("Bob", false);
        cmd(b, "/ak birthday set " + TODAY);
        // Rejoining triggers the reminder: 70 ticks after the join no link has arrived yet, by 85
        // it has, so the reminder delay lies between the two.
        server.quit(b);
        b = join("Bob", false);
        server.tick(70);
        assertFalse(hasClaimLink(b));
        server.tick(15);
        assertTrue(hasClaimLink(b), b.inbox.toString());
        assertTrue(b.inbox.contains("Alles Gute zum Geburtstag! Klicke hier, um dein Geschenk abzuholen."));
        // Once the gift is claimed, a fresh join followed by the same 85 ticks must bring no
        // reminder.
        cmd(b, "/ak birthday claim");
        server.quit(b);
        b = join("Bob", false);
        server.tick(85);
        assertFalse(hasClaimLink(b), "no reminder once claimed");
    }

    @Test
    void birthdayPeriodDatesChangesCommandsAndBrokenRewards() {
        // allow_change makes remove possible, broadcast off keeps Bob's inbox free of the
        // announcement, and the command gives a cracker with %player% filled in.
        config.putAll(Map.of("birthday.allow_change", true, "birthday.broadcast", false,
                "birthday.commands", List.of("/cracker classic 1 %player%")));
        restart();
        Player p = join("Alex", false);
        Player other = join("Bob", false);
        // Claiming before any date is set points the player to the set command.
        cmd(p, "/ak birthday claim");
        assertTrue(p.inbox.contains("Trage zuerst deinen Geburtstag ein: /ak birthday set <TT.MM>"));
        // 31.04 fails because April has 30 days and 24..12 fails on its format; each must produce
        // one Ungültiges Datum reply, 2 in total.
        cmd(p, "/ak birthday set 31.04");
        cmd(p, "/ak birthday set 24..12");
        assertEquals(2, p.inbox.messages.stream().filter(m -> m.contains("Ungültiges Datum")).count());

        // Three days ago lies one day outside the window and is refused with the date; two days
        // ago is the window's last day and still pays out.
        String threeAgo = dm(LocalDate.now().minusDays(3));
        cmd(p, "/ak birthday set " + threeAgo);
        cmd(p, "/ak birthday claim");
        assertTrue(p.inbox.contains("Dein Geburtstag ist am " + threeAgo + " Das Geschenk gibt es dann und 2 Tage danach."));
        cmd(p, "/ak birthday set " + dm(LocalDate.now().minusDays(2)));
        cmd(p, "/ak birthday claim");
        assertEquals(3, count(p, Material.DIAMOND), "last day of the grace period");
        assertEquals(1, count(p, Material.FIREWORK_STAR), "birthday command run as console");
        assertFalse(other.inbox.contains("hat Geburtstag"), "broadcast switched off");
        cmd(p, "/ak birthday remove");
        assertTrue(p.inbox.contains("Dein Geburtstag wurde gelöscht."));
        cmd(p, "/ak birthday");
        assertTrue(p.inbox.last().contains("Du hast noch keinen Geburtstag eingetragen."));

        // An unknown material fails the whole gift: no diamonds are given and no claimed_year is
        // written, so getInt falls back to 0.
        config.put("birthday.rewards.kaputt.material", "NOPE");
        restart();
        p = join("Alex", false);
        cmd(p, "/ak birthday set " + TODAY);
        cmd(p, "/ak birthday claim");
        assertTrue(p.inbox.contains("Das Geburtstagsgeschenk ist fehlerhaft eingestellt."));
        assertEquals(0, count(p, Material.DIAMOND));
        assertEquals(0, data().getInt("birthdays." + p.getUniqueId() + ".claimed_year"));

        // With the feature switched off, claiming answers with the disabled notice.
        config.put("birthday.enabled", false);
        restart();
        p = join("Alex", false);
        cmd(p, "/ak birthday claim");
        assertTrue(p.inbox.contains("Die Geburtstags-Funktion ist deaktiviert."));
    }

    @Test
    void adminSetsRemovesAndResetsBirthdays() {
        // Bob joins once so the server knows him, then quits, so the admin command sets the date
        // of an offline player.
        server.quit(join("Bob", false));
        cmd(null, "/ak admin birthday set Bob " + TODAY);
        assertTrue(server.console().inbox.contains("Geburtstag von Bob auf den " + TODAY + " gesetzt."));
        Player b = join("Bob", false);
        cmd(b, "/ak birthday claim");
        assertEquals(3, count(b, Material.DIAMOND));
        // reset clears the stored claim, so the same birthday pays out again and the diamonds go
        // from 3 to 6.
        cmd(null, "/ak admin birthday reset Bob");
        assertTrue(server.console().inbox.contains("Bob kann das Geburtstagsgeschenk wieder abholen."));
        cmd(b, "/ak birthday claim");
        assertEquals(6, count(b, Material.DIAMOND), "claimable again after the reset");

        // The admin set changes the date even though players themselves may not.
        cmd(null, "/ak admin birthday set Bob 01.01");
        cmd(b, "/ak birthday");
        assertTrue(b.inbox.contains("Dein Geburtstag: 01.01."), "an admin may change it although players may not");
        cmd(null, "/ak admin birthday remove Bob");
        assertTrue(server.console().inbox.contains("Geburtstag von Bob gelöscht."));
        // remove deletes Bob's whole birthdays entry, which is why the second remove reports that
        // no birthday is stored.
        assertFalse(data().contains("birthdays." + b.getUniqueId()));
        cmd(null, "/ak admin birthday remove Bob");
        assertTrue(server.console().inbox.contains("Bob hat keinen Geburtstag eingetragen."));
        // An unknown name, the impossible date 99.99 and an unknown subcommand each get their own
        // reply; the last one shows the usage line.
        cmd(null, "/ak admin birthday set Nobody 01.01");
        assertTrue(server.console().inbox.contains("Spieler Nobody wurde nicht gefunden."));
        cmd(null, "/ak admin birthday set Bob 99.99");
        assertTrue(server.console().inbox.last().contains("Ungültiges Datum"));
        cmd(null, "/ak admin birthday foo Bob");
        assertTrue(server.console().inbox.last().contains("/ak admin birthday <remove|reset> <spieler>"));
    }
}
