/*
 * Routes /christmas and /cracker to the feature managers that ChristmasManager hands out, and
 * supplies tab completion for both. onCommand rejects unknown subcommands, then uses needsAdmin to
 * pick the permission from the subcommand and its action. Actions that work from the console run
 * next. Only after that is a Player required for the rest. Several subcommands are split: one
 * action of santa, tree, snowball, market, stocking or wichteln runs in the console block, while
 * the others continue to the player block. Most replies are message keys resolved through the
 * manager.
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.AdventCommand;
import de.fendetro.adventskalender.RewardUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /christmas (/xmas) mit den Spieler- und Admin-Unterbefehlen der Weihnachtsfunktionen, dazu
 * /cracker und die Tab-Vervollstaendigung.
 */
public final class ChristmasCommand implements CommandExecutor, TabCompleter {

    /**
     * The two lists overlap on stocking, wichteln, market and snowball. A first argument is
     * accepted if it is in either list, and tab completion merges them without duplicates.
     */
    private static final List<String> PLAYER_SUBS = List.of(
            "snow", "countdown", "hat", "stocking", "wichteln", "wish", "portal", "market", "snowball");
    private static final List<String> ADMIN_SUBS = List.of(
            "reload", "give", "santa", "tree", "snowman", "wichteln", "wreath", "snowball", "deco",
            "quiz", "market", "stocking", "wishes");
    /**
     * These are the admin-only wichteln actions. They decide the permission, the routing to
     * wichtelnAdmin and the tab suggestions, so a new admin action must be added here to reach any
     * of them.
     */
    private static final List<String> WICHTELN_ADMIN = List.of("open", "draw", "deliver", "reset");
    /** Dauer eines Santa-Events ohne Angabe, in Sekunden. */
    private static final int SANTA_DEFAULT_SECONDS = 300;
    /** Suchradius fuer das Entfernen von Deko-Schneemaennern und Marktstaenden. */
    private static final double NEAR_RADIUS = 8;

    private final ChristmasManager mgr;

