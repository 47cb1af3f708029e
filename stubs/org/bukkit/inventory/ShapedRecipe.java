// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe laid out in up to three rows; each letter of the shape stands for a material. */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
    public String[] getShape() { return rows.clone(); }

    public ShapedRecipe shape(String... rows) {
        if (rows.length < 1 || rows.length > 3) throw new IllegalArgumentException("1 to 3 rows");
        this.rows = rows.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material m) {
        if (String.join("", rows).indexOf(symbol) < 0)
            throw new IllegalArgumentException("symbol " + symbol + " is not in the shape");
        ingredients.put(symbol, m);
        return this;
    }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> out = new LinkedHashMap<>();
        ingredients.forEach((c, m) -> out.put(c, new ItemStack(m)));
        return out;
    }
}
