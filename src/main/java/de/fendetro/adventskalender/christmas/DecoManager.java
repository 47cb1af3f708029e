/*
 * Places small Christmas builds at the block a player looks at, from a 27-slot menu or directly
 * through place, and can take them back. Each build runs inside a Session that saves a block's
 * prior state before every change and remembers any spawned entity. After the build, a restore
 * action is pushed onto that player's undo stack. undoLast pops the newest action and runs it,
 * which rewrites the saved states in reverse and removes the entities.
 */
package de.fendetro.adventskalender.christmas;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Candle;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Snow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.util.Vector;

/**
 * Deko-Baukasten: setzt kleine Konstruktionen (Geschenk, Zuckerstange,
 * Laternenpfosten, Baum, Kranz, Schneemann, Lichterkette, Schneehaufen)
 * und erlaubt, sie rückgängig zu machen.
 */
public final class DecoManager {

    private final ChristmasManager mgr;

    /** Eigener InventoryHolder für das Baukasten-Menü. */
    public static final class Menu implements InventoryHolder {
        /**
         * Filled by open right after construction, because the inventory needs this holder when it
         * is created.
         */
        private Inventory inv;
        @Override public Inventory getInventory() { return inv; }
    }

    /** Alles, was der Baukasten bauen kann. */
    public enum Type {
        /**
         * The second value is the menu slot: 10–16 fill the middle row of the 3×9 inventory, and
         * 21 sits in the bottom row.
         */
        PRESENT(Material.CHEST, 10),
        CANDY_CANE(Material.RED_CONCRETE, 11),
        LANTERN_POST(Material.LANTERN, 12),
        TREE(Material.SPRUCE_SAPLING, 13),
        WREATH(Material.RED_CANDLE, 14),
        SNOWMAN(Material.CARVED_PUMPKIN, 15),
        LIGHTS(Material.SEA_LANTERN, 16),
        SNOW_PILE(Material.SNOW_BLOCK, 21);

        final Material icon;
        final int slot;
        Type(Material icon, int slot) { this.icon = icon; this.slot = slot; }
    }

    /** Rückgängig-Stapel je Spieler: jedes Element stellt eine Konstruktion wieder her. */
    private final Map<UUID, Deque<Runnable>> undo = new HashMap<>();

    DecoManager(ChristmasManager mgr) { this.mgr = mgr; }

