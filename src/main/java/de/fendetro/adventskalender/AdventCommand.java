/*
 * Handles the /ak command and its tab completion. Players open calendars and manage their own
 * birthday, and admins reload, simulate days, reset claims and edit birthdays. onCommand first
 * checks the test toggle and the reset shorthand, then dispatches admin subcommands by args[1] and
 * argument count, and only then handles player commands. The reset shorthand rewrites args into an
 * admin form. Storage work runs in async scheduler tasks whose messages go back through reply onto
 * the main thread, and inventory closes are also posted to the main thread. onTabComplete follows
 * the same argument layout, where an optional event ID at args[2] moves the later arguments one
 * slot right.
 */
package de.fendetro.adventskalender;

import de.fendetro.adventskalender.christmas.CalendarPerks;
import de.fendetro.adventskalender.christmas.ChristmasManager;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdventCommand implements CommandExecutor, TabCompleter {

    /**
     * Upper bound for day arguments when no event is named; parseDay and the day suggestions both
     * use it.
     */
    static final int MAX_DAYS = 36;

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        Adventskalender plugin = Adventskalender.getInstance();
        // Set only by the reset shorthand, whose own permission then replaces the
        // adventskalender.admin check.
        boolean elevated = false;

        // /ak test -> Kalender-Testmodus umschalten
        if (args.length == 1 && args[0].equalsIgnoreCase("test") && sender instanceof Player tp
                && tp.hasPermission("christmasplus.adventcalendar.test")) {
            // toggle returns the new state. When ChristmasManager.get() gives null, a plain German
            // text is sent instead of a configured message.
            boolean on = CalendarPerks.toggle(tp);
            ChristmasManager xm = ChristmasManager.get();
            tp.sendMessage(xm != null
                    ? xm.msg(on ? "calendar-test-on" : "calendar-test-off")
                    : (on ? "Testmodus an" : "Testmodus aus"));
            return true;
        }

        // Kurzform: /ak reset <ziel> <tag|all> -> admin resetday / admin reset
        if (args.length == 3 && args[0].equalsIgnoreCase("reset")
                && sender.hasPermission("christmasplus.adventcalendar.reset")) {
            // "reset Steve 3" becomes admin resetday Steve 3, and "reset Steve all" becomes admin
            // reset Steve. No event ID is inserted, so both forms act on all events.
            args = args[2].equalsIgnoreCase("all")
                    ? new String[]{"admin", "reset", args[1]}
                    : new String[]{"admin", "resetday", args[1], args[2]};
            elevated = true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            // The shorthand alone skips this check, and every admin form below relies on it having
            // passed.
            if (!elevated && !sender.hasPermission("adventskalender.admin")) {
                sender.sendMessage(LanguageManager.getMessage("messages.no_permission"));
                return true;
            }

            // /ak admin reload
            if (args.length == 2 && args[1].equalsIgnoreCase("reload")) {
                // Reloads the configuration first, then sets up the settings, language, storage,
                // inventory cache and Christmas module again.
                plugin.reloadConfig();
                plugin.reloadSettings();
                LanguageManager.setup();
                DataHandler.setup();
                AdventInventory.initCache();
                ChristmasManager.reload();
                sender.sendMessage(LanguageManager.getMessage("messages.admin.reload_success"));
                return true;
            }

            // /ak admin test [event] <tag|reset> -> Tag simulieren
            if ((args.length == 3 || args.length == 4) && args[1].equalsIgnoreCase("test")) {
                // With four args, args[2] must be an event ID. With three args the value applies
                // to every configured event, and ev stays null.
                CalendarEvent ev = null;
                if (args.length == 4) {
                    ev = EventManager.getAny(args[2]);
                    if (ev == null) {
                        sendUnknownEvent(sender, args[2]);
                        return true;
                    }
                }
                // The day or "reset" is always the last argument, so the same read covers both
                // lengths.
                String value = args[args.length - 1];
                List<CalendarEvent> targets = ev != null ? List.of(ev) : EventManager.allConfigured();
                if (value.equalsIgnoreCase("reset")) {
                    // A test day of 0 switches the simulation off again.
                    for (CalendarEvent t : targets) t.setTestDay(0);
                    sender.sendMessage(LanguageManager.getString("messages.admin.test_mode_off")
                            .replace("%event%", label(ev)));
                    return true;
                }
                // The range is checked against the named event's day count or against MAX_DAYS.
                // For example "30" is rejected for a 24-day event but accepted when it targets all
                // events.
                int day = parseDay(value, ev != null ? ev.getDays() : MAX_DAYS);
                if (day == -1) {
                    sender.sendMessage(LanguageManager.getString("messages.admin.invalid_day"));
                    return true;
                }
                for (CalendarEvent t : targets) t.setTestDay(day);
                sender.sendMessage(LanguageManager.getString("messages.admin.test_mode_on")
                        .replace("%day%", String.valueOf(day))
                        .replace("%event%", label(ev)));
                return true;
            }

            // /ak admin resetday [event] <spieler|global> <tag>
            if ((args.length == 4 || args.length == 5) && args[1].equalsIgnoreCase("resetday")) {
                CalendarEvent ev = null;
                // shift is 1 when an event ID is present: four args read as resetday target day,
                // five as resetday event target day.
                int shift = 0;
                if (args.length == 5) {
                    ev = EventManager.getAny(args[2]);
                    if (ev == null) {
                        sendUnknownEvent(sender, args[2]);
                        return true;
                    }
                    shift = 1;
                }
                String target = args[2 + shift];
                int day = parseDay(args[3 + shift], ev != null ? ev.getDays() : MAX_DAYS);
                if (day == -1) {
                    sender.sendMessage(LanguageManager.getString("messages.admin.invalid_day"));
                    return true;
                }
                // Effectively final copy for the lambda below.
                CalendarEvent event = ev;
                // DataHandler runs off the main thread, and results are sent through reply so that
                // sendMessage runs on the main thread.
                runAsync(() -> {
                    // The literal "global" resets the day for the whole event scope; any other
                    // value is passed on as a player name.
                    if (target.equalsIgnoreCase("global")) {
                        DataHandler.resetGlobalDay(event, day);
                        reply(sender, LanguageManager.getString("messages.admin.reset_day_global")
                                .replace("%day%", String.valueOf(day))
                                .replace("%event%", label(event)));
                    } else {
                        // false when storage has no matching player, which is reported as player
                        // not found.
                        boolean found = DataHandler.resetPlayerDay(target, event, day);
                        reply(sender, found
                                ? LanguageManager.getString("messages.admin.reset_day_player")
                                        .replace("%day%", String.valueOf(day))
                                        .replace("%player%", target)
                                        .replace("%event%", label(event))
                                : LanguageManager.getString("messages.admin.player_not_found")
                                        .replace("%player%", target));
                    }
                });
                return true;
            }

            // /ak admin reset [event] <spieler|global>
            if (args.length >= 3 && args[1].equalsIgnoreCase("reset")) {
                // Needs at least three args; with four or more, args[2] must be an event and
                // args[3] is the target, and extra arguments are ignored.
                CalendarEvent ev = null;
                String targetName = args[2];
                if (args.length >= 4) {
                    ev = EventManager.getAny(args[2]);
                    if (ev == null) {
                        sendUnknownEvent(sender, args[2]);
                        return true;
                    }
                    targetName = args[3];
                }
                CalendarEvent event = ev;
                String name = targetName;
                // Clears the data for the event scope and then closes every open calendar
                // inventory through a main-thread task.
                if (name.equalsIgnoreCase("global")) {
                    runAsync(() -> {
                        DataHandler.resetAll(event);
                        Bukkit.getScheduler().runTask(plugin, AdventInventory::closeAll);
                        reply(sender, LanguageManager.getString("messages.admin.reset_all")
                                .replace("%event%", label(event)));
                    });
                } else {
                    // Online players are reset by their Player object and their open calendar is
                    // closed. Anyone else goes through the name-based offline reset.
                    Player target = Bukkit.getPlayerExact(name);
                    if (target != null) {
                        runAsync(() -> {
                            DataHandler.resetPlayer(target, event);
                            Bukkit.getScheduler().runTask(plugin, () -> AdventInventory.closeFor(target));
                            reply(sender, LanguageManager.getString("messages.admin.reset_player")
                                    .replace("%player%", target.getName())
                                    .replace("%event%", label(event)));
                        });
                    } else {
                        // Spieler offline -> per Name zuruecksetzen
                        runAsync(() -> {
                            boolean found = DataHandler.resetOfflinePlayer(name, event);
                            reply(sender, found
                                    ? LanguageManager.getString("messages.admin.reset_offline")
                                            .replace("%player%", name)
                                            .replace("%event%", label(event))
                                    : LanguageManager.getString("messages.admin.player_not_found")
                                            .replace("%player%", name));
                        });
                    }
                }
                return true;
            }

            // /ak admin birthday <set <spieler> <datum> | remove <spieler> | reset <spieler>>
            if (args.length >= 4 && args[1].equalsIgnoreCase("birthday")) {
                // Lowercased so that the switch below matches; any action other than set, remove
                // or reset has already returned the help text, so the default branch means reset.
                String action = args[2].toLowerCase();
                String targetName = args[3];
                MonthDay date = null;
                if (action.equals("set")) {
                    // set needs exactly five args. A missing or unparsable date both end in
                    // invalid_date.
                    date = args.length == 5 ? BirthdayManager.parse(args[4]) : null;
                    if (date == null) {
                        sender.sendMessage(LanguageManager.getMessage("birthday.invalid_date", "birthday.prefix"));
                        return true;
                    }
                } else if (!action.equals("remove") && !action.equals("reset")) {
                    for (String line : LanguageManager.getStringList("messages.admin.help")) {
                        sender.sendMessage(line);
                    }
                    return true;
                }

                // Stays null for remove and reset and is read only in the set branch.
                MonthDay md = date;
                runAsync(() -> {
                    // Bukkit's name-based getOfflinePlayer is deprecated and can block for a
                    // profile lookup, which is why it runs inside the async task.
                    @SuppressWarnings("deprecation")
                    OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
                    // Names that are neither online nor known to the server count as not found.
                    if (!target.isOnline() && !target.hasPlayedBefore()) {
                        reply(sender, LanguageManager.getString("messages.admin.player_not_found")
                                .replace("%player%", targetName));
                        return;
                    }
                    // getName can be null for such a profile, and the typed name is shown then.
                    String shownName = target.getName() != null ? target.getName() : targetName;
                    try {
                        switch (action) {
                            case "set" -> {
                                DataHandler.setBirthday(target.getUniqueId(), shownName,
                                        md.getMonthValue(), md.getDayOfMonth(), false);
                                reply(sender, LanguageManager.getString("birthday.admin_set")
                                        .replace("%player%", shownName)
                                        .replace("%date%", BirthdayManager.format(md)));
                            }
                            case "remove" -> {
                                boolean removed = DataHandler.removeBirthday(target.getUniqueId(), shownName);
                                reply(sender, LanguageManager.getString(removed
                                        ? "birthday.admin_removed" : "birthday.admin_none")
                                        .replace("%player%", shownName));
                            }
                            default -> {
                                boolean reset = DataHandler.resetBirthdayClaim(target.getUniqueId(), shownName);
                                reply(sender, LanguageManager.getString(reset
                                        ? "birthday.admin_reset" : "birthday.admin_none")
                                        .replace("%player%", shownName));
                            }
                        }
                    } catch (DataHandler.DataException e) {
                        // A DataException from any of the three actions yields the generic
                        // database error message.
                        reply(sender, LanguageManager.getMessage("messages.db_error"));
                    }
                });
                return true;
            }

            // /ak admin (help)
            for (String line : LanguageManager.getStringList("messages.admin.help")) {
                // Every admin form not matched above, including wrong argument counts, ends here
                // with the help lines.
                sender.sendMessage(line);
            }
            return true;
        }

        // Everything after the admin branch needs a player; other senders get only_player.
        if (sender instanceof Player player) {
            if (!player.hasPermission("adventskalender.use")) {
                player.sendMessage(LanguageManager.getMessage("messages.no_permission"));
                return true;
            }

            // /ak birthday [set <datum>|claim|remove]
            if (args.length >= 1 && args[0].equalsIgnoreCase("birthday")) {
                // Birthday commands need their own permission on top of adventskalender.use.
                if (!player.hasPermission("adventskalender.birthday")) {
                    player.sendMessage(LanguageManager.getMessage("messages.no_permission"));
                    return true;
                }
                if (args.length == 1) {
                    BirthdayManager.handleInfo(player);
                    BirthdayManager.sendHelp(player);
                } else if (args[1].equalsIgnoreCase("set") && args.length == 3) {
                    BirthdayManager.handleSet(player, args[2]);
                } else if (args[1].equalsIgnoreCase("claim")) {
                    BirthdayManager.handleClaim(player);
                } else if (args[1].equalsIgnoreCase("remove")) {
                    BirthdayManager.handleRemove(player);
                } else {
                    BirthdayManager.sendHelp(player);
                }
                return true;
            }

            // /ak [event] -> Kalender oeffnen
            CalendarEvent event;
            if (args.length >= 1) {
                // Any first argument other than admin and birthday is taken as an event ID, and an
                // unknown ID lists the configured events.
                event = EventManager.get(args[0]);
                if (event == null) {
                    sendUnknownEvent(player, args[0]);
                    return true;
                }
            } else {
                // Without arguments the default event opens, and messages.no_events is sent when
                // none exists.
                event = EventManager.defaultEvent();
                if (event == null) {
                    player.sendMessage(LanguageManager.getMessage("messages.no_events"));
                    return true;
                }
            }
            AdventInventory.open(player, event);
            return true;
        }

        sender.sendMessage(LanguageManager.getMessage("messages.only_player"));
        return true;
    }

    private void sendUnknownEvent(CommandSender sender, String given) {
        // Joins the configured IDs with ", " to fill %events%.
        String ids = EventManager.allConfigured().stream()
                .map(CalendarEvent::getId)
                .collect(Collectors.joining(", "));
        sender.sendMessage(LanguageManager.getMessage("messages.unknown_event")
                .replace("%event%", given)
                .replace("%events%", ids));
    }

    /**
     * Returns the day only inside 1..max and -1 otherwise, which callers check for. parseDay("24",
     * 24) gives 24, while parseDay("0", 24) and parseDay("x", 24) give -1.
     */
    private static int parseDay(String value, int max) {
        try {
            int day = Integer.parseInt(value);
            return (day >= 1 && day <= max) ? day : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A null event means the command covered all events, which is shown with the all_events text.
     */
    private static String label(CalendarEvent ev) {
        return ev != null ? ev.getId() : LanguageManager.getString("messages.admin.all_events");
    }

    private void runAsync(Runnable task) {
        // Runs the task off the main thread; it must not touch players or inventories directly.
        Bukkit.getScheduler().runTaskAsynchronously(Adventskalender.getInstance(), task);
    }

    private void reply(CommandSender sender, String message) {
        // Posts the message to the main thread, so async tasks can report their results.
        Bukkit.getScheduler().runTask(Adventskalender.getInstance(), () -> sender.sendMessage(message));
    }

    /**
     * Case-insensitive prefix match that keeps the option order. An empty prefix returns every
     * option.
     */
    public static List<String> filter(Collection<String> options, String prefix) {
        return options.stream()
                .filter(opt -> opt.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    // Konfigurierte Event-IDs
    private static List<String> eventIds() {
        return EventManager.allConfigured().stream()
                .map(CalendarEvent::getId)
                .collect(Collectors.toList());
    }

    private static List<String> targets() {
        // "global" comes first, then the names of online players. Birthday completion filters
        // "global" out again.
        List<String> options = new ArrayList<>();
        options.add("global");
        Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
        return options;
    }

    private static List<String> dayOptions(int max) {
        List<String> days = new ArrayList<>();
        for (int i = 1; i <= max; i++) days.add(String.valueOf(i));
        return days;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission("adventskalender.admin");

        if (args.length == 1) {
            // First argument: event IDs from EventManager.all(), plus birthday and admin when the
            // sender may use them.
            List<String> options = new ArrayList<>(EventManager.all().stream()
                    .map(CalendarEvent::getId).toList());
            // Geburtstagsbefehle nur, wenn aktiviert und berechtigt
            if (BirthdayManager.isEnabled() && sender.hasPermission("adventskalender.birthday")) {
                options.add("birthday");
            }
            if (admin) options.add("admin");
            return filter(options, args[0]);
        }

        // /ak birthday ...
        if (args[0].equalsIgnoreCase("birthday")) {
            // Only the subcommand after birthday is suggested; the date is left to the player.
            if (args.length == 2) return filter(Arrays.asList("set", "claim", "remove"), args[1]);
            return Collections.emptyList();
        }

        // Only admin completions remain below this line.
        if (!admin || !args[0].equalsIgnoreCase("admin")) return Collections.emptyList();

        // Suggests the admin subcommands in the same order as onCommand checks them.
        if (args.length == 2) {
            return filter(Arrays.asList("reload", "test", "reset", "resetday", "birthday"), args[1]);
        }

        // Ab hier: Unterbefehl an args[1]
        if (args[1].equalsIgnoreCase("birthday")) {
            if (args.length == 3) return filter(Arrays.asList("set", "remove", "reset"), args[2]);
            if (args.length == 4) {
                // Birthday targets are online player names only, since "global" means nothing
                // here.
                return filter(targets().stream().filter(t -> !t.equals("global")).collect(Collectors.toList()),
                        args[3]);
            }
            return Collections.emptyList();
        }
        String sub = args[1].toLowerCase();
        String last = args[args.length - 1];
        // args has at least three entries here. getAny yields null when args[2] is not an event,
        // and that tells the event form apart from the short form.
        CalendarEvent ev = EventManager.getAny(args[2]); // Event an args[2], sonst null

        switch (sub) {
            case "test" -> {
                if (args.length == 3) {
                    List<String> options = new ArrayList<>(eventIds());
                    // args[2] can be reset, an event ID or a day, so all three kinds are offered,
                    // with reset first.
                    options.add(0, "reset");
                    options.addAll(dayOptions(MAX_DAYS));
                    return filter(options, last);
                }
                if (args.length == 4 && ev != null) {
                    List<String> options = new ArrayList<>(dayOptions(ev.getDays()));
                    options.add(0, "reset");
                    return filter(options, last);
                }
            }
            case "reset" -> {
                if (args.length == 3) {
                    List<String> options = new ArrayList<>(eventIds());
                    options.addAll(targets());
                    return filter(options, last);
                }
                // Once an event fills args[2], the target comes next.
                if (args.length == 4 && ev != null) return filter(targets(), last);
            }
            case "resetday" -> {
                if (args.length == 3) {
                    List<String> options = new ArrayList<>(eventIds());
                    options.addAll(targets());
                    return filter(options, last);
                }
                // With an event at args[2] the fourth argument is a target; in the short form it
                // is the day.
                if (args.length == 4) return ev != null ? filter(targets(), last) : filter(dayOptions(MAX_DAYS), last);
                if (args.length == 5 && ev != null) return filter(dayOptions(ev.getDays()), last);
            }
            default -> { }
        }
        // Cases that return nothing end here; arrow cases do not fall through, so an unmatched
        // length gives an empty list.
        return Collections.emptyList();
    }
}
