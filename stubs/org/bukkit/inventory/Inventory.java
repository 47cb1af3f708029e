// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

/**
 * Slots of items with a holder. setItem stores a copy; getItem gives the stored stack itself, so
 * changing its amount changes the inventory (a stack at amount 0 counts as empty).
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    /** Stand-in: the title the inventory was made with (shown by the view). */
    public String getTitle() { return title; }
    /** Players looking at this inventory. */
    public List<HumanEntity> getViewers() { return viewers; }

    /** Slots that addItem fills and the contents checks look at. */
    protected int storageSize() { return items.length; }

    public ItemStack getItem(int slot) {
        ItemStack it = items[slot];
        if (it != null && (it.getAmount() <= 0 || it.getType().isAir())) items[slot] = it = null;
        return it;
    }

    public void setItem(int slot, ItemStack it) {
        items[slot] = it == null || it.getType().isAir() || it.getAmount() <= 0 ? null : it.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    public void clear() { for (int i = 0; i < items.length; i++) items[i] = null; }

    public boolean isEmpty() {
        for (int i = 0; i < items.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    /** Tops up similar stacks first, then fills empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack it = add[a];
            int rest = it.getAmount(), max = it.getMaxStackSize();
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(it) || s.getAmount() >= max) continue;
                int n = Math.min(rest, max - s.getAmount());
                s.setAmount(s.getAmount() + n);
                rest -= n;
            }
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack s = it.clone();
                s.setAmount(Math.min(rest, max));
                items[i] = s;
                rest -= s.getAmount();
            }
            if (rest > 0) {
                ItemStack l = it.clone();
                l.setAmount(rest);
                left.put(a, l);
            }
        }
        return left;
    }

    /** Takes the given amounts of similar stacks; what was not there comes back by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < remove.length; a++) {
            ItemStack it = remove[a];
            int rest = it.getAmount();
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(it)) continue;
                int n = Math.min(rest, s.getAmount());
                s.setAmount(s.getAmount() - n);
                getItem(i);
                rest -= n;
            }
            if (rest > 0) {
                ItemStack l = it.clone();
                l.setAmount(rest);
                left.put(a, l);
            }
        }
        return left;
    }

    /** At least that many items similar to the given stack, over all slots. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int have = 0;
        for (int i = 0; i < storageSize(); i++) {
            ItemStack s = getItem(i);
            if (s != null && s.isSimilar(item)) have += s.getAmount();
        }
        return have >= amount;
    }
}
