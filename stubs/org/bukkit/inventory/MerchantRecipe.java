// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** A villager trade: up to two ingredients for a result. */
public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
                          float priceMultiplier) {
        this.result = result.clone();
    }

    public void addIngredient(ItemStack item) {
        if (ingredients.size() >= 2) throw new IllegalArgumentException("a trade takes at most two ingredients");
        ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients() { return new ArrayList<>(ingredients); }
    @Override public ItemStack getResult() { return result.clone(); }
}
