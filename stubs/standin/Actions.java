// Stand-in server (not part of the plugin): what players and the world do, as events the plugin sees.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Snowman;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Player and world actions for tests and the start command. Each fires the event a server fires
 * and, unless a listener cancelled it, does what the server then does.
 */
public final class Actions {
    private Actions() {}

    private static <T extends Event> T fire(T e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    private static Inventory top(Player p) { return p.getOpenInventory().getTopInventory(); }

    /**
     * Clicks a raw slot of the open view (top inventory first, then the player's 27 main slots and
     * the hotbar). Not cancelled, the clicked stack moves to the other inventory as far as it fits.
     * Returns false when cancelled.
     */
    public static boolean click(Player p, int rawSlot, boolean right, boolean shift) {
        Inventory top = top(p);
        InventoryClickEvent e = fire(new InventoryClickEvent(p, top != null ? top : new Inventory(p, 5, "Crafting"),
                rawSlot, right, shift));
        if (e.isCancelled()) return false;
        Inventory from = e.getClickedInventory();
        ItemStack it = from == null ? null : from.getItem(e.getSlot());
        if (top == null || it == null) return true;
        Inventory to = from == top ? p.getInventory() : top;
        from.setItem(e.getSlot(), to.addItem(it).get(0));
        return true;
    }

    /** Drags the main-hand stack over slot 0 of the open inventory; not cancelled, it lands there if that slot is empty. */
    public static boolean drag(Player p) {
        Inventory top = top(p);
        ItemStack hand = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        if (top == null || hand == null) return false;
        if (fire(new InventoryDragEvent(top)).isCancelled()) return false;
        if (top.getItem(0) == null) {
            top.setItem(0, hand);
            p.getInventory().setItemInMainHand(null);
        }
        return true;
    }

    public static void close(Player p) { p.closeInventory(); }

    /** Right-click with the main-hand stack (the live stack, null when empty) on a block, or the air when block is null. */
    public static PlayerInteractEvent use(Player p, Block block) {
        return fire(new PlayerInteractEvent(p, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                p.getInventory().getItem(p.getInventory().getHeldItemSlot()), block, EquipmentSlot.HAND));
    }

    /** Sets the block; one item is used up when the main hand holds that material. */
    public static void place(Player p, Block block, Material m) {
        block.setType(m);
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == m) hand.setAmount(hand.getAmount() - 1);
    }

    /** BlockBreakEvent; not cancelled, the block becomes air. */
    public static boolean breakBlock(Player p, Block block) {
        if (fire(new BlockBreakEvent(block, p)).isCancelled()) return false;
        block.setType(Material.AIR);
        return true;
    }

    /** Drops the whole main-hand stack at the player's feet; cancelled, it goes back to the hand. */
    public static Item drop(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItem(inv.getHeldItemSlot());
        if (hand == null) return null;
        Item item = p.getWorld().dropItem(p.getLocation(), hand);
        inv.setItemInMainHand(null);
        if (!fire(new PlayerDropItemEvent(p, item)).isCancelled()) return item;
        item.remove();
        inv.setItemInMainHand(hand);
        return null;
    }

    /** Eats one of the main-hand food; returns false when there is none or the event was cancelled. */
    public static boolean eat(Player p) {
        ItemStack hand = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        if (hand == null || !hand.getType().isEdible()) return false;
        if (fire(new PlayerItemConsumeEvent(p, hand.clone())).isCancelled()) return false;
        hand.setAmount(hand.getAmount() - 1);
        return true;
    }

    /**
     * The shooter throws a snowball (one is used up if held) that hits the victim: ProjectileHitEvent,
     * then EntityDamageByEntityEvent with no damage, as snowballs do to players.
     */
    public static boolean snowball(Player shooter, Entity victim) {
        Snowball sb = shooter.getWorld().spawn(shooter.getEyeLocation(), Snowball.class, s -> s.setShooter(shooter));
        ItemStack hand = shooter.getInventory().getItemInMainHand();
        if (hand.getType() == Material.SNOWBALL) hand.setAmount(hand.getAmount() - 1);
        sb.teleport(victim.getLocation().add(0, 1, 0));
        fire(new ProjectileHitEvent(sb, victim));
        EntityDamageByEntityEvent d = fire(new EntityDamageByEntityEvent(sb, 0));
        if (!d.isCancelled() && victim instanceof LivingEntity le) le.damage(d.getDamage());
        sb.remove();
        return !d.isCancelled();
    }

