// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

/** What a mob or armour stand wears and holds; a player's equipment is its inventory. */
public class EntityEquipment {
    private final Inventory slots;

    /** Equipment of its own, one slot per EquipmentSlot. */
    public EntityEquipment() { this(new Inventory(null, EquipmentSlot.values().length, "Equipment")); }

    public EntityEquipment(Inventory slots) { this.slots = slots; }

    public ItemStack getItem(EquipmentSlot s) {
        return slots instanceof PlayerInventory p ? p.getItem(s) : slots.getItem(s.ordinal());
    }

    public void setItem(EquipmentSlot s, ItemStack it) {
        if (slots instanceof PlayerInventory p) p.setItem(s, it);
        else slots.setItem(s.ordinal(), it);
    }

    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public void setHelmet(ItemStack it) { setItem(EquipmentSlot.HEAD, it); }
    public void setChestplate(ItemStack it) { setItem(EquipmentSlot.CHEST, it); }
    public void setLeggings(ItemStack it) { setItem(EquipmentSlot.LEGS, it); }
    public void setBoots(ItemStack it) { setItem(EquipmentSlot.FEET, it); }
}
