// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), ARMOR_STAND(ArmorStand.class), HORSE(Horse.class), MANNEQUIN(Mannequin.class),
    SNOW_GOLEM(Snowman.class), VILLAGER(Villager.class), ITEM_FRAME(ItemFrame.class),
    FIREWORK_ROCKET(Firework.class), ITEM(Item.class), SNOWBALL(Snowball.class);

    private final Class<? extends Entity> cls;

    EntityType(Class<? extends Entity> cls) { this.cls = cls; }

    /**
     * Lists only ten kinds, so any other class throws here, unlike the full server enum.
     */
    static EntityType of(Class<?> c) {
        for (EntityType t : values()) if (t.cls == c) return t;
        throw new IllegalStateException("no entity type for " + c);
    }
}