    /**
     * Stacks two snow blocks and a carved pumpkin from the block up; the snowman spawns there with
     * reason BUILD_SNOWMAN and the blocks go. Cancelled, the blocks stay and null comes back.
     */
    public static Snowman buildSnowman(Player p, Block block) {
        Block mid = block.getRelative(BlockFace.UP), head = mid.getRelative(BlockFace.UP);
        block.setType(Material.SNOW_BLOCK);
        mid.setType(Material.SNOW_BLOCK);
        head.setType(Material.CARVED_PUMPKIN);
        Snowman s = block.getWorld().spawn(block.getLocation().add(0.5, 0, 0.5), Snowman.class,
                CreatureSpawnEvent.SpawnReason.BUILD_SNOWMAN, null);
        if (!s.isValid()) return null;
        for (Block b : List.of(block, mid, head)) b.setType(Material.AIR);
        return s;
    }

    /** Shears the entity; not cancelled, a snowman loses its pumpkin, which drops. */
    public static boolean shear(Player p, Entity e) {
        if (fire(new PlayerShearEntityEvent(p, e)).isCancelled()) return false;
        if (e instanceof Snowman s && !s.isDerp()) {
            s.setDerp(true);
            s.getWorld().dropItem(s.getLocation().add(0, 1.6, 0), new ItemStack(Material.CARVED_PUMPKIN));
        }
        return true;
    }

    /** An explosion (like TNT): blocks within the radius still in the event's list afterwards become air. */
    public static List<Block> explode(Location at, float radius) {
        List<Block> hit = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    Block b = at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !b.getType().isAir() && b.getType() != Material.BEDROCK)
                        hit.add(b);
                }
        EntityExplodeEvent e = fire(new EntityExplodeEvent(hit));
        if (e.isCancelled()) return List.of();
        for (Block b : e.blockList()) b.setType(Material.AIR);
        return e.blockList();
    }

    /** A piston pushes the row of up to 12 blocks in front of it one step; false when blocked or cancelled. */
    public static boolean piston(Block piston, BlockFace dir) {
        List<Block> row = new ArrayList<>();
        for (Block b = piston.getRelative(dir); !b.getType().isAir(); b = b.getRelative(dir)) {
            if (row.size() == 12) return false;
            row.add(b);
        }
        if (fire(new BlockPistonExtendEvent(piston, row)).isCancelled()) return false;
        for (int i = row.size() - 1; i >= 0; i--) row.get(i).getRelative(dir).setBlockData(row.get(i).getBlockData());
        if (!row.isEmpty()) row.get(0).setType(Material.AIR);
        return true;
    }

    /** Fire burns the block away unless BlockBurnEvent is cancelled. */
    public static boolean burn(Block b) {
        if (fire(new BlockBurnEvent(b)).isCancelled()) return false;
        b.setType(Material.AIR);
        return true;
    }

    /** Leaves decay away unless LeavesDecayEvent is cancelled. */
    public static boolean decay(Block b) {
        if (fire(new LeavesDecayEvent(b)).isCancelled()) return false;
        b.setType(Material.AIR);
        return true;
    }

    /** A sapling grows into a small tree of its wood (5 logs, leaves on top) unless StructureGrowEvent is cancelled. */
    public static boolean grow(Block sapling) {
        Material type = sapling.getType();
        if (!Tag.SAPLINGS.isTagged(type)) return false;
        String wood = type == Material.MANGROVE_PROPAGULE ? "MANGROVE" : type.name().replace("_SAPLING", "");
        Material log = Material.valueOf(wood + "_LOG"), leaf = Material.valueOf(wood + "_LEAVES");
        List<BlockState> states = new ArrayList<>();
        for (int y = 0; y < 5; y++) states.add(new BlockState(sapling.getRelative(0, y, 0), log.createBlockData()));
        for (int y = 3; y <= 5; y++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (y < 5 ? dx != 0 || dz != 0 : dx == 0 && dz == 0)
                        states.add(new BlockState(sapling.getRelative(dx, y, dz), leaf.createBlockData()));
        if (fire(new StructureGrowEvent(sapling.getLocation())).isCancelled()) return false;
        for (BlockState s : states) s.update(true);
        return true;
    }
}
