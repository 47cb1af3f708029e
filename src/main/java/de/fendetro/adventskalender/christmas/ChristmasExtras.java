/*
 * Pays out one reward section from the plugin config to a player. give resolves the section at a
 * path and applies its own fields. It then walks each subsection under groups, skips those whose
 * permission the player lacks, and may hand out a built base item before applying the group's
 * fields the same way. Every payout ends in a console command or in RewardUtil.give, where items
 * that do not fit drop at the player's feet.
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.Adventskalender;
import de.fendetro.adventskalender.RewardUtil;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Zahlt die Extras eines Reward-Pfads an einen Spieler aus (Befehle, Permissions,
 * Items, Zufallsbelohnungen, Cracker, Kristalle, Gruppen).
 */
public final class ChristmasExtras {

    private ChristmasExtras() {}

    // ════════════════════ Anwenden ════════════════════

    /** Zahlt alles aus einem Reward-Pfad an einen Spieler aus. */
    public static void give(Player p, String path) {
        // A missing section means nothing to pay out, so groups are not looked at either.
        ConfigurationSection s = Adventskalender.getInstance().getConfig().getConfigurationSection(path);
        if (s == null) {
            return;
        }
        apply(p, s);

        ConfigurationSection groups = s.getConfigurationSection("groups");
        if (groups == null) {
            return;
        }
        for (String name : groups.getKeys(false)) {
            ConfigurationSection g = groups.getConfigurationSection(name);
            if (g == null) {
                continue;
            }
            // A blank or absent permission opens the group to every player; otherwise the player
            // must hold it.
            String perm = g.getString("permission", "");
            if (!perm.isBlank() && !p.hasPermission(perm)) {
                continue;
            }
            // Only groups with a material key get a base item, built from the group's full config
            // path. A null result is skipped, but the group's other fields still apply.
            if (g.contains("material")) {
                ItemStack it = RewardUtil.build(path + ".groups." + name, "Gruppe " + name);
                if (it != null) {
                    RewardUtil.give(p, it);
                }
            }
            apply(p, g);
        }
    }

    /** Wendet die offenen Felder eines Reward-Sections an (Basis-Item macht der Aufrufer). */
    public static void apply(Player p, ConfigurationSection s) {
        for (String cmd : s.getStringList("commands")) {
            run(p, cmd);
        }
        for (String perm : s.getStringList("permissions")) {
            grantPermission(p, perm);
        }
        for (String spec : s.getStringList("multiple")) {
            ItemStack it = ChristmasManager.parseItem(spec);
            if (it != null) {
                RewardUtil.give(p, it);
            }
        }
        List<Map<?, ?>> random = s.getMapList("random");
        // Exactly one entry is picked by weight: roll lies in [0, sum) and each weight is
        // subtracted in order until roll reaches zero or below. With chances 1 and 3, sum is 4; a
        // roll of 2.5 becomes 1.5, then -1.5, so the second entry wins.
        double sum = 0;
        for (Map<?, ?> r : random) {
            sum += weight(r);
        }
        if (sum > 0) {
            double roll = ChristmasManager.RANDOM.nextDouble() * sum;
            for (Map<?, ?> r : random) {
                roll -= weight(r);
                if (roll <= 0) {
                    applyMap(p, r);
                    break;
                }
            }
        }

        ChristmasManager mgr = ChristmasManager.get();
        // Without a ChristmasManager only cracker and crystal are skipped; commands, permissions,
        // items and the random pick have already been given.
        if (mgr == null) {
            return;
        }
        String cracker = s.getString("cracker");
        if (cracker != null && !cracker.isBlank()) {
            // Format is id or id:amount, so "id:3" gives three; an unparsable amount keeps 1.
            String[] parts = cracker.split(":");
            int amount = 1;
            if (parts.length > 1) {
                try {
                    amount = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException ignored) {
                }
            }
            ItemStack it = mgr.crackers().create(parts[0].trim(), amount);
            if (it != null) {
                RewardUtil.give(p, it);
            }
        }
        int crystal = s.getInt("crystal", 0);
        if (crystal > 0) {
            RewardUtil.give(p, mgr.trees().crystal(crystal));
        }
    }

    /**
     * A numeric chance is clamped at 0; a missing or non-numeric chance counts as 1, so plain
     * entries share equal odds.
     */
    private static double weight(Map<?, ?> r) {
        Object c = r.get("chance");
        return c instanceof Number n ? Math.max(0, n.doubleValue()) : 1;
    }

    /** Optionales Item ("item"), "command" und "permission" aus einem Map-Eintrag. */
    public static void applyMap(Player p, Map<?, ?> r) {
        if (r.get("item") != null) {
            ItemStack it = ChristmasManager.parseItem(String.valueOf(r.get("item")));
            if (it != null) {
                RewardUtil.give(p, it);
            }
        }
        if (r.get("command") != null) {
            run(p, String.valueOf(r.get("command")));
        }
        if (r.get("permission") != null) {
            grantPermission(p, String.valueOf(r.get("permission")));
        }
    }

    /**
     * Vergibt eine Permission über das in {@code permission-command} konfigurierte
     * Konsolen-Kommando – dein Permissions-Plugin bestimmt den Befehl, z. B.
     * LuckPerms: {@code lp user %player% permission set %permission% true}.
     */
    public static void grantPermission(Player p, String permission) {
        ChristmasManager mgr = ChristmasManager.get();
        // With no manager the template counts as empty, so only the warning is logged.
        String template = mgr == null ? "" : mgr.cfg().getString("permission-command", "");
        if (template == null || template.isBlank()) {
            Adventskalender.getInstance().getLogger().warning(
                    "Permission '" + permission + "' soll vergeben werden, aber 'permission-command' "
                            + "ist in christmas.yml leer.");
            return;
        }
        // %permission% is filled here and %player% later in run.
        run(p, template.replace("%permission%", permission));
    }

    private static void run(Player p, String cmd) {
        // Commands run as the console sender, not as the player, so the player's own permissions
        // do not limit them.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", p.getName()));
    }
}
