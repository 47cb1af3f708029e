// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet,
 * 40 off hand. addItem and the contents checks use the 36 storage slots.
 */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) { super(owner, 41, "Inventory"); }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot 0..8");
        held = slot;
    }

    private int slot(EquipmentSlot s) {
        return switch (s) {
            case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39;
        };
    }

    public ItemStack getItem(EquipmentSlot s) { return getItem(slot(s)); }
    public void setItem(EquipmentSlot s, ItemStack it) { setItem(slot(s), it); }

    /** The held stack itself, or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack it = getItem(held);
        return it != null ? it : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack it) { setItem(held, it); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack it) { setItem(39, it); }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
}
