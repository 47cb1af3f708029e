// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** Name, lore, enchantments, flags, unbreakable, glint and persistent data of an item. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Boolean glint;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }

    /** Enchantment levels are not limited here, so the restriction flag changes nothing. */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        Integer old = enchants.put(e, level);
        // Bukkit, when the restriction flag is false, refuses a level outside the enchantment's
        // range and returns false; here every level is stored, and the result only reports whether
        // the stored level changed.
        return old == null || old != level;
    }

    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean u) { unbreakable = u; }

    public boolean hasEnchantmentGlintOverride() { return glint != null; }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    public void setEnchantmentGlintOverride(Boolean g) { glint = g; }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    private List<String> lines() { return lore == null ? List.of() : lore; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.flags = EnumSet.copyOf(flags);
            m.pdc = pdc.copy();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof ItemMeta m
                && Objects.equals(displayName, m.displayName) && lines().equals(m.lines())
                && enchants.equals(m.enchants) && flags.equals(m.flags)
                && unbreakable == m.unbreakable && Objects.equals(glint, m.glint) && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, enchants, flags, unbreakable, glint); }
}
