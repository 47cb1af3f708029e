/*
 * Handles the player birthday feature: storing a day and month, checking whether today falls
 * inside that date's window, and granting a one-time reward per window. Each subcommand first
 * checks the global switch on the main thread. It then runs its DataHandler calls on an async task
 * and hops back with sync before touching players, because Bukkit API calls belong on the main
 * thread. Claiming builds the reward items first, then uses activeYear to pick the birthday year
 * being claimed and records the claim before handing out anything. checkOnJoin uses the same
 * window logic to send a clickable reminder. Config values are re-read on every call, so a
 * reloaded config takes effect immediately.
 */
package de.fendetro.adventskalender;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Logik für die Geburtstags-Funktion: Datum verwalten, Grace-Period, ein-
 * malige Belohnung und Erinnerung für Spieler nach dem Join.
 */
public final class BirthdayManager {

    /**
     * Private constructor, because the class only holds static methods.
     */
    private BirthdayManager() {
    }

    // ======================================================================
    // Konfiguration
    // ======================================================================

    public static boolean isEnabled() {
        return Adventskalender.getInstance().getConfig().getBoolean("birthday.enabled", true);
    }

    public static int graceDays() {
        // Negative config values are clamped to 0, so the window then covers only the birthday
        // itself.
        return Math.max(0, Adventskalender.getInstance().getConfig().getInt("birthday.grace_days", 2));
    }

    private static boolean allowChange() {
        // Read both by handleSet, which passes it negated to DataHandler.setBirthday, and by
        // handleRemove, which refuses removal when it is false.
        return Adventskalender.getInstance().getConfig().getBoolean("birthday.allow_change", false);
    }

    // ======================================================================
    // Datum-Parsing & Grace-Logik
    // ======================================================================

