/*
 * Manages a red leather helmet, marked by the santa_hat tag, that is handed out only inside a
 * configured yearly date window. give checks the season and whether the player already holds one,
 * then puts the hat on the head or passes it to RewardUtil.give. onJoin repeats these checks and,
 * after a delay, either equips the hat directly or sends a clickable offer that runs "/xmas hat".
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.RewardUtil;

import java.time.LocalDate;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;

/** Weihnachts-Mütze: saisonaler, unzerbrechlicher Helm. */
public final class HatManager {

    private final ChristmasManager mgr;
    private final NamespacedKey hatKey;

    HatManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.hatKey = new NamespacedKey(mgr.plugin(), "santa_hat");
    }

    public boolean inSeason() {
        if (!mgr.cfg().getBoolean("santa-hat.enable", true)) return false;
        LocalDate today = LocalDate.now(mgr.plugin().getZone());
        try {
            // The from and until values are read as "MM-DD" in the current year; a missing dash, a
            // non-number or an impossible date throws and ends up in the catch.
            String[] from = mgr.cfg().getString("santa-hat.from", "12-01").split("-");
            String[] until = mgr.cfg().getString("santa-hat.until", "12-31").split("-");
            LocalDate a = LocalDate.of(today.getYear(),
                    Integer.parseInt(from[0].trim()), Integer.parseInt(from[1].trim()));
            LocalDate b = LocalDate.of(today.getYear(),
                    Integer.parseInt(until[0].trim()), Integer.parseInt(until[1].trim()));
            // Both ends are inclusive, so with the defaults 1 and 31 December are in season.
            return !today.isBefore(a) && !today.isAfter(b);
        } catch (Exception e) {
            return true; // kaputte Konfig → lieber Weihnachtszeit annehmen
        }
    }

    /** Baut eine frische Mütze. */
    public ItemStack create() {
        ItemStack it = new ItemStack(Material.LEATHER_HELMET);
        LeatherArmorMeta meta = (LeatherArmorMeta) it.getItemMeta();
        if (meta == null) return it;
        // This fixed RGB red is hidden from the tooltip by HIDE_DYE.
        meta.setColor(Color.fromRGB(200, 25, 30));
        meta.setDisplayName(mgr.raw("hat-name"));
        meta.setLore(mgr.rawList("hat-lore"));
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_DYE);
        // This tag, not the name or colour, is what isHat checks, so a renamed or re-dyed hat is
        // still recognised.
        meta.getPersistentDataContainer().set(hatKey, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    private boolean isHat(ItemStack it) {
        // Items without meta, empty slots and null entries never count as a hat.
        return it != null && it.hasItemMeta() && it.getItemMeta()
                .getPersistentDataContainer().has(hatKey, PersistentDataType.BYTE);
    }

    /** Schon irgendwo im Besitz? (Inventar oder Rüstungsslots) */
    private boolean owns(Player p) {
        for (ItemStack it : p.getInventory().getContents()) if (isHat(it)) return true;
        // The armour slots are searched too, so a hat that is being worn counts as owned.
        for (ItemStack it : p.getInventory().getArmorContents()) if (isHat(it)) return true;
        return false;
    }

    public void give(Player p) {
        if (!inSeason()) {
            p.sendMessage(mgr.msg("hat-season"));
            return;
        }
        if (owns(p)) {
            p.sendMessage(mgr.msg("hat-have"));
            return;
        }
        ItemStack hat = create();
        // A null or air helmet slot means the head is free, and the hat goes straight onto it.
        if (p.getInventory().getHelmet() == null
                || p.getInventory().getHelmet().getType().isAir())
            p.getInventory().setHelmet(hat);
        else RewardUtil.give(p, hat);
        p.sendMessage(mgr.msg("hat-given"));
    }

    /** Anbieten zum Beitritt (sanft: erst nach 6 Sekunden, nur wenn noch keine da). */
    public void onJoin(Player p) {
        // These checks run early so that players out of season or already holding a hat get no
        // delayed task at all.
        if (!inSeason() || owns(p)) return;
        Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            // The checks are repeated after the 120-tick (6 s) delay, since the player may have
            // left or got a hat in the meantime.
            if (!p.isOnline() || owns(p)) return;
            // auto-equip defaults to false; when it is on, give runs and the offer message is
            // skipped.
            if (mgr.cfg().getBoolean("santa-hat.auto-equip", false)) {
                give(p);
                return;
            }
            if (!mgr.cfg().getBoolean("santa-hat.offer-on-join", true)) return;
            TextComponent msg = new TextComponent(
                    mgr.prefixed(mgr.raw("hat-offer")) + " ");
            TextComponent click = new TextComponent(mgr.raw("hat-offer-click"));
            // Clicking makes the player run "/xmas hat", and hovering shows the hat-offer-hover
            // text.
            click.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/xmas hat"));
            click.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(mgr.raw("hat-offer-hover"))}));
            msg.addExtra(click);
            p.spigot().sendMessage(msg);
        }, 120L);
    }
}
