package de.fendetro.adventskalender;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Baut Belohnungs-{@link ItemStack}s aus der config (material, amount, enchantments)
 * und verteilt sie an Spieler.
 */
public final class RewardUtil {

    private RewardUtil() {}

    /**
     * Liest {@code path.material}, {@code path.amount} und {@code path.enchantments}
     * aus der config und liefert den fertigen ItemStack.
     *
     * @param path  Config-Pfad
     * @param label sprechender Name für Log-Meldungen
     * @return der Belohnung-Stack oder {@code null} bei ungültigem Material
     */
    public static ItemStack build(String path, String label) {
        Adventskalender plugin = Adventskalender.getInstance();

        // A missing material falls back to COOKIE, so an empty path still yields a reward.
        String matName = plugin.getConfig().getString(path + ".material", "COOKIE");
        // Zero, negative or missing amounts become 1; a stack is never empty.
        int amount = Math.max(1, plugin.getConfig().getInt(path + ".amount", 1));

        Material material = Material.matchMaterial(matName);
        // Air and non-item materials cannot be handed out as items, so they are rejected like
        // unknown names. Callers must handle the null.
        if (material == null || !material.isItem() || material.isAir()) {
            plugin.getLogger().warning(
                    "Ungültiges Material '" + matName + "' für " + label + " in der config.yml!");
            return null;
        }

        ItemStack reward = new ItemStack(material, amount);
        ItemMeta meta = reward.getItemMeta();
        if (meta != null) {
            List<Map<?, ?>> enchants = plugin.getConfig().getMapList(path + ".enchantments");
            for (Map<?, ?> entry : enchants) {
                Object typeObj = entry.get("type");
                // Entries without a type are skipped without a warning.
                if (typeObj == null) {
                    continue;
                }
                String type = String.valueOf(typeObj);
                Object levelObj = entry.get("level");
                // A missing or non-numeric level, such as a quoted "3", counts as level 1.
                int level = (levelObj instanceof Number n) ? n.intValue() : 1;

                Enchantment enc = findEnchantment(type);
                if (enc == null) {
                    plugin.getLogger().warning(
                            "Unbekannte Verzauberung '" + type + "' für " + label + " in der config.yml!");
                    continue;
                }
                meta.addEnchant(enc, level, true); // ignoreLevelRestriction=true → beliebige Level ok
            }
            // Bukkit hands out a copy of the meta, so the enchantments only take effect once it is
            // written back.
            reward.setItemMeta(meta);
        }
        return reward;
    }

    /**
     * Sucht eine Verzauberung per NamespacedKey oder über den klassischen Bukkit-Namen.
     * Groß/klein egal.
     */
    private static Enchantment findEnchantment(String type) {
        String name = type.trim();

        // The namespaced key is tried first, e.g. "Sharpness" becomes minecraft:sharpness.
        // Otherwise the legacy Bukkit name is tried in upper case.
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase());
        Enchantment enc = (key != null) ? Enchantment.getByKey(key) : null;
        if (enc != null) {
            return enc;
        }
        return Enchantment.getByName(name.toUpperCase());
    }

    /**
     * Fügt den Stack ein; was nicht passt, wird am Boden ausgespuckt.
     *
     * @return {@code true}, wenn etwas auf dem Boden landete
     */
    public static boolean give(Player player, ItemStack reward) {
        // addItem returns what did not fit; the map is empty when everything fit.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(reward);
        for (ItemStack item : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        return !leftover.isEmpty();
    }
}