    /** Öffnet das Menü des Baukastens. */
    public void open(Player p) {
        Menu holder = new Menu();
        // The title is taken raw from the messages, so the menu is identified by its Menu holder
        // rather than by its title.
        holder.inv = Bukkit.createInventory(holder, 27, mgr.raw("deco-menu-title"));
        for (Type t : Type.values()) {
            ItemStack it = new ItemStack(t.icon);
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(mgr.raw("deco-" + t.name().toLowerCase()));
                meta.setLore(List.of(mgr.raw("deco-click-hint")));
                it.setItemMeta(meta);
            }
            holder.inv.setItem(t.slot, it);
        }
        p.openInventory(holder.inv);
    }

    /** Klick im Menü: schließt es und baut das Gewählte an der Blickposition. */
    public void click(Player p, int slot) {
        // A slot that matches no Type, such as an empty slot, leaves the menu open and builds
        // nothing.
        for (Type t : Type.values()) {
            if (t.slot == slot) {
                p.closeInventory();
                place(p, t);
                return;
            }
        }
    }

    /** Eine Konstruktion: merkt sich alle veränderten Blöcke zum Rückgängig machen. */
    private final class Session {
        final List<BlockState> before = new ArrayList<>();
        final List<Entity> entities = new ArrayList<>();
        void set(Block b, BlockData data) {
            // The state is saved before every write, even when the same block is written twice, so
            // reverse-order restoring ends on the very first state.
            before.add(b.getState());
            // Passing false skips physics updates, so blocks like sand or candles do not react to
            // their neighbours while the build is being placed.
            b.setBlockData(data, false);
        }
        void set(Block b, Material m) { set(b, m.createBlockData()); }
        /** Darf die Konstruktion diesen Block überbauen? (Luft bzw. passierbar und keine Flüssigkeit). */
        boolean free(Block b) {
            // Plants, short snow and other passable blocks may be replaced, but water and lava
            // never are.
            return b.getType().isAir() || (b.isPassable() && !b.isLiquid());
        }
    }

    /** Baut {@code type} an der Position, die der Spieler ansieht. */
    public void place(Player p, Type type) {
        // Only blocks within 8 blocks count as a target; the build starts one block above the
        // block hit.
        Block target = p.getTargetBlockExact(8);
        if (target == null) {
            p.sendMessage(mgr.msg("deco-look"));
            return;
        }
        Block base = target.getRelative(BlockFace.UP);
        Session s = new Session();
        BlockFace facing = p.getFacing();
        switch (type) {
            case PRESENT -> present(s, base);
            case CANDY_CANE -> candyCane(s, base, facing);
            case LANTERN_POST -> {
                // Fence posts go at heights 0–2 and the lantern at height 3; any occupied spot is
                // skipped, not the whole post.
                for (int i = 0; i < 3; i++)
                    if (s.free(base.getRelative(0, i, 0))) s.set(base.getRelative(0, i, 0), Material.OAK_FENCE);
                Block top = base.getRelative(0, 3, 0);
                if (s.free(top)) s.set(top, Material.LANTERN);
            }
            case TREE -> {
                Map<Vector, BlockData> structure =
                        mgr.trees().structure(MagicTreeManager.Level.TREE);
                for (Map.Entry<Vector, BlockData> e : structure.entrySet()) {
                    Vector v = e.getKey();
                    // The structure's vectors are offsets from base, so the tree grows upward from
                    // the block above the target.
                    Block b = base.getRelative(v.getBlockX(), v.getBlockY(), v.getBlockZ());
                    if (s.free(b)) s.set(b, e.getValue());
                }
            }
            case WREATH -> wreath(s, base);
            case SNOWMAN -> {
                // Den gespawnten Deko-Schneemann fürs Rückgängig machen merken.
                s.entities.add(mgr.snowmen().spawnDeco(base.getLocation().add(.5, 0, .5), ""));
            }
            case LIGHTS -> {
                // Kette entlang der Blickrichtung, Leuchtsteine im Wechsel.
                Material[] mats = {Material.SEA_LANTERN, Material.SHROOMLIGHT,
                        Material.GLOWSTONE, Material.SHROOMLIGHT};
                // Vertical facing falls back to north so the chain always runs horizontally.
                BlockFace f = (facing == BlockFace.UP || facing == BlockFace.DOWN)
                        ? BlockFace.NORTH : facing;
                for (int i = 0; i < 7; i++) {
                    Block b = base.getRelative(f, i);
                    // The 4-entry pattern repeats over 7 blocks: sea lantern, shroomlight,
                    // glowstone, shroomlight, sea lantern, shroomlight, glowstone.
                    if (s.free(b)) s.set(b, mats[i % mats.length]);
                }
            }
            case SNOW_PILE -> {
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        Block b = base.getRelative(dx, 0, dz);
                        if (s.free(b)) {
                            Snow data = (Snow) Material.SNOW.createBlockData();
                            // Mitte höher, Ränder niedriger – wie ein echter Haufen.
                            data.setLayers(dx == 0 && dz == 0 ? 3
                                    : Math.abs(dx) + Math.abs(dz) == 1 ? 2 : 1);
                            s.set(b, data);
                        }
                    }
            }
        }
        // Auf den Rückgängig-Stapel legen; begrenzt auf 30 Einträge.
        undo.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>()).push(() -> {
            // update(true, false) forces the old block type back without physics, and walking
            // backwards ensures a block written twice ends at its original state.
            for (int i = s.before.size() - 1; i >= 0; i--) s.before.get(i).update(true, false);
            // Entities that were already killed or removed are skipped.
            for (Entity e : s.entities) if (e.isValid()) e.remove();
        });
        Deque<Runnable> stack = undo.get(p.getUniqueId());
        while (stack.size() > 30) stack.removeLast();
        p.sendMessage(mgr.msg("deco-placed"));
    }

    /** Macht die zuletzt getätigte Konstruktion rückgängig. */
    public void undoLast(Player p) {
        Deque<Runnable> stack = undo.get(p.getUniqueId());
        if (stack == null || stack.isEmpty()) {
            p.sendMessage(mgr.msg("deco-nothing-undo"));
            return;
        }
        stack.pop().run();
        p.sendMessage(mgr.msg("deco-undone"));
    }

    // ------ Bauvorschriften ------

    /** Geschenk: Spielerkopf mit einem der hinterlegten Skins. */
    private void present(Session s, Block base) {
        List<String> skins = mgr.cfg().getStringList("magic-tree.presents");
        // Nothing is placed when the base is occupied or no skins are configured, and the session
        // stays empty.
        if (!s.free(base) || skins.isEmpty()) return;
        s.set(base, Material.PLAYER_HEAD);
        // The head is already placed and recorded at this point, so a state that is not a Skull
        // leaves a plain head that undo can still remove.
        if (!(base.getState() instanceof Skull sk)) return;
        String url = skins.get(ChristmasManager.RANDOM.nextInt(skins.size()));
        try {
            PlayerProfile prof = Bukkit.createPlayerProfile(
                    UUID.nameUUIDFromBytes(url.getBytes()), "present");
            PlayerTextures tex = prof.getTextures();
            tex.setSkin(new URL(url));
            prof.setTextures(tex);
            sk.setOwnerProfile(prof);
            // Without this update the profile set on the state snapshot would never reach the
            // placed block.
            sk.update(false, false);
        } catch (MalformedURLException ignore) { }
    }

    /** Zuckerstange: abwechselnde rot-weiße Betonblöcke mit kleinem Hakenende. */
    private void candyCane(Session s, Block base, BlockFace facing) {
        BlockFace f = (facing == BlockFace.UP || facing == BlockFace.DOWN)
                ? BlockFace.NORTH : facing;
        // Heights 0 and 2 are red and heights 1 and 3 are white, so the top of the stem is white.
        for (int i = 0; i < 4; i++) {
            Block b = base.getRelative(0, i, 0);
            if (s.free(b)) s.set(b, i % 2 == 0 ? Material.RED_CONCRETE : Material.WHITE_CONCRETE);
        }
        // The hook bends one block toward the player's facing at the top height, with a white
        // block under it.
        Block hook = base.getRelative(0, 3, 0).getRelative(f);
        if (s.free(hook)) s.set(hook, Material.RED_CONCRETE);
        Block hookBelow = hook.getRelative(BlockFace.DOWN);
        if (s.free(hookBelow)) s.set(hookBelow, Material.WHITE_CONCRETE);
    }

    /** Kranz: Blattring mit roten Kerzen obendrauf. */
    private void wreath(Session s, Block base) {
        Leaves leaves = (Leaves) Material.SPRUCE_LEAVES.createBlockData();
        leaves.setPersistent(true); // verhindert, dass die Blätter verrotten
        // These are the eight neighbours around base; the centre itself stays empty.
        int[][] ring = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
        for (int[] r : ring) {
            Block b = base.getRelative(r[0], 0, r[1]);
            if (s.free(b)) s.set(b, leaves);
        }
        // Candles stand one block higher on the four edge neighbours of the ring, not on the
        // corners.
        int[][] candles = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int[] c : candles) {
            Block b = base.getRelative(c[0], 1, c[1]);
            if (s.free(b)) {
                Candle data = (Candle) Material.RED_CANDLE.createBlockData();
                data.setLit(true);
                s.set(b, data);
            }
        }
    }
}
