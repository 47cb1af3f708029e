/*
 * Reacts to player events around the calendar GUI. On join it schedules the birthday check and,
 * for admins, an update notice. The close, drag and click handlers recognise the GUI by its
 * AdventHolder. A click is validated on the main thread: slot to day, availability, the optional
 * past-day rule and whether the reward can be built. The claim is then written asynchronously
 * through DataHandler, and the result is handled back on the main thread by giving the reward and
 * reopening the GUI, or by sending a message. The busy set allows only one claim per player in
 * flight.
 */
package de.fendetro.adventskalender;

import de.fendetro.adventskalender.christmas.CalendarPerks;
import de.fendetro.adventskalender.christmas.ChristmasExtras;
import de.fendetro.adventskalender.christmas.ChristmasManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public class AdventListener implements Listener {

    // Spieler mit laufender Einloesung (Anti-Klick-Spam).
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs 80 ticks after join and is skipped if the player has left by then.
        Bukkit.getScheduler().runTaskLater(Adventskalender.getInstance(), () -> {
            if (player.isOnline()) BirthdayManager.checkOnJoin(player);
        }, 80L);
        // The permission is checked once, at join; the notice follows 40 ticks later, and only if
        // the check found a newer version.
        if (player.hasPermission("adventskalender.admin")) {
            Bukkit.getScheduler().runTaskLater(Adventskalender.getInstance(), () -> {
                if (player.isOnline() && Adventskalender.getInstance().isUpdateAvailable()) {
                    String latest = Adventskalender.getInstance().getLatestVersion();
                    String current = Adventskalender.getInstance().getDescription().getVersion();

                    player.sendMessage("§7 ");
                    player.sendMessage("§8§m+-------------------------------------------+");
                    player.sendMessage("§6§l  ADVENTSKALENDER UPDATE");
                    player.sendMessage("§7 ");
                    player.sendMessage("§7  Eine neue Version ist verfügbar: §a§l" + latest);
                    player.sendMessage("§7  Installierte Version: §c" + current);
                    player.sendMessage("§7 ");

                    // A chat component is used because plain sendMessage cannot carry click or
                    // hover actions; it is sent through player.spigot().
                    TextComponent message = new TextComponent("§e  §nKLICKE HIER ZUM DOWNLOAD");
                    message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://www.spigotmc.org/resources/130974/"));
                    message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new Content[]{new Text("§7Öffnet die Spigot-Seite")}));
                    player.spigot().sendMessage(message);

                    player.sendMessage("§7 ");
                    player.sendMessage("§8§m+-------------------------------------------+");
                    player.sendMessage("§7 ");
                }
            }, 40L);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The pattern match also excludes non-player viewers.
        if (event.getInventory().getHolder() instanceof AdventInventory.AdventHolder
                && event.getPlayer() instanceof Player p) {
            AdventInventory.markClosed(p);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof AdventInventory.AdventHolder) {
            // Drags are cancelled outright, since one drag can span calendar slots and the
            // player's own inventory.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof AdventInventory.AdventHolder)) return;
        // Cancelled before any other check, so no click inside the calendar view moves items,
        // including clicks that are ignored below.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only clicks in the top calendar inventory count, so the raw slot equals the calendar
        // slot index.
        if (event.getClickedInventory() != event.getInventory()) return;

        CalendarEvent calendar = ((AdventInventory.AdventHolder) event.getInventory().getHolder()).getEvent();
        // -1 means the slot holds no day, for example a frame filler.
        int day = calendar.dayForSlot(event.getRawSlot());
        if (day == -1) return;

        Adventskalender plugin = Adventskalender.getInstance();

        // Tester umgehen die Tagesfreigabe und die Vergangenheits-Regel.
        boolean tester = CalendarPerks.isTester(player);
        // Anti-Cheat: serverseitige Tagesfreigabe
        if (calendar.currentDay() < day && !tester) {
            player.sendMessage(LanguageManager.getMessage("messages.day_not_available", calendar));
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1, 1);
            return;
        }
        // Christmas+: vergangene Tage optional nur mit Sonderrecht einloesbar (Standard: aus).
        ChristmasManager xm = ChristmasManager.get();
        // Applies only with a Christmas manager present, the config flag on, no claimpast
        // permission and no tester status. With currentDay 5, day 3 is refused and day 5 never is.
        if (xm != null && !tester && calendar.currentDay() > day
                && xm.cfg().getBoolean("calendar-extras.restrict-past-days", false)
                && !player.hasPermission("christmasplus.adventcalendar.claimpast")) {
            player.sendMessage(xm.msg("past-day-restricted"));
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1, 1);
            return;
        }

        // The reward is built before the claim, so an unbuildable reward never marks the day as
        // claimed.
        ItemStack reward = buildReward(calendar, day);
        if (reward == null) {
            player.sendMessage(LanguageManager.getMessage("messages.reward_error", calendar)
                    .replace("%day%", String.valueOf(day)));
            return;
        }

        UUID id = player.getUniqueId();
        // add returns false when the player is already present, and the click is then dropped
        // silently.
        if (!busy.add(id)) return; // vorherige Einloesung dieses Spielers laeuft noch

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // If DataHandler is not ready, the result is ERROR without touching storage.
            DataHandler.ClaimResult result = DataHandler.isReady()
                    ? DataHandler.setClaimed(player, calendar, day) : DataHandler.ClaimResult.ERROR;

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Removed first, so every outcome below, including the offline exits, frees the
                // player for the next click.
                busy.remove(id);
                // Spieler zwischenzeitlich offline: DB-Claim zuruecknehmen, damit
                // der Tag spaeter wieder einloesbar ist.
                if (result == DataHandler.ClaimResult.SUCCESS && !player.isOnline()) {
                    // The rollback runs off the main thread like the claim itself. Global events
                    // reset the shared day; other events reset the player's entry by name.
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        if (calendar.isGlobal()) DataHandler.resetGlobalDay(calendar, day);
                        else DataHandler.resetPlayerDay(player.getName(), calendar, day);
                    });
                    return;
                }
                if (!player.isOnline()) return;

                switch (result) {
                    case SUCCESS -> {
                        giveReward(player, calendar, day, reward);
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1.5f);
                        // Reopening reloads the claimed days, so the clicked day now shows as
                        // opened.
                        AdventInventory.open(player, calendar); // Ansicht aktualisieren
                    }
                    case ALREADY_CLAIMED -> {
                        player.sendMessage(LanguageManager.getMessage(
                                calendar.isGlobal() ? "messages.global_already_claimed" : "messages.day_already_claimed",
                                calendar));
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 1);
                    }
                    case ERROR -> player.sendMessage(LanguageManager.getMessage("messages.db_error", calendar));
                    // Other result values do nothing.
                    default -> { }
                }
            });
        });
    }

    /** Baut das Belohnungs-Item (oder null). */
    private ItemStack buildReward(CalendarEvent calendar, int day) {
        // Passes the config path "<rewardsPath>.<day>" and a label; day 3 of event x gives the
        // label "Tag 3 (x)". A null return means the reward could not be built.
        return RewardUtil.build(calendar.rewardsPath() + "." + day, "Tag " + day + " (" + calendar.getId() + ")");
    }

    /** Gibt das Item aus (bei vollem Inventar mit Hinweis) und meldet den Claim. */
    private void giveReward(Player player, CalendarEvent calendar, int day, ItemStack reward) {
        // A true result from RewardUtil.give triggers the inventory_full message; the received
        // message is sent either way.
        if (RewardUtil.give(player, reward)) {
            player.sendMessage(LanguageManager.getMessage("messages.inventory_full", calendar));
        }
        // Christmas+-Extras fuer diesen Tag.
        ChristmasExtras.give(player, calendar.rewardsPath() + "." + day);

        ChristmasManager xm = ChristmasManager.get();
        if (xm != null && xm.cfg().getBoolean("calendar-extras.broadcast-claim", false)) {
            Bukkit.broadcastMessage(xm.msg("calendar-claimed-broadcast",
                    "%player%", player.getName(), "%day%", String.valueOf(day)));
        }
        player.sendMessage(LanguageManager.getMessage("messages.reward_received", calendar)
                .replace("%day%", String.valueOf(day)));
    }
}
