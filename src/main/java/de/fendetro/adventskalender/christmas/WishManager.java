package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.RewardUtil;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Wunschzettel: Spieler schreiben Wuensche (/xmas wish), Admins beantworten sie im
 * Wunsch-Menue (erfuellen mit dem Item in der Hand, ablehnen oder loeschen). Die Antwort
 * erreicht den Spieler sofort oder beim naechsten Einloggen. Gespeichert in wishes.yml.
 */
public final class WishManager {

    /** Eigener InventoryHolder fuer das Wunsch-Menue; merkt sich die Wunsch-ID je Slot. */
    public static final class Menu implements InventoryHolder {
        private Inventory inv;
        private final List<Integer> slots = new ArrayList<>();
        @Override public Inventory getInventory() { return inv; }
    }

    /** answer: null = offen, sonst FULFILLED oder DECLINED (wartet auf Zustellung). */
    private static final class Wish {
        UUID owner;
        String name;
        String text;
        long time;
        String answer;
        ItemStack item;
    }

    private final ChristmasManager mgr;
    private final File file;
    /** Wunsch-ID -> Wunsch, in der Reihenfolge, in der sie geschrieben wurden. */
    private final Map<Integer, Wish> wishes = new LinkedHashMap<>();
    private int nextId = 1;

    WishManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "wishes.yml");
    }

    /** Haelt einen neuen Wunsch fest. */
    public void add(Player p, String text) {
        Wish w = new Wish();
        w.owner = p.getUniqueId();
        w.name = p.getName();
        w.text = text;
        w.time = System.currentTimeMillis();
        wishes.put(nextId++, w);
        save();
        p.sendMessage(mgr.msg("wish-saved"));
    }

    // --- Menue ------------------------------------------------------------------------

    /** Oeffnet das Menue mit den offenen Wuenschen (die aeltesten 54). */
    public void open(Player p) {
        Menu holder = new Menu();
        holder.inv = Bukkit.createInventory(holder, 54, mgr.raw("wish-menu-title"));
        fill(holder);
        p.openInventory(holder.inv);
    }

    private void fill(Menu menu) {
        menu.inv.clear();
        menu.slots.clear();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        for (Map.Entry<Integer, Wish> e : wishes.entrySet()) {
            Wish w = e.getValue();
            if (w.answer != null) continue;
            if (menu.slots.size() >= 54) break;
            ItemStack it = new ItemStack(Material.PAPER);
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(mgr.raw("wish-item-name").replace("%player%", w.name));
                String date = Instant.ofEpochMilli(w.time).atZone(mgr.plugin().getZone()).format(fmt);
                List<String> lore = new ArrayList<>();
                // Placeholders are replaced after colouring, so colour codes typed by the player stay
                // plain text.
                for (String l : mgr.rawList("wish-item-lore"))
                    lore.add(l.replace("%wish%", w.text).replace("%date%", date).replace("%player%", w.name));
                meta.setLore(lore);
                it.setItemMeta(meta);
            }
            menu.inv.setItem(menu.slots.size(), it);
            menu.slots.add(e.getKey());
        }
    }

    /**
     * Klick im Menue: Shift = loeschen (ohne Nachricht an den Spieler), Rechtsklick = ablehnen,
     * Linksklick = erfuellen mit einer Kopie des Items in der Haupthand.
     */
    public void click(Player p, Menu menu, int rawSlot, boolean right, boolean shift) {
        if (rawSlot < 0 || rawSlot >= menu.slots.size()) return;
        int id = menu.slots.get(rawSlot);
        Wish w = wishes.get(id);
        // Another admin may have answered it in the meantime; then the menu is only refreshed.
        if (w != null && w.answer == null) {
            if (shift) {
                wishes.remove(id);
                p.sendMessage(mgr.msg("wish-deleted", "%player%", w.name));
            } else if (right) {
                w.answer = "DECLINED";
                p.sendMessage(mgr.msg("wish-declined-admin", "%player%", w.name));
            } else {
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand == null || hand.getType().isAir()) {
                    p.sendMessage(mgr.msg("wish-hand-empty"));
                    return;
                }
                w.answer = "FULFILLED";
                w.item = hand.clone();
                p.sendMessage(mgr.msg("wish-fulfilled-admin", "%player%", w.name));
            }
            save();
            Player owner = Bukkit.getPlayer(w.owner);
            if (owner != null) deliver(owner);
        }
        fill(menu);
    }

    /** Stellt die Antworten auf die Wuensche des Spielers zu, jede genau einmal. */
    public void deliver(Player p) {
        boolean changed = false;
        for (Map.Entry<Integer, Wish> e : new ArrayList<>(wishes.entrySet())) {
            Wish w = e.getValue();
            if (w.answer == null || !w.owner.equals(p.getUniqueId())) continue;
            // Removed and saved before anything is handed out, so a wish is answered only once.
            wishes.remove(e.getKey());
            changed = true;
            if ("FULFILLED".equals(w.answer) && w.item != null) {
                RewardUtil.give(p, w.item);
                p.sendMessage(mgr.msg("wish-fulfilled", "%wish%", w.text));
            } else {
                p.sendMessage(mgr.msg("wish-declined", "%wish%", w.text));
            }
        }
        if (changed) save();
    }

    // --- Persistenz -------------------------------------------------------------------

    void load() {
        wishes.clear();
        nextId = 1;
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = y.getConfigurationSection("wishes");
        if (s == null) return;
        for (String k : s.getKeys(false)) {
            ConfigurationSection c = s.getConfigurationSection(k);
            if (c == null) continue;
            // Entries with a broken id or owner are skipped.
            try {
                int id = Integer.parseInt(k);
                Wish w = new Wish();
                w.owner = UUID.fromString(c.getString("owner", ""));
                w.name = c.getString("name", "?");
                w.text = c.getString("text", "");
                w.time = c.getLong("time");
                w.answer = c.getString("answer");
                w.item = c.getItemStack("item");
                wishes.put(id, w);
                nextId = Math.max(nextId, id + 1);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void save() {
        YamlConfiguration y = new YamlConfiguration();
        wishes.forEach((id, w) -> {
            String k = "wishes." + id;
            y.set(k + ".owner", w.owner.toString());
            y.set(k + ".name", w.name);
            y.set(k + ".text", w.text);
            y.set(k + ".time", w.time);
            y.set(k + ".answer", w.answer);
            y.set(k + ".item", w.item);
        });
        try {
            y.save(file);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("wishes.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }
}
