// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A named human with a player inventory and at most one other inventory open on top of it. */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final EntityEquipment gear = new EntityEquipment(inventory);
    private Inventory open;

    protected HumanEntity(Location at, UUID id, String name) {
        super(at, id);
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return gear; }

    /** The open inventory on top (null when none is open) above the own inventory. */
    public InventoryView getOpenInventory() { return new InventoryView(open); }

    /** Closes what was open (with its close event), then shows the inventory. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        open = inv;
        inv.getViewers().add(this);
        return getOpenInventory();
    }

    /** Closes the open inventory, firing InventoryCloseEvent for players; nothing when none is open. */
    public void closeInventory() {
        Inventory inv = open;
        if (inv == null) return;
        open = null;
        inv.getViewers().remove(this);
        if (this instanceof Player p) Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(p, inv));
    }
}
