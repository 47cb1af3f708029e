// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** A stack of items: material, amount and meta. Stacks are similar when material and meta match. */
public class ItemStack implements Cloneable {
    /**
     * Holds a material, an amount and meta, and turns them into plain maps and back; the material
     * is fixed once the stack is made in this stub, unlike Bukkit, whose ItemStack has setType.
     */
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta (a fresh one if none was set); null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : newMeta(type); }

    /**
     * This stub stores a copy of any meta and always returns true; Bukkit returns false when the
     * meta does not apply to the item's type.
     */
    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : m.clone();
        return true;
    }

    public boolean hasItemMeta() { return meta != null && !meta.equals(newMeta(type)); }

    private static ItemMeta newMeta(Material t) {
        if (t.isAir()) return null;
        String n = t.name();
        if (n.endsWith("_HEAD") || n.endsWith("_SKULL")) return new SkullMeta();
        if (n.startsWith("LEATHER_")) return new LeatherArmorMeta();
        return t == Material.FIREWORK_ROCKET ? new FireworkMeta() : new ItemMeta();
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(getItemMeta(), o.getItemMeta());
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    @Override public ItemStack clone() {
        ItemStack s = new ItemStack(type, amount);
        s.meta = meta == null ? null : meta.clone();
        return s;
    }

    @Override public String toString() {
        ItemMeta m = hasItemMeta() ? meta : null;
        return "ItemStack{" + type + " x " + amount + (m != null && m.hasDisplayName() ? ", " + m.getDisplayName() : "") + "}";
    }

    // --- saving (YAML-plain maps) ---

    public Map<String, Object> serialize() {
        // This stub writes the "==" type key itself and saves the meta as a plain map under its
        // own keys; in Bukkit the YAML saver adds "==", and the meta is saved as a serialized
        // ItemMeta object.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("==", "org.bukkit.inventory.ItemStack");
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        if (!hasItemMeta()) return out;
        Map<String, Object> m = new LinkedHashMap<>();
        if (meta.hasDisplayName()) m.put("name", meta.getDisplayName());
        if (meta.hasLore()) m.put("lore", meta.getLore());
        if (meta.hasEnchants()) {
            Map<String, Object> e = new LinkedHashMap<>();
            meta.getEnchants().forEach((k, v) -> e.put(k.getKey().getKey(), v));
            m.put("enchants", e);
        }
        if (!meta.getItemFlags().isEmpty()) m.put("flags", meta.getItemFlags().stream().map(Enum::name).toList());
        if (meta.isUnbreakable()) m.put("unbreakable", true);
        if (meta.hasEnchantmentGlintOverride()) m.put("glint", meta.getEnchantmentGlintOverride());
        if (!meta.getPersistentDataContainer().isEmpty()) m.put("pdc", meta.getPersistentDataContainer().serialize());
        if (meta instanceof LeatherArmorMeta l && !l.getColor().equals(LeatherArmorMeta.DEFAULT)) m.put("color", l.getColor().asRGB());
        if (meta instanceof SkullMeta s && s.hasOwner()) {
            PlayerProfile p = s.getOwnerProfile();
            Map<String, Object> o = new LinkedHashMap<>();
            if (p.getUniqueId() != null) o.put("uuid", p.getUniqueId().toString());
            if (p.getName() != null) o.put("name", p.getName());
            if (p.getTextures().getSkin() != null) o.put("skin", p.getTextures().getSkin().toString());
            m.put("skull", o);
        }
        if (meta instanceof FireworkMeta f) {
            List<Object> fx = new ArrayList<>();
            for (FireworkEffect e : f.getEffects()) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("type", e.getType().name());
                o.put("colors", e.getColors().stream().map(Color::asRGB).toList());
                o.put("fade", e.getFadeColors().stream().map(Color::asRGB).toList());
                o.put("flicker", e.hasFlicker());
                o.put("trail", e.hasTrail());
                fx.add(o);
            }
            m.put("power", f.getPower());
            m.put("effects", fx);
        }
        out.put("meta", m);
        return out;
    }

    private static <P, C> void copy(PersistentDataContainer from, PersistentDataContainer to, NamespacedKey k,
                                    PersistentDataType<P, C> t) {
        to.set(k, t, from.get(k, t));
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack it = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (!(map.get("meta") instanceof Map<?, ?> m)) return it;
        ItemMeta meta = it.getItemMeta();
        if (m.get("name") != null) meta.setDisplayName(String.valueOf(m.get("name")));
        if (m.get("lore") instanceof List<?> l) meta.setLore(l.stream().map(String::valueOf).toList());
        if (m.get("enchants") instanceof Map<?, ?> e)
            e.forEach((k, v) -> meta.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft(String.valueOf(k))),
                    ((Number) v).intValue(), true));
        if (m.get("flags") instanceof List<?> l) l.forEach(f -> meta.addItemFlags(ItemFlag.valueOf(String.valueOf(f))));
        meta.setUnbreakable(Boolean.TRUE.equals(m.get("unbreakable")));
        if (m.get("glint") instanceof Boolean g) meta.setEnchantmentGlintOverride(g);
        if (m.get("pdc") instanceof Map<?, ?> p) {
            PersistentDataContainer from = PersistentDataContainer.deserialize(p);
            // Only BYTE, INTEGER, LONG, DOUBLE and STRING entries are copied back, so saved data
            // of any other type is lost on load in this stub, unlike Bukkit's meta loading.
            for (NamespacedKey k : from.getKeys())
                for (PersistentDataType<?, ?> t : List.of(PersistentDataType.BYTE, PersistentDataType.INTEGER,
                        PersistentDataType.LONG, PersistentDataType.DOUBLE, PersistentDataType.STRING))
                    if (from.has(k, t)) copy(from, meta.getPersistentDataContainer(), k, t);
        }
        if (meta instanceof LeatherArmorMeta l && m.get("color") instanceof Number c) l.setColor(Color.fromRGB(c.intValue()));
        if (meta instanceof SkullMeta s && m.get("skull") instanceof Map<?, ?> o) {
            PlayerProfile p = Bukkit.createPlayerProfile(o.get("uuid") == null ? null : UUID.fromString(String.valueOf(o.get("uuid"))),
                    o.get("name") == null ? null : String.valueOf(o.get("name")));
            if (o.get("skin") != null) {
                try {
                    PlayerTextures t = p.getTextures();
                    t.setSkin(new URL(String.valueOf(o.get("skin"))));
                    p.setTextures(t);
                } catch (MalformedURLException ignored) {
                }
            }
            s.setOwnerProfile(p);
        }
        if (meta instanceof FireworkMeta f) {
            if (m.get("power") instanceof Number n) f.setPower(n.intValue());
            if (m.get("effects") instanceof List<?> fx) for (Object o : fx) {
                Map<?, ?> e = (Map<?, ?>) o;
                FireworkEffect.Builder b = FireworkEffect.builder().with(FireworkEffect.Type.valueOf(String.valueOf(e.get("type"))))
                        .flicker(Boolean.TRUE.equals(e.get("flicker"))).trail(Boolean.TRUE.equals(e.get("trail")));
                for (Object c : (List<?>) e.get("colors")) b.withColor(Color.fromRGB(((Number) c).intValue()));
                for (Object c : (List<?>) e.get("fade")) b.withFade(Color.fromRGB(((Number) c).intValue()));
                f.addEffect(b.build());
            }
        }
        it.setItemMeta(meta);
        return it;
    }
}
