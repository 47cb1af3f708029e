/*
 * Turns the "cookies" section of christmas.yml into edible items that are tagged with their cookie
 * id in item data, reads that id back, and applies the cookie's potion effects on demand. The
 * config is read on every call, so a config reload changes cookies without rebuilding this object.
 */
package de.fendetro.adventskalender.christmas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Weihnachtskekse ("cookies" in der christmas.yml): Spezial-Items mit
 * individuellem Aussehen und Effekten — erkannt ueber ein PersistentDataContainer-
 * Merkmal auf dem Item.
 */
public final class CookieManager {

    private final ChristmasManager mgr;
    /**
     * Item data key holding the cookie id; the tag, not the name or material, is what idOf uses to
     * recognise a cookie.
     */
    private final NamespacedKey key;

    CookieManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.key = new NamespacedKey(mgr.plugin(), "cookie_id");
    }

    public Set<String> ids() {
        ConfigurationSection s = mgr.cfg().getConfigurationSection("cookies");
        // Direct child keys of "cookies" only; a missing section gives an empty set.
        return s == null ? new LinkedHashSet<>() : s.getKeys(false);
    }

    /** Erzeugt das Cookie-Item, oder null bei unbekannter ID. */
    public ItemStack create(String id, int amount) {
        ConfigurationSection s = mgr.cfg().getConfigurationSection("cookies." + id);
        if (s == null) {
            return null;
        }
        // A missing, unknown, non-item or inedible material falls back to COOKIE, so every cookie
        // stays edible; the amount is at least 1.
        Material m = Material.matchMaterial(s.getString("material", "COOKIE"));
        if (m == null || !m.isItem() || !m.isEdible()) {
            m = Material.COOKIE;
        }
        ItemStack it = new ItemStack(m, Math.max(1, amount));
        ItemMeta meta = it.getItemMeta();
        if (meta == null) {
            return it;
        }
        // Without a configured name the id is shown in gold, e.g. "&6gingerbread".
        meta.setDisplayName(ChristmasManager.color(s.getString("name", "&6" + id)));
        List<String> lore = new ArrayList<>();
        for (String l : s.getStringList("lore")) {
            lore.add(ChristmasManager.color(l));
        }
        meta.setLore(lore);
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
        it.setItemMeta(meta);
        return it;
    }

    /** Cookie-ID eines Items oder null (kein Cookie). */
    public String idOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) {
            return null;
        }
        // Items without the tag, including plain cookies, return null.
        return it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /** Wendet die konfigurierten Effekte auf den Spieler an.
     *  Format je Eintrag: "typ" oder "typ:sekunden" oder "typ:sekunden:staerke" */
    public void eat(Player p, String id) {
        // "speed:10:1" gives Speed for 10 * 20 = 200 ticks at amplifier 1; "speed" alone gives 30
        // seconds at amplifier 0. Unknown effect names are skipped, negative amplifiers become 0,
        // and an unknown id has no list, so nothing happens. The item is not removed here.
        for (String spec : mgr.cfg().getStringList("cookies." + id + ".effects")) {
            String[] parts = spec.split(":");
            PotionEffectType type = effect(parts[0].trim());
            if (type == null) {
                continue;
            }
            int seconds = parts.length > 1 ? ChristmasManager.toInt(parts[1], 30) : 30;
            int amp = parts.length > 2 ? ChristmasManager.toInt(parts[2], 0) : 0;
            p.addPotionEffect(new PotionEffect(type, seconds * 20, Math.max(0, amp)));
        }
    }

    private static PotionEffectType effect(String name) {
        String n = name.toLowerCase();
        // Tries the lowercase namespaced key first, then the uppercase legacy name.
        PotionEffectType t = Registry.EFFECT.get(NamespacedKey.minecraft(n));
        return t != null ? t : PotionEffectType.getByName(name.toUpperCase());
    }
}
