// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.MerchantRecipe;

/** A villager with biome type, profession, level and its list of trades. */
public class Villager extends LivingEntity {
    public enum Type { DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA }

    public enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON,
        NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }

    private Type type = Type.PLAINS;
    private Profession profession = Profession.NONE;
    private int level = 1;
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public Villager(Location at) { super(at); }

    public Type getVillagerType() { return type; }
    public void setVillagerType(Type t) { type = t; }
    public Profession getProfession() { return profession; }
    public void setProfession(Profession p) { profession = p; }
    public int getVillagerLevel() { return level; }

    public void setVillagerLevel(int l) {
        if (l < 1 || l > 5) throw new IllegalArgumentException("level must be 1..5");
        level = l;
    }

    public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
    public void setRecipes(List<MerchantRecipe> r) { recipes = new ArrayList<>(r); }
}