    /** Parst ein Datum im Format {@code TT.MM} oder {@code TT.MM.}. */
    public static MonthDay parse(String input) {
        if (input == null) {
            return null;
        }
        String s = input.trim();
        // Only one trailing dot is removed, so both "05.03." and "05.03" reach the split as
        // "05.03".
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        // Splits on a literal dot, so "5.3.2000" yields three parts and returns null.
        String[] parts = s.split("\\.");
        if (parts.length != 2) {
            return null;
        }
        try {
            int day = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            // MonthDay.of checks the day against the month's maximum: "31.04" throws
            // DateTimeException and returns null, while "29.02" is accepted.
            return MonthDay.of(month, day);
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }

    /** Formatiert ein Datum als {@code TT.MM.}. */
    public static String format(int month, int day) {
        // The arguments come month first, but the output puts the day first, so format(3, 5) gives
        // "05.03.".
        return String.format("%02d.%02d.", day, month);
    }

    public static String format(MonthDay md) {
        return format(md.getMonthValue(), md.getDayOfMonth());
    }

    /**
     * Liefert das aktive Geburtstagsjahr oder {@code null}, wenn kein aktiver
     * Zeitraum vorliegt. Die Grace-Period erstreckt sich bis
     * {@code TT.MM. + grace_days}. Eine über den Jahreswechsel reichende
     * Periode wird danach noch erkannt (Jahr {@code current - 1}).
     */
    public static Integer activeYear(int month, int day, LocalDate today) {
        // Checks last year and this year so that a window crossing New Year is still found.
        // Example: birthday 31.12, grace 2, today 2025-01-01 gives year 2024 with start 2024-12-31
        // and end 2025-01-02, so the method returns 2024. For a 29.02 birthday, atYear falls back
        // to 28.02 in non-leap years.
        MonthDay md = MonthDay.of(month, day);
        for (int year = today.getYear() - 1; year <= today.getYear(); year++) {
            LocalDate start = md.atYear(year);
            // Both ends are inclusive, so the window spans graceDays + 1 calendar days.
            if (!today.isBefore(start) && !today.isAfter(start.plusDays(graceDays()))) {
                return year;
            }
        }
        return null;
    }

    // ======================================================================
    // Helfer
    // ======================================================================

    private static String msg(String path) {
        return LanguageManager.getMessage(path, "birthday.prefix");
    }

    private static LocalDate today() {
        // Uses the plugin's configured zone, so the day boundary matches the one the calendars
        // use.
        return LocalDate.now(Adventskalender.getInstance().getZone());
    }

    private static void async(Runnable task) {
        // Used for database work so that it does not block the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(Adventskalender.getInstance(), task);
    }

    private static void sync(Runnable task) {
        // Schedules the continuation on the main thread, where player messages and inventory
        // changes are made.
        Bukkit.getScheduler().runTask(Adventskalender.getInstance(), task);
    }

    private static boolean checkEnabled(Player player) {
        if (!isEnabled()) {
            player.sendMessage(msg("birthday.disabled"));
            return false;
        }
        return true;
    }

    // ======================================================================
    // Unterbefehle
    // ======================================================================

    public static void sendHelp(Player player) {
        for (String line : LanguageManager.getStringList("birthday.help")) {
            player.sendMessage(line.replace("%days%", String.valueOf(graceDays())));
        }
    }

    public static void handleInfo(Player player) {
        if (!checkEnabled(player)) {
            return;
        }
        // The UUID is taken on the main thread, and the async task works only with this copy.
        UUID id = player.getUniqueId();
        async(() -> {
            try {
                Optional<DataHandler.Birthday> birthday = DataHandler.getBirthday(id);
                sync(() -> {
                    if (birthday.isPresent()) {
                        player.sendMessage(msg("birthday.info")
                                .replace("%date%", format(birthday.get().month(), birthday.get().day())));
                    } else {
                        player.sendMessage(msg("birthday.info_none"));
                    }
                });
            } catch (DataHandler.DataException e) {
                sync(() -> player.sendMessage(msg("messages.db_error")));
            }
        });
    }

    public static void handleSet(Player player, String input) {
        if (!checkEnabled(player)) {
            return;
        }
        MonthDay md = parse(input);
        if (md == null) {
            player.sendMessage(msg("birthday.invalid_date"));
            return;
        }
        UUID id = player.getUniqueId();
        String name = player.getName();
        async(() -> {
            try {
                boolean written = DataHandler.setBirthday(id, name, md.getMonthValue(),
                        md.getDayOfMonth(), !allowChange());
                // The stored date is read back only when nothing was written, so the "already set"
                // message can show it. It shows "?" if no entry comes back.
                Optional<DataHandler.Birthday> current = written
                        ? Optional.empty() : DataHandler.getBirthday(id);
                sync(() -> {
                    if (written) {
                        player.sendMessage(msg("birthday.set_success").replace("%date%", format(md))
                                .replace("%days%", String.valueOf(graceDays())));
                    } else {
                        player.sendMessage(msg("birthday.already_set")
                                .replace("%date%",
                                        current.map(b -> format(b.month(), b.day())).orElse("?")));
                    }
                });
            } catch (DataHandler.DataException e) {
                sync(() -> player.sendMessage(msg("messages.db_error")));
            }
        });
    }

    public static void handleRemove(Player player) {
        if (!checkEnabled(player)) {
            return;
        }
        // Removal is refused outright unless changes are allowed, so with the default false a
        // stored birthday is permanent.
        if (!allowChange()) {
            player.sendMessage(msg("birthday.change_not_allowed"));
            return;
        }
        UUID id = player.getUniqueId();
        async(() -> {
            try {
                boolean removed = DataHandler.removeBirthday(id, null);
                sync(() -> player.sendMessage(msg(removed ? "birthday.removed" : "birthday.info_none")));
            } catch (DataHandler.DataException e) {
                sync(() -> player.sendMessage(msg("messages.db_error")));
            }
        });
    }

    public static void handleClaim(Player player) {
        if (!checkEnabled(player)) {
            return;
        }
        // Belohnungen einmal deserialisieren
        List<ItemStack> items = new ArrayList<>();
        // Items are built on the main thread before any database work. If a single reward fails to
        // build, the whole claim aborts with reward_error, and nothing is recorded.
        ConfigurationSection rewards = Adventskalender.getInstance().getConfig()
                .getConfigurationSection("birthday.rewards");
        if (rewards != null) {
            for (String key : rewards.getKeys(false)) {
                ItemStack item = RewardUtil.build("birthday.rewards." + key,
                        "Geburtstags-Belohnung " + key);
                if (item == null) {
                    player.sendMessage(msg("birthday.reward_error"));
                    return;
                }
                items.add(item);
            }
        }
        List<String> commands = Adventskalender.getInstance().getConfig()
                .getStringList("birthday.commands");
        // If neither items nor commands are configured, nothing could be handed out, so the claim
        // is rejected before it is recorded.
        if (items.isEmpty() && commands.isEmpty()) {
            player.sendMessage(msg("birthday.reward_error"));
            return;
        }

        UUID id = player.getUniqueId();
        String name = player.getName();
        // The date is fixed on the main thread, so the window check in the task uses the moment
        // the command ran.
        LocalDate today = today();
        async(() -> {
            // The task ends in one of three ways: outcomeKey set for a missing birthday, an early
            // return for a date outside the window, or a ClaimResult from claimBirthday.
            String outcomeKey = null;
            DataHandler.ClaimResult result = null;
            Integer year = null;
            try {
                Optional<DataHandler.Birthday> birthday = DataHandler.getBirthday(id);
                if (birthday.isEmpty()) {
                    outcomeKey = "birthday.not_set";
                } else {
                    year = activeYear(birthday.get().month(), birthday.get().day(), today);
                    if (year == null) {
                        String date = format(birthday.get().month(), birthday.get().day());
                        // The out-of-window message is sent here and the task returns, so the
                        // final sync block below never runs for this case.
                        sync(() -> player.sendMessage(msg("birthday.not_today")
                                .replace("%date%", date)
                                .replace("%days%", String.valueOf(graceDays()))));
                        return;
                    }
                    result = DataHandler.claimBirthday(id, year);
                }
            } catch (DataHandler.DataException e) {
                // Any database failure, including in getBirthday, becomes ERROR, which the default
                // switch branch reports as db_error.
                result = DataHandler.ClaimResult.ERROR;
            }
            // Effectively final copies are needed because the sync lambda below cannot capture the
            // reassigned locals.
            final String finalKey = outcomeKey;
            final DataHandler.ClaimResult finalResult = result;
            sync(() -> {
                if (finalKey != null) {
                    player.sendMessage(msg(finalKey));
                    return;
                }
                // Spieler während der Auslieferung offline geworden: Anspruch
                // zurücknehmen, damit er bei nächster Gelegenheit einlösen kann.
                if (finalResult == DataHandler.ClaimResult.SUCCESS && !player.isOnline()) {
                    async(() -> DataHandler.resetBirthdayClaim(id, null));
                    return;
                }
                if (!player.isOnline()) {
                    return;
                }
                // Reached only with the player online and a non-null result, since a missing
                // birthday took the finalKey path.
                switch (finalResult) {
                    case SUCCESS -> giveRewards(player, items, commands);
                    case ALREADY_CLAIMED -> player.sendMessage(msg("birthday.already_claimed"));
                    default -> player.sendMessage(msg("messages.db_error"));
                }
            });
        });
    }

    private static void giveRewards(Player player, List<ItemStack> items, List<String> commands) {
        boolean dropped = false;
        for (ItemStack item : items) {
            // The flag stays true once any RewardUtil.give call returns true, which triggers the
            // inventory-full notice after all items have been handled.
            dropped |= RewardUtil.give(player, item);
        }
        for (String command : commands) {
            // A leading slash is stripped because dispatchCommand expects the bare command.
            // %player% is replaced, and the command runs as the console.
            String cmd = command.startsWith("/") ? command.substring(1) : command;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
        }
        if (dropped) {
            player.sendMessage(msg("messages.inventory_full"));
        }
        player.sendMessage(msg("birthday.reward_received"));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
        // The broadcast is on unless birthday.broadcast is set to false.
        if (Adventskalender.getInstance().getConfig().getBoolean("birthday.broadcast", true)) {
            Bukkit.broadcastMessage(msg("birthday.broadcast").replace("%player%", player.getName()));
        }
    }

    // ======================================================================
    // Join-Erinnerung
    // ======================================================================

    /** Schickt einem Geburtstagskind, das noch nicht kassiert hat, eine Erinnerung. */
    public static void checkOnJoin(Player player) {
        // Only the join reminder checks the adventskalender.birthday permission here, and it does
        // so before any database access.
        if (!isEnabled() || !player.hasPermission("adventskalender.birthday")) {
            return;
        }
        UUID id = player.getUniqueId();
        LocalDate today = today();
        async(() -> {
            try {
                Optional<DataHandler.Birthday> birthday = DataHandler.getBirthday(id);
                if (birthday.isEmpty()) {
                    return;
                }
                Integer year = activeYear(birthday.get().month(), birthday.get().day(), today);
                // claimedYear at or above the active year means this window was already claimed,
                // so no reminder is sent.
                if (year == null || birthday.get().claimedYear() >= year) {
                    return;
                }
                sync(() -> {
                    // The player may have logged out while the database lookup ran.
                    if (!player.isOnline()) {
                        return;
                    }
                    TextComponent notice = new TextComponent(msg("birthday.join_notice"));
                    // A click runs the claim subcommand, which goes through the full handleClaim
                    // checks again.
                    notice.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/adventskalender birthday claim"));
                    notice.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new Content[]{new Text(LanguageManager.getString("birthday.join_hover"))}));
                    player.spigot().sendMessage(notice);
                });
            } catch (DataHandler.DataException ignored) {
            }
        });
    }
}