    ChristmasCommand(ChristmasManager mgr) {
        this.mgr = mgr;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // /cracker shares this executor and is checked first, because its arguments are an id, an
        // amount and a player, not a subcommand.
        if (cmd.getName().equalsIgnoreCase("cracker")) {
            cracker(sender, args);
            return true;
        }
        // A missing or unknown subcommand gets the help text. That text filters by permission
        // itself, so no check is needed before it.
        if (args.length == 0 || !PLAYER_SUBS.contains(args[0].toLowerCase())
                && !ADMIN_SUBS.contains(args[0].toLowerCase())) {
            help(sender);
            return true;
        }
        String sub = args[0].toLowerCase();
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        // The permission depends on both words: /xmas market back needs xmas.use, but /xmas market
        // stall needs xmas.admin.
        if (!sender.hasPermission(needsAdmin(sub, action) ? "xmas.admin" : "xmas.use")) {
            sender.sendMessage(mgr.msg("no-permission"));
            return true;
        }
        // Only these run from the console; every other subcommand needs a player.
        switch (sub) {
            case "reload" -> {
                ChristmasManager.reload();
                sender.sendMessage(mgr.msg("reloaded"));
                return true;
            }
            case "give" -> {
                give(sender, args);
                return true;
            }
            // A player action such as join matches no branch here and leaves the switch, then runs
            // through wichteln in the player block.
            case "wichteln" -> {
                if (WICHTELN_ADMIN.contains(action)) {
                    wichtelnAdmin(sender, action);
                    return true;
                }
            }
            case "santa" -> {
                // Only start combined with a here argument needs the sender's location. For
                // example, /xmas santa start here 10m goes on to the player block, while stop, a
                // plain start and wrong actions run here with p null.
                if (!action.equals("start") || Arrays.stream(args).noneMatch("here"::equalsIgnoreCase)) {
                    santa(sender, null, args);
                    return true;
                }
            }
            case "tree" -> {
                // addgift reads the item in the main hand, so it needs a player. Every other tree
                // action, including unknown ones that get the usage line, is handled here.
                if (!action.equals("addgift")) {
                    tree(sender, action);
                    return true;
                }
            }
            case "snowball" -> {
                // setarena uses the sender's location. top, start, stop and unknown actions run
                // here with p null.
                if (!action.equals("setarena")) {
                    snowball(sender, null, args);
                    return true;
                }
            }
            case "quiz" -> {
                quiz(sender, args);
                return true;
            }
            case "market" -> {
                if (action.equals("clearspawn")) {
                    mgr.market().clearSpawn();
                    sender.sendMessage(mgr.msg("market-spawn-cleared"));
                    return true;
                }
            }
            case "stocking" -> {
                if (action.equals("flight")) {
                    sender.sendMessage(mgr.msg(mgr.stockings().flight().launch(true)
                            ? "stocking-flight-launched" : "stocking-flight-failed"));
                    return true;
                }
            }
            default -> { }
        }
        if (!(sender instanceof Player p)) {
            sender.sendMessage(mgr.msg("only-player"));
            return true;
        }
        // reload, give and quiz always return in the first switch and never get here.
        switch (sub) {
            case "snow" -> p.sendMessage(mgr.msg(mgr.toggleSnow(p) ? "snow-on" : "snow-off"));
            case "countdown" -> {
                CountdownManager c = mgr.countdown();
                p.sendMessage(mgr.msg(c.toggle(p) ? "countdown-on" : "countdown-off"));
                // A visible countdown sends its current text. Otherwise, if the feature is
                // enabled, the player is told how many days remain until it appears; if it is
                // disabled, nothing more is sent.
                if (c.visible()) {
                    p.sendMessage(mgr.prefixed(c.text()));
                } else if (mgr.cfg().getBoolean("countdown.enable", true)) {
                    p.sendMessage(mgr.msg("countdown-not-yet", "%days%", String.valueOf(c.daysUntilVisible())));
                }
            }
            case "hat" -> mgr.hats().give(p);
            case "stocking" -> {
                switch (action) {
                    // flight was handled in the first switch, so any action other than none, place
                    // or remove gets the usage line here.
                    case "" -> mgr.stockings().use(p);
                    case "place" -> mgr.stockings().place(p);
                    case "remove" -> mgr.stockings().removeNearest(p);
                    default -> usage(p, sub);
                }
            }
            case "wichteln" -> wichteln(p, action);
            case "wish" -> {
                if (args.length < 2) {
                    usage(p, sub);
                } else {
                    // The wish is rebuilt from the original arguments, so its case is kept, unlike
                    // action: /xmas wish A Red Sled stores "A Red Sled".
                    mgr.wishes().add(p, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                }
            }
            case "portal" -> {
                // No argument creates a portal at the looked-at block and remove deletes it.
                // Either manager call returns the message key to send.
                if (!action.isEmpty() && !action.equals("remove")) {
                    usage(p, sub);
                    return true;
                }
                Block b = target(p);
                if (b != null) {
                    p.sendMessage(mgr.msg(action.isEmpty() ? mgr.portals().create(p, b) : mgr.portals().remove(p, b)));
                }
            }
            case "market" -> market(p, args);
            case "snowball" -> snowball(p, p, args);
            case "santa" -> santa(p, p, args);
            // Only addgift reaches this line. The boolean from addGift picks the added or empty
            // message.
            case "tree" -> p.sendMessage(mgr.msg(mgr.trees().addGift(p.getInventory().getItemInMainHand())
                    ? "tree-gift-added" : "tree-gift-empty"));
            case "snowman" -> snowman(p, args);
            case "wreath" -> {
                if (!action.equals("create") && !action.equals("remove")) {
                    usage(p, sub);
                    return true;
                }
                // target has already told the player when no block is in reach, so this returns
                // without another message.
                Block b = target(p);
                if (b == null) return true;
                if (action.equals("create")) {
                    mgr.wreaths().create(b);
                    p.sendMessage(mgr.msg("wreath-created"));
                } else {
                    p.sendMessage(mgr.msg(mgr.wreaths().removeNear(b) ? "wreath-removed" : "wreath-none"));
                }
            }
            case "deco" -> {
                switch (action) {
                    // No action opens the deco menu, and undo calls undoLast for this player.
                    case "" -> mgr.deco().open(p);
                    case "undo" -> mgr.deco().undoLast(p);
                    default -> usage(p, sub);
                }
            }
            case "wishes" -> mgr.wishes().open(p);
            default -> help(p);
        }
        return true;
    }

    /**
     * stocking, wichteln, market and snowball hold player and admin subcommands; only a known admin
     * argument needs xmas.admin, so a player with a wrong one gets the usage line.
     */
    private static boolean needsAdmin(String sub, String action) {
        // The plain player subcommands are always false. Any subcommand not listed, such as tree,
        // santa, quiz, reload or give, needs xmas.admin whatever its action. The split ones
        // compare the action: snowball top gives false, snowball start gives true.
        return switch (sub) {
            case "snow", "countdown", "hat", "wish", "portal" -> false;
            case "stocking" -> action.equals("flight");
            case "wichteln" -> WICHTELN_ADMIN.contains(action);
            case "market" -> List.of("setspawn", "clearspawn", "stall", "remove").contains(action);
            case "snowball" -> List.of("setarena", "start", "stop").contains(action);
            default -> true;
        };
    }

    private void help(CommandSender sender) {
        // Both blocks can apply, so a sender with both permissions gets the player lines followed
        // by the admin lines.
        if (sender.hasPermission("xmas.use")) {
            for (String line : mgr.rawList("help")) sender.sendMessage(line);
        }
        if (sender.hasPermission("xmas.admin")) {
            for (String line : mgr.rawList("help-admin")) sender.sendMessage(line);
        }
        // Without this line, a sender holding neither permission would get no reply at all.
        if (!sender.hasPermission("xmas.use") && !sender.hasPermission("xmas.admin")) {
            sender.sendMessage(mgr.msg("no-permission"));
        }
    }

    private void usage(CommandSender sender, String sub) {
        // The key is built from the subcommand, for example usage-snowman, so each subcommand
        // needs its own usage- message.
        sender.sendMessage(mgr.msg("usage-" + sub));
    }

    /** Der angeschaute Block (bis 5 Bloecke); null mit Meldung, wenn keiner. */
    private Block target(Player p) {
        Block b = p.getTargetBlockExact(5);
        if (b == null) p.sendMessage(mgr.msg("no-target-block"));
        return b;
    }

    // --- Spieler ------------------------------------------------------------------------

    private void wichteln(Player p, String action) {
        WichtelnManager w = mgr.wichteln();
        switch (action) {
            case "join" -> p.sendMessage(mgr.msg(w.join(p) ? "wi-joined" : "wi-not-open"));
            // The state is checked first, so outside the open phase leave is never called and
            // wi-not-open is sent. In the open phase, a false result from leave means the player
            // had not joined.
            case "leave" -> p.sendMessage(mgr.msg(w.state() != WichtelnManager.State.OPEN ? "wi-not-open"
                    : w.leave(p) ? "wi-left" : "wi-not-joined"));
            // setGift returns the message key itself.
            case "gift" -> p.sendMessage(mgr.msg(w.setGift(p)));
            case "status" -> {
                p.sendMessage(mgr.msg("wi-status",
                        "%state%", mgr.raw("wi-state-" + w.state().name().toLowerCase()),
                        "%count%", String.valueOf(w.participantCount())));
                // There are three outcomes: not joined, joined with an empty target name, or the
                // name of the player's target.
                if (!w.joined(p.getUniqueId())) {
                    p.sendMessage(mgr.msg("wi-status-not-joined"));
                } else if (w.targetName(p.getUniqueId()).isEmpty()) {
                    p.sendMessage(mgr.msg("wi-status-joined"));
                } else {
                    p.sendMessage(mgr.msg("wi-who", "%name%", w.targetName(p.getUniqueId())));
                }
            }
            default -> usage(p, "wichteln");
        }
    }

    private void market(Player p, String[] args) {
        // The action is read again here because the stall action also needs args[2] as the stall
        // id.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        MarketManager m = mgr.market();
        switch (action) {
            // back goes through the portal manager, which returns the message key.
            case "back" -> p.sendMessage(mgr.msg(mgr.portals().back(p)));
            case "setspawn" -> {
                m.setSpawn(p.getLocation());
                p.sendMessage(mgr.msg("market-spawn-set"));
            }
            case "stall" -> {
                if (args.length < 3) {
                    usage(p, "market");
                } else if (m.spawn(p.getLocation(), args[2])) {
                    p.sendMessage(mgr.msg("market-stall-spawned", "%id%", args[2]));
                } else {
                    p.sendMessage(mgr.msg("market-stall-unknown", "%id%", args[2],
                            "%ids%", String.join(", ", m.stallIds())));
                }
            }
            // Removes the nearest stall within NEAR_RADIUS (8 blocks) of the player.
            case "remove" -> p.sendMessage(mgr.msg(m.removeNearest(p, NEAR_RADIUS)
                    ? "market-stall-removed" : "market-stall-none"));
            default -> usage(p, "market");
        }
    }

    private void snowman(Player p, String[] args) {
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (action.equals("remove")) {
            p.sendMessage(mgr.msg(mgr.snowmen().removeNearestDeco(p, NEAR_RADIUS) ? "snowman-removed" : "snowman-none"));
            return;
        }
        if (!action.equals("spawn")) {
            usage(p, "snowman");
            return;
        }
        // A trailing walk/stay picks the mode; everything between spawn and it is the name.
        int end = args.length;
        Boolean walk = null;
        // Example: /xmas snowman spawn Frosty the Great walk has 6 args, so end drops to 5, walk
        // becomes true and the name is "Frosty the Great". With /xmas snowman spawn walk, end
        // drops to 2, so the name is empty.
        if (end > 2 && (args[end - 1].equalsIgnoreCase("walk") || args[end - 1].equalsIgnoreCase("stay"))) {
            walk = args[end - 1].equalsIgnoreCase("walk");
            end--;
        }
        // When no mode word is given, walk stays null and is passed on as null to spawnDeco.
        String name = end > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, end)) : "";
        mgr.snowmen().spawnDeco(p.getLocation(), name, walk);
        p.sendMessage(mgr.msg("snowman-spawned"));
    }

    // --- Admin (auch von der Konsole, wo kein Spieler noetig ist) -------------------------

    private void give(CommandSender sender, String[] args) {
        // Both a player and an item are required: args[1] must be an exact online name and args[2]
        // an item spec for parseItem, such as present.
        if (args.length < 3) {
            usage(sender, "give");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(mgr.msg("player-not-found", "%player%", args[1]));
            return;
        }
        ItemStack it = ChristmasManager.parseItem(args[2]);
        if (it == null) {
            sender.sendMessage(mgr.msg("unknown-item", "%item%", args[2]));
            return;
        }
        RewardUtil.give(target, it);
        sender.sendMessage(mgr.msg("item-given", "%item%", args[2], "%player%", target.getName()));
    }

    /** p is the player for "start ... here", otherwise null. */
    private void santa(CommandSender sender, Player p, String[] args) {
        SantaEvent santa = mgr.santa();
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        // stop ends a running event with stop(true). If none is running, it only reports that.
        if (action.equals("stop")) {
            if (santa.isActive()) santa.stop(true);
            else sender.sendMessage(mgr.msg("santa-not-running"));
            return;
        }
        if (!action.equals("start")) {
            usage(sender, "santa");
            return;
        }
        int seconds = SANTA_DEFAULT_SECONDS;
        // Every argument after start except here is read as a duration, and the last one wins. Any
        // result of 0 or less aborts with the usage line. start alone keeps 300 seconds.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("here")) continue;
            seconds = ChristmasManager.parseDuration(args[i]);
            if (seconds <= 0) {
                usage(sender, "santa");
                return;
            }
        }
        // The running check comes after parsing, so bad arguments get the usage line even while an
        // event runs.
        if (santa.isActive()) {
            sender.sendMessage(mgr.msg("santa-running"));
            return;
        }
        // Without here, the spot comes from randomLocation, and a null result is reported as
        // santa-no-location.
        Location where = p != null ? p.getLocation() : santa.randomLocation();
        if (where == null) {
            sender.sendMessage(mgr.msg("santa-no-location"));
            return;
        }
        santa.start(seconds, where);
    }

    private void tree(CommandSender sender, String action) {
        MagicTreeManager t = mgr.trees();
        // addgift goes to the player path, so it never reaches this switch.
        switch (action) {
            case "end" -> {
                t.setEnded(true);
                sender.sendMessage(mgr.msg("tree-ended"));
            }
            case "resume" -> {
                t.setEnded(false);
                sender.sendMessage(mgr.msg("tree-resumed"));
            }
            case "presents" -> sender.sendMessage(mgr.msg("tree-presents",
                    "%count%", String.valueOf(t.spawnPresentsEverywhere())));
            default -> usage(sender, "tree");
        }
    }

    private void wichtelnAdmin(CommandSender sender, String action) {
        WichtelnManager w = mgr.wichteln();
        // This method is only called with an action from WICHTELN_ADMIN, so the default branch
        // covers exactly reset.
        switch (action) {
            case "open" -> sender.sendMessage(mgr.msg(w.open() ? "wi-opened" : "wi-wrong-state"));
            case "draw" -> sender.sendMessage(mgr.msg(w.draw() ? "wi-drawn" : "wi-draw-failed"));
            case "deliver" -> {
                // A negative count signals the wrong state; 0 or more is the number sent in the
                // reply.
                int n = w.deliver();
                sender.sendMessage(n < 0 ? mgr.msg("wi-wrong-state")
                        : mgr.msg("wi-delivered", "%count%", String.valueOf(n)));
            }
            default -> {
                w.reset();
                sender.sendMessage(mgr.msg("wi-reset"));
            }
        }
    }

    /** p is the player for "setarena", otherwise null. */
    private void snowball(CommandSender sender, Player p, String[] args) {
        SnowballGame s = mgr.snowball();
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        switch (action) {
            case "top" -> {
                // Shows up to ten lines; an empty list sends only sb-top-empty.
                List<String> lines = s.topLines(10);
                if (lines.isEmpty()) sender.sendMessage(mgr.msg("sb-top-empty"));
                for (String line : lines) sender.sendMessage(line);
            }
            case "setarena" -> {
                // A missing or non-numeric radius becomes -1 and gets the usage line. p is
                // non-null here because setarena is only routed through the player path.
                int r = args.length > 2 ? ChristmasManager.toInt(args[2], -1) : -1;
                if (r <= 0) {
                    usage(sender, "snowball");
                    return;
                }
                s.setArena(p.getLocation(), r);
                // The reply shows max(3, r): a radius of 2 is reported as 3, while setArena
                // receives 2.
                sender.sendMessage(mgr.msg("sb-arena-set", "%radius%", String.valueOf(Math.max(3, r))));
            }
            case "start" -> {
                int seconds = args.length > 2 ? ChristmasManager.parseDuration(args[2]) : -1;
                if (seconds <= 0) {
                    usage(sender, "snowball");
                } else if (!s.start(seconds)) {
                    sender.sendMessage(mgr.msg(s.isActive() ? "sb-running" : "sb-no-arena"));
                }
            }
            case "stop" -> {
                if (s.isActive()) s.stop(true);
                else sender.sendMessage(mgr.msg("sb-not-running"));
            }
            default -> usage(sender, "snowball");
        }
    }

    private void quiz(CommandSender sender, String[] args) {
        QuizManager q = mgr.quiz();
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (action.equals("skip")) {
            // A false result from skip is reported as no quiz running.
            if (!q.skip()) sender.sendMessage(mgr.msg("quiz-not-running"));
            return;
        }
        if (!action.equals("ask")) {
            usage(sender, "quiz");
            return;
        }
        // -1 is passed when no number is given. A given number is 1-based, so ask 3 becomes index
        // 2. A non-number turns into 0 and fails the range check.
        int index = -1;
        if (args.length > 2) {
            int n = ChristmasManager.toInt(args[2], 0);
            if (n < 1 || n > q.questionCount()) {
                sender.sendMessage(mgr.msg("quiz-range", "%max%", String.valueOf(q.questionCount())));
                return;
            }
            index = n - 1;
        }
        // When ask fails, an active quiz gives quiz-running and otherwise quiz-none.
        if (!q.ask(index)) sender.sendMessage(mgr.msg(q.isActive() ? "quiz-running" : "quiz-none"));
    }

    /** /cracker [id] [anzahl] [spieler] */
    private void cracker(CommandSender sender, String[] args) {
        // /cracker bypasses needsAdmin, so it checks xmas.admin itself.
        if (!sender.hasPermission("xmas.admin")) {
            sender.sendMessage(mgr.msg("no-permission"));
            return;
        }
        String id = args.length > 0 ? args[0] : mgr.crackers().firstId();
        // The amount defaults to 1. A non-number maps to -1 and, like any value below 1, gets the
        // usage line.
        int amount = args.length > 1 ? ChristmasManager.toInt(args[1], -1) : 1;
        if (amount < 1) {
            usage(sender, "cracker");
            return;
        }
        Player target;
        // A third argument names the receiver. Without it the sender must be a player, so the
        // console always has to name one.
        if (args.length > 2) {
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(mgr.msg("player-not-found", "%player%", args[2]));
                return;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            sender.sendMessage(mgr.msg("only-player"));
            return;
        }
        // id is null only when no id was given and firstId has none. That case and an unknown id
        // both list the known ids.
        ItemStack it = id == null ? null : mgr.crackers().create(id, amount);
        if (it == null) {
            sender.sendMessage(mgr.msg("cracker-unknown", "%id%", id == null ? "" : id,
                    "%ids%", String.join(", ", mgr.crackers().ids())));
            return;
        }
        RewardUtil.give(target, it);
        sender.sendMessage(mgr.msg("item-given", "%item%", amount + "x " + id, "%player%", target.getName()));
    }

    // --- Tab-Vervollstaendigung ---------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        boolean admin = sender.hasPermission("xmas.admin");
        boolean use = sender.hasPermission("xmas.use");
        String last = args.length == 0 ? "" : args[args.length - 1];
        if (cmd.getName().equalsIgnoreCase("cracker")) {
            // Only admins get suggestions, and the second word, the amount, gets none.
            if (!admin) return Collections.emptyList();
            if (args.length == 1) return AdventCommand.filter(mgr.crackers().ids(), last);
            if (args.length == 3) return AdventCommand.filter(players(), last);
            return Collections.emptyList();
        }
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (use) subs.addAll(PLAYER_SUBS);
            // Admin subcommands are appended after the player ones, skipping shared names so each
            // appears once.
            if (admin) for (String s : ADMIN_SUBS) if (!subs.contains(s)) subs.add(s);
            return AdventCommand.filter(subs, last);
        }
        String sub = args[0].toLowerCase();
        List<String> opts = new ArrayList<>();
        // For the second word, player actions and admin actions are combined. For wichteln, a
        // sender with both permissions sees join, leave, gift, status, open, draw, deliver and
        // reset.
        if (args.length == 2) {
            if (use) {
                switch (sub) {
                    case "stocking" -> opts.addAll(List.of("place", "remove"));
                    case "wichteln" -> opts.addAll(List.of("join", "leave", "gift", "status"));
                    case "portal" -> opts.add("remove");
                    case "market" -> opts.add("back");
                    case "snowball" -> opts.add("top");
                    default -> { }
                }
            }
            if (admin) {
                switch (sub) {
                    case "give" -> opts.addAll(players());
                    case "santa" -> opts.addAll(List.of("start", "stop"));
                    case "tree" -> opts.addAll(List.of("end", "resume", "presents", "addgift"));
                    case "snowman" -> opts.addAll(List.of("spawn", "remove"));
                    case "wichteln" -> opts.addAll(WICHTELN_ADMIN);
                    case "wreath" -> opts.addAll(List.of("create", "remove"));
                    case "snowball" -> opts.addAll(List.of("setarena", "start", "stop"));
                    case "deco" -> opts.add("undo");
                    case "quiz" -> opts.addAll(List.of("ask", "skip"));
                    case "market" -> opts.addAll(List.of("setspawn", "clearspawn", "stall", "remove"));
                    case "stocking" -> opts.add("flight");
                    default -> { }
                }
            }
            return AdventCommand.filter(opts, last);
        }
        // The third and later words are only completed for admins.
        if (!admin) return Collections.emptyList();
        String action = args[1].toLowerCase();
        // The give item spec offers cracker: and cookie: prefixed ids plus crystal and present.
        if (sub.equals("give") && args.length == 3) {
            for (String id : mgr.crackers().ids()) opts.add("cracker:" + id);
            for (String id : mgr.cookies().ids()) opts.add("cookie:" + id);
            opts.addAll(List.of("crystal", "present"));
        } else if (sub.equals("santa") && action.equals("start") && args.length <= 4) {
            opts.add("here");
        } else if (sub.equals("snowman") && action.equals("spawn")) {
            opts.addAll(List.of("walk", "stay"));
        } else if (sub.equals("market") && action.equals("stall") && args.length == 3) {
            opts.addAll(mgr.market().stallIds());
        }
        return AdventCommand.filter(opts, last);
    }

    /**
     * Builds a fresh list of online player names for the give and cracker completions.
     */
    private static List<String> players() {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
        return names;
    }
}
