// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

/** Owner of an inventory; the plugin marks its menus with own holders. */
public interface InventoryHolder {
    Inventory getInventory();
}
