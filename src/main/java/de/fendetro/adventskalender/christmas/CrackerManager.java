/*
 * Builds cracker items from the "crackers" config and opens them with a weighted reward draw.
 * create stamps the cracker id into the item's persistent data under the cracker_id key, and idOf
 * reads that id back from any item. open sums the "chance" values of that id's reward list, rolls
 * once, and passes the chosen map to ChristmasExtras.applyMap before the message, particles and
 * sound.
 */
package de.fendetro.adventskalender.christmas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Weihnachtscracker – werden als besondere Items vergeben und öffnen Gewichtungs-Tabellen. */
public final class CrackerManager {

    private final ChristmasManager mgr;
    private final NamespacedKey key;

    CrackerManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.key = new NamespacedKey(mgr.plugin(), "cracker_id");
    }

    void reload() {}

    public Set<String> ids() {
        ConfigurationSection s = mgr.cfg().getConfigurationSection("crackers");
        // Only direct child keys count as ids; when there is no "crackers" section the result is
        // an empty set, not null.
        return s == null ? new LinkedHashSet<>() : s.getKeys(false);
    }

    public String firstId() {
        return ids().stream().findFirst().orElse(null);
    }

    public ItemStack create(String id, int amount) {
        ConfigurationSection s = mgr.cfg().getConfigurationSection("crackers." + id);
        if (s == null) return null;
        // An unknown material name or one that is not an item falls back to FIREWORK_STAR, and the
        // amount is raised to at least 1.
        Material m = Material.matchMaterial(s.getString("material", "FIREWORK_STAR"));
        if (m == null || !m.isItem()) m = Material.FIREWORK_STAR;
        ItemStack it = new ItemStack(m, Math.max(1, amount));
        ItemMeta meta = it.getItemMeta();
        // Without meta the plain item is returned untagged, so idOf will not recognise it.
        if (meta == null) return it;
        meta.setDisplayName(ChristmasManager.color(s.getString("name", "&cCracker")));
        List<String> lore = new ArrayList<>();
        for (String l : s.getStringList("lore")) lore.add(ChristmasManager.color(l));
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        // The lure enchant only gives the enchanted glint, since level limits are ignored and
        // HIDE_ENCHANTS keeps it out of the tooltip.
        meta.addEnchant(Enchantment.LURE, 1, true);
        meta.getPersistentDataContainer()
                .set(key, PersistentDataType.STRING, id);
        it.setItemMeta(meta);
        return it;
    }

    /** Liefert die Cracker-ID eines Items, sonst null. */
    public String idOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer()
                .get(key, PersistentDataType.STRING);
    }

    /** Öffnet einen Cracker: zieht gewichtet eine Belohnung. */
    public void open(Player p, String id) {
        List<Map<?, ?>> rewards = mgr.cfg().getMapList("crackers." + id + ".rewards");
        double sum = 0;
        for (Map<?, ?> r : rewards) sum += weight(r);
        // When there are no rewards or every weight is 0, the method returns before the message
        // and effects.
        if (sum <= 0) return;
        // The roll lies in [0, sum), and subtracting weights in list order picks the first reward
        // whose running total reaches it; for example, weights 1 and 3 with roll 2.5 leave 1.5 and
        // then -1.5, so the second reward wins.
        double roll = ChristmasManager.RANDOM.nextDouble() * sum;
        for (Map<?, ?> r : rewards) {
            roll -= weight(r);
            if (roll <= 0) {
                ChristmasExtras.applyMap(p, r);
                break;
            }
        }
        p.sendMessage(mgr.msg("cracker-opened"));
        p.getWorld().spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1.5, 0), 40, .4, .4, .4, .1);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1f, 1f);
    }

    private static double weight(Map<?, ?> r) {
        Object c = r.get("chance");
        // A missing or non-numeric chance counts as 1, and a negative chance counts as 0.
        return c instanceof Number n ? Math.max(0, n.doubleValue()) : 1.0;
    }
}
