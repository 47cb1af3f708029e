// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.MerchantRecipe;

/** A villager with its list of trades. */
public class Villager extends LivingEntity {
    public enum Type { SNOW }

    public enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON,
        NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }

    private List<MerchantRecipe> recipes = new ArrayList<>();

    public Villager(Location at) { super(at); }

    /**
     * Type, profession and level are not stored here, while a real villager keeps them and changes
     * its looks and trades.
     */
    public void setVillagerType(Type t) { }
    public void setProfession(Profession p) { }

    public void setVillagerLevel(int l) {
        if (l < 1 || l > 5) throw new IllegalArgumentException("level must be 1..5");
    }

    public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
    public void setRecipes(List<MerchantRecipe> r) { recipes = new ArrayList<>(r); }
}
