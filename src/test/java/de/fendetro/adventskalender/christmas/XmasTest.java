package de.fendetro.adventskalender.christmas;

import java.time.LocalDate;

import de.fendetro.adventskalender.ServerTest;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Small helpers shared by the Christmas tests. */
abstract class XmasTest extends ServerTest {

    /** "MM-dd" of a day, as christmas.yml writes dates. */
    static String md(LocalDate d) {
        return String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth());
    }

    /** On the ground (y 65) at x/z; yaw 0 south, 90 west, 180 north, 270 east; pitch 90 down. */
    Player at(Player p, double x, double z, float yaw, float pitch) {
        p.teleport(new Location(server.world(), x, 65, z, yaw, pitch));
        return p;
    }

    /** Lines that contain the part (colour codes stripped). */
    static long lines(Player p, String part) {
        return p.inbox.messages.stream().filter(m -> ChatColor.stripColor(m).contains(part)).count();
    }
}
