/*
 * Keeps the players' magic trees in memory, writes them to trees.yml and keeps extra gift items in
 * gifts.yml. load() rebuilds all state from those files, registers the crystal recipe and starts
 * two repeating tasks: tick() for indexing, the end broadcast and present spawning, and fx() for
 * particles. Tree and present blocks are found through two maps keyed by "world;x;y;z" strings
 * from key(), which isProtected() and the lookup methods read. A tree starts as a sapling and
 * collects its level's required items when the owner drops them nearby (absorb). A click then
 * rebuilds it one level larger (click, canGrow, build).
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.RewardUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Verwaltet die Magie-Bäume.
 * Jeder Spieler darf bis zu <b>tree-limit</b> (Standard 3) eigene Magie-Bäume besitzen.
 *
 * <p>Ablauf: Fichten-Setzling legen → der Baum wird registriert. Mit Items, die der Besitzer
 * neben den Baum fallen lässt, werden die Anforderungen der Stufe erfüllt; ein Klick lässt ihn dann
 * stufenweise wachsen: Kleiner Baum → Baum → Magischer Baum. Um den Baum herum erscheinen
 * regelmäßig Geschenke, die beim Öffnen ein zufälliges Geschenk geben.
 * Baum- und Geschenk-Blöcke sind geschützt.</p>
 */
public final class MagicTreeManager {

    /** Wachstumsstufen eines Baums. */
    public enum Level {
        /**
         * radius sets how far absorb() accepts dropped items (radius + 3), how far out presents
         * spawn (radius + 1 or + 2) and how wide the particle spirals are; for the three grown
         * levels it also equals the widest crown ring that structure() builds.
         */
        SAPLING("sapling", 1),
        SMALL_TREE("small_tree", 2),
        TREE("tree", 3),
        MAGIC_TREE("magic_tree", 4);

        /**
         * key is the path segment under magic-tree.levels in the config, read by
         * loadRequirements() and cooldown().
         */
        final String key;
        final int radius;

        Level(String key, int radius) {
            this.key = key;
            this.radius = radius;
        }

        /**
         * Follows declaration order, so MAGIC_TREE returns null, and callers treat null as
         * "already at the highest level".
         */
        Level next() {
            return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
        }

        /**
         * Any failure falls back to SAPLING, including an unknown name and a null argument, whose
         * NullPointerException is also caught here.
         */
        static Level parse(String s) {
            try {
                return valueOf(s.toUpperCase());
            } catch (Exception e) {
                return SAPLING;
            }
        }
    }

    /**
     * Ein gepflanzter Magie-Baum (Baum-Instanz).
     */
    public static final class Tree {
        /** Interne Baum-ID (plugin-intern). */
        final UUID id = UUID.randomUUID();
        /**
         * The trunk base sits at x, y, z, which is the block where the sapling was placed; every
         * structure offset is added to these coordinates.
         */
        final UUID owner;
        String ownerName;
        final String world;
        final int x, y, z;
        Level level = Level.SAPLING;
        /** Noch fehlende Aufgewächs-Items. */
        final Map<Material, Integer> req = new EnumMap<>(Material.class);
        /** Bereits eingespeiste Items (für die Rückgabe beim Abbau nach Holiday-End). */
        final Map<Material, Integer> spent = new EnumMap<>(Material.class);
        /** Koordinaten-Keys der Baum-Blöcke im Besitz dieser Instanz. */
        final Set<String> blocks = new HashSet<>();
        /** Koordinaten-Keys der Geschenk-Blöcke. */
        final Set<String> presents = new HashSet<>();
        /**
         * load() leaves this false, so tick() calls index() every run until the base chunk is
         * loaded; build() and index() set it to true.
         */
        boolean indexed; // ob blocks bereits in der Weltsuche registriert wurden
        /**
         * Keeps absorb() from sending the "ready" message more than once per level;
         * loadRequirements() resets it.
         */
        boolean readyAnnounced;
        /**
         * tick() lowers the counter by one on each run in which the base chunk is loaded. It is
         * only lowered while the level's cooldown is positive.
         */
        long counter; // tick()-Durchläufe bis zum nächsten Geschenk (gift-cooldown; <=0 = aus)

        /**
         * Each new Tree draws a fresh random id, including trees rebuilt by load(), so the section
         * names in trees.yml change on every reload and save.
         */
        Tree(UUID owner, String ownerName, String world, int x, int y, int z) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public UUID owner() {
            return owner;
        }

        public String ownerName() {
            return ownerName;
        }

        public Level level() {
            return level;
        }

        /**
         * Returns null while the world is not loaded; every caller checks for null before using
         * the location.
         */
        Location loc() {
            World w = Bukkit.getWorld(world);
            return w == null ? null : new Location(w, x, y, z);
        }
    }

    private final ChristmasManager mgr;
    private final List<Tree> trees = new ArrayList<>();
    /**
     * Both maps use key() strings and are filled by build(), index() and spawnPresent(); load()
     * restores presentMap from the file but rebuilds blockMap lazily through index().
     */
    private final Map<String, Tree> blockMap = new HashMap<>(); // Baumblock → Baum
    private final Map<String, Tree> presentMap = new HashMap<>(); // Geschenkblock → Baum

    /**
     * Maps a player to the id of the tree they last hit at its trunk and the
     * System.currentTimeMillis() of that hit, for the two-hit confirmation in breakAttempt().
     */
    private final Map<UUID, Map.Entry<UUID, Long>> destroyers = new HashMap<>(); // Bestätigung zum Baum-Bruch
    private final File file;
    private final File giftFile;
    private final NamespacedKey crystalKey;
    private final List<ItemStack> customGifts = new ArrayList<>(); // custom-gifts (gifts.yml)
    private boolean endedFlag;
    /**
     * Held only in memory, so it starts false after each restart.
     */
    private boolean endAnnounced;
    private BukkitTask task;
    private BukkitTask fxTask;
    /**
     * fxTick counts fx() runs that got past the config checks; the spiral phases, colour changes
     * and the every-Nth-run effects are all derived from it.
     */
    private int fxTick;

    MagicTreeManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "trees.yml");
        this.giftFile = new File(mgr.plugin().getDataFolder(), "gifts.yml");
        this.crystalKey = new NamespacedKey(mgr.plugin(), "xmas_crystal");
    }

    // --- Zustand ------------------------------------------------------------

    public boolean enabled() {
        // The config is read on every call, so a changed config value applies from the next call
        // on.
        return mgr.cfg().getBoolean("magic-tree.enable", true);
    }

    public int treeCount() {
        return trees.size();
    }

    /** Anzahl der Bäume eines Spielers. */
    public long countOf(UUID owner) {
        return trees.stream().filter(t -> t.owner.equals(owner)).count();
    }

    /** Ist der Weihnachtsspaß vorbei (manuell setzbar oder holiday-ends)? */
    public boolean isEnded() {
        // The manual flag wins over the date. The date must match the pattern day-month-year
        // hour-minute-second with dashes as separators; a missing or unparsable date counts as not
        // ended.
        if (endedFlag)
            return true;
        if (!mgr.cfg().getBoolean("magic-tree.holiday-ends.enabled", true))
            return false;
        try {
            LocalDateTime end = LocalDateTime.parse(
                    mgr.cfg().getString("magic-tree.holiday-ends.date", ""),
                    DateTimeFormatter.ofPattern("dd-MM-yyyy HH-mm-ss"));
            return LocalDateTime.now().isAfter(end);
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** Setzt den Spaß-Zustand manuell (verändert dauerhaft). */
    public void setEnded(boolean ended) {
        // Saved first so the flag survives a restart. Clearing the flag does not reset
        // endAnnounced, so a second end in the same run is not broadcast again.
        this.endedFlag = ended;
        save();
        if (ended)
            announceEnd();
    }

    private void announceEnd() {
        if (endAnnounced)
            return;
        endAnnounced = true;
        // endAnnounced is set before the broadcast, so the message goes out at most once per
        // process.
        Bukkit.broadcastMessage(mgr.prefixed(mgr.raw("timeout")));
    }

    private static String key(Block b) {
        // The key has four ';'-separated parts; clearBlocks(), removeTree() and fx() split it and
        // read parts 1 to 3 as x, y and z.
        return b.getWorld().getName() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
    }

    /** Steht auf diesem Block ein Baum (Stamm/Blätter) oder ein Geschenk? → geschützt. */
    public boolean isProtected(Block b) {
        String k = key(b);
        return blockMap.containsKey(k) || presentMap.containsKey(k);
    }

    public boolean isTreeBlock(Block b) {
        return blockMap.containsKey(key(b));
    }

    public boolean isPresentBlock(Block b) {
        return presentMap.containsKey(key(b));
    }

    public Tree treeOf(Block b) {
        return blockMap.get(key(b));
    }

    public Tree treeOfPresent(Block b) {
        return presentMap.get(key(b));
    }

    // --- Kristall -----------------------------------------------------------

    /** Erzeugt {@code amount} Weihnachts-Kristalle mit Konfig-Aussehen. */
    public ItemStack crystal(int amount) {
        // Falls back to NETHER_STAR when the section is missing, the name matches no material or
        // the material cannot be an item. An amount of zero or less still yields one item.
        ConfigurationSection s = mgr.cfg().getConfigurationSection("crystal");
        Material m = Material.matchMaterial(s == null ? "NETHER_STAR" : s.getString("material", "NETHER_STAR"));
        if (m == null || !m.isItem())
            m = Material.NETHER_STAR;
        ItemStack it = new ItemStack(m, Math.max(1, amount));
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChristmasManager.color(
                    s == null ? "&bWeihnachts-Kristall" : s.getString("name", "&bWeihnachts-Kristall")));
            List<String> lore = new ArrayList<>();
            if (s != null)
                for (String l : s.getStringList("lore"))
                    lore.add(ChristmasManager.color(l));
            meta.setLore(lore);
            // isCrystal() checks only for this marker, so changing the name, lore or material in
            // the config does not stop older crystals from being recognised.
            meta.getPersistentDataContainer().set(crystalKey, PersistentDataType.BYTE, (byte) 1);
            it.setItemMeta(meta);
        }
        return it;
    }

    /** Ist dies ein Weihnachts-Kristall? */
    public boolean isCrystal(ItemStack it) {
        return it != null && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(crystalKey, PersistentDataType.BYTE);
    }

    // --- Persistenz ---------------------------------------------------------

    void load() {
        // Everything is cleared first, so calling load() again on a reload does not duplicate
        // trees, presents or gifts.
        trees.clear();
        blockMap.clear();
        presentMap.clear();
        customGifts.clear();
        if (giftFile.exists()) {
            YamlConfiguration g = YamlConfiguration.loadConfiguration(giftFile);
            // Entries in the list that are not ItemStacks are skipped without notice.
            for (Object o : g.getList("items", new ArrayList<>()))
                if (o instanceof ItemStack i)
                    customGifts.add(i);
        }
        if (file.exists()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            endedFlag = y.getBoolean("ended", false);
            ConfigurationSection s = y.getConfigurationSection("trees");
            if (s != null)
                for (String k : s.getKeys(false)) {
                    ConfigurationSection t = s.getConfigurationSection(k);
                    if (t == null || !t.isString("level"))
                        continue;
                    try {
                        // A missing or malformed owner UUID makes UUID.fromString throw
                        // IllegalArgumentException, and the catch below then skips just that tree.
                        Tree tr = new Tree(UUID.fromString(t.getString("owner", "")), t.getString("owner-name", "?"),
                                t.getString("world", "world"), t.getInt("x"), t.getInt("y"), t.getInt("z"));
                        tr.level = Level.parse(t.getString("level", "SAPLING"));
                        readMap(t.getConfigurationSection("req"), tr.req);
                        readMap(t.getConfigurationSection("spent"), tr.spent);
                        tr.counter = t.getLong("counter", 0);
                        // Saved present keys go straight into presentMap without checking the
                        // world, so a present block stays protected by its coordinates even if the
                        // head itself is gone.
                        for (String p : t.getStringList("presents")) {
                            tr.presents.add(p);
                            presentMap.put(p, tr);
                        }
                        trees.add(tr);
                    } catch (IllegalArgumentException ignored) {}
                }
        }
        // Cancelling the old tasks first keeps a reload from running tick() or fx() twice. tick()
        // starts after 100 server ticks and repeats every 20; fx() starts after 60 and repeats
        // every 3.
        if (task != null)
            task.cancel();
        task = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::tick, 100L, 20L);
        registerRecipe();
        if (fxTask != null)
            fxTask.cancel();
        fxTask = Bukkit.getScheduler().runTaskTimer(mgr.plugin(), this::fx, 60L, 3L);
    }

    /**
     * Builds an equal key on every call, so the removeRecipe() in unregisterRecipe() finds the
     * recipe that registerRecipe() added.
     */
    private NamespacedKey recipeKey() {
        return new NamespacedKey(mgr.plugin(), "xmas_crystal");
    }

    /** Registriert/entfernt das Weihnachts-Kristall-Rezept anhand der Konfig. */
    void registerRecipe() {
        // The old recipe is removed first so the add below does not meet one already registered
        // under the same key, and so turning the option off also takes the recipe away.
        unregisterRecipe();
        if (!mgr.cfg().getBoolean("magic-tree.crystal-recipe", true))
            return;
        ShapedRecipe r = new ShapedRecipe(recipeKey(), crystal(1));
        // A plus of four diamonds around one emerald with empty corners gives one crystal, built
        // by crystal(1) with the current config look.
        r.shape(" D ", "DED", " D ");
        r.setIngredient('D', Material.DIAMOND);
        r.setIngredient('E', Material.EMERALD);
        Bukkit.addRecipe(r);
    }

    void unregisterRecipe() {
        Bukkit.removeRecipe(recipeKey());
    }

    /**
     * Unknown material names and amounts of zero or less are dropped, so they never enter req or
     * spent.
     */
    private static void readMap(ConfigurationSection s, Map<Material, Integer> out) {
        if (s == null)
            return;
        for (String k : s.getKeys(false)) {
            Material m = Material.matchMaterial(k);
            if (m != null && s.getInt(k) > 0)
                out.put(m, s.getInt(k));
        }
    }

    void save() {
        // The whole file is rebuilt from memory on each save. Empty req or spent maps write no
        // section, and readMap() then receives null and adds nothing.
        YamlConfiguration y = new YamlConfiguration();
        y.set("ended", endedFlag);
        for (Tree t : trees) {
            String p = "trees." + t.id;
            y.set(p + ".owner", t.owner.toString());
            y.set(p + ".owner-name", t.ownerName);
            y.set(p + ".world", t.world);
            y.set(p + ".x", t.x);
            y.set(p + ".y", t.y);
            y.set(p + ".z", t.z);
            y.set(p + ".level", t.level.name());
            y.set(p + ".counter", t.counter);
            for (Map.Entry<Material, Integer> e : t.req.entrySet())
                y.set(p + ".req." + e.getKey().name(), e.getValue());
            for (Map.Entry<Material, Integer> e : t.spent.entrySet())
                y.set(p + ".spent." + e.getKey().name(), e.getValue());
            y.set(p + ".presents", new ArrayList<>(t.presents));
        }
        try {
            y.save(file);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("trees.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    private void saveGifts() {
        YamlConfiguration g = new YamlConfiguration();
        // The ItemStacks are written through Bukkit's configuration serialization, which load()
        // reads back as ItemStack objects.
        g.set("items", customGifts);
        try {
            g.save(giftFile);
        } catch (IOException e) {
            mgr.plugin().getLogger().warning("gifts.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    /**
     * Cancels both tasks and removes the recipe; nothing is written here, since every state change
     * already calls save().
     */
    void shutdown() {
        if (task != null)
            task.cancel();
        task = null;
        if (fxTask != null)
            fxTask.cancel();
        fxTask = null;
        unregisterRecipe();
    }

    /** Fügt das Item in der Hand der Geschenke-Liste (gifts.yml) hinzu. */
    public boolean addGift(ItemStack hand) {
        if (hand == null || hand.getType().isAir())
            return false;
        // Stores a copy, so later changes to the item in the hand do not change the saved gift.
        customGifts.add(hand.clone());
        saveGifts();
        return true;
    }

    // --- Struktur -----------------------------------------------------------

    /** Baum-Struktur relativ zum Stamm-Fuß (0, 0, 0). */
    Map<Vector, BlockData> structure(Level lv) {
        // Insertion order is trunk first, then crown layers from the bottom up; a later put at the
        // same offset replaces the earlier block. SMALL_TREE has logs at y 0 and 1, layers at y 2
        // to 4 and glowstone at y 4. TREE has logs at y 0 to 2 and layers at y 3 to 8. MAGIC_TREE
        // has logs at y 0 to 2 and layers at y 3 to 10.
        Map<Vector, BlockData> m = new LinkedHashMap<>();
        if (lv == Level.SAPLING) {
            m.put(new Vector(0, 0, 0), Material.SPRUCE_SAPLING.createBlockData());
            return m;
        }
        int trunk;
        int[] radii;
        switch (lv) {
            case SMALL_TREE -> {
                trunk = 2;
                radii = new int[] {2, 1, 0}; // schmaler Kegel zur Spitze
            }
            case TREE -> {
                trunk = 3;
                radii = new int[] {3, 2, 2, 1, 1, 0};
            }
            default -> { // MAGIC_TREE: größte Krone (Radius 4 am Fuß)
                trunk = 3;
                radii = new int[] {4, 3, 3, 2, 2, 1, 1, 0};
            }
        }
        Leaves leaves = (Leaves) Material.SPRUCE_LEAVES.createBlockData();
        // The one Leaves object is used for every leaf position; being persistent, the leaves do
        // not decay.
        leaves.setPersistent(true); // niemals verwesen
        Material[] swag = {Material.RED_CONCRETE, Material.GOLD_BLOCK, Material.SEA_LANTERN, Material.BLUE_CONCRETE};
        for (int y = 0; y < trunk; y++)
            m.put(new Vector(0, y, 0), Material.SPRUCE_LOG.createBlockData());
        for (int i = 0; i < radii.length; i++) {
            int r = radii[i];
            int y = trunk + i;
            if (r == 0) {
                m.put(new Vector(0, y, 0), Material.GLOWSTONE.createBlockData());
                continue;
            }
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    int d2 = dx * dx + dz * dz;
                    // Keeps cells with dx²+dz² ≤ r²+1. For r = 2 the limit is 5, so (2,1) stays
                    // and (2,2) at 8 drops; for r = 1 the limit is 2, so the whole 3×3 square
                    // stays.
                    if (d2 > r * r + 1)
                        continue;
                    if (dx == 0 && dz == 0) {
                        m.put(new Vector(0, y, 0), Material.SPRUCE_LOG.createBlockData()); // Stamm durch die Blätter
                        continue;
                    }
                    boolean edge = d2 >= r * r;
                    // The cell must be on the ring edge (d2 ≥ r²). Because 7 ≡ 2, 13 ≡ 3 and 5y ≡
                    // 0 mod 5, only 2dx+3dz decides the pattern. For TREE, (1,1) passes, and the
                    // colour index (2+y) mod 4 gives RED_CONCRETE at y 6 and GOLD_BLOCK at y 7.
                    if (lv != Level.SMALL_TREE && edge && Math.floorMod(dx * 7 + dz * 13 + y * 5, 5) == 0)
                        m.put(new Vector(dx, y, dz), swag[Math.floorMod(dx + dz + y, swag.length)].createBlockData());
                    else
                        m.put(new Vector(dx, y, dz), leaves);
                }
        }
        return m;
    }

    /** Freier Platz fuer {@code lv} (keine fremden festen Bloecke)? */
    private boolean canGrow(Tree t, Level lv) {
        // An unloaded world counts as no room; click() depends on this, since it uses t.loc()
        // afterwards without a null check.
        Location base = t.loc();
        if (base == null)
            return false;
        for (Vector v : structure(lv).keySet()) {
            Block b = base.getWorld().getBlockAt(t.x + v.getBlockX(), t.y + v.getBlockY(), t.z + v.getBlockZ());
            if (b.getType().isAir() || t.blocks.contains(key(b)))
                continue; // frei oder eigener alter Block
            // Passable non-liquid blocks such as grass may stand where the tree will go and are
            // overwritten by build(). Leaves of another tree are not passable, so two crowns
            // cannot grow into each other.
            if (!b.isPassable() || b.isLiquid())
                return false; // fremder fester Block im Weg
        }
        return true;
    }

    private void clearBlocks(Tree t) {
        World w = Bukkit.getWorld(t.world);
        // The map entries are removed even when the world is not loaded; the blocks themselves are
        // then left standing.
        for (String k : t.blocks) {
            blockMap.remove(k);
            if (w == null)
                continue;
            String[] p = k.split(";");
            w.getBlockAt(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]))
                    .setType(Material.AIR, false);
        }
        t.blocks.clear();
    }

    /** Baut die Struktur der aktuellen Stufe (vorher den alten Baum entfernen). */
    private void build(Tree t) {
        World w = Bukkit.getWorld(t.world);
        if (w == null)
            return;
        // The old structure is cleared first, so positions that the new level no longer uses
        // (none, with the current shapes) would not be left behind. Blocks are set without physics
        // updates.
        clearBlocks(t);
        for (Map.Entry<Vector, BlockData> e : structure(t.level).entrySet()) {
            Vector v = e.getKey();
            Block b = w.getBlockAt(t.x + v.getBlockX(), t.y + v.getBlockY(), t.z + v.getBlockZ());
            b.setBlockData(e.getValue(), false);
            t.blocks.add(key(b));
            blockMap.put(key(b), t);
        }
        t.indexed = true;
    }

    /** Re-indiziert die existierenden Baum-Blöcke nach einem Neustart/Reload. */
    private void index(Tree t) {
        World w = Bukkit.getWorld(t.world);
        // t.x >> 4 is the chunk coordinate, e.g. x = 37 gives 2 and x = -1 gives -1. Only the base
        // chunk is checked, even though the crown reaches up to 4 blocks out.
        if (w == null || !w.isChunkLoaded(t.x >> 4, t.z >> 4))
            return; // Chunk noch nicht geladen
        t.blocks.clear();
        for (Map.Entry<Vector, BlockData> e : structure(t.level).entrySet()) {
            Vector v = e.getKey();
            Block b = w.getBlockAt(t.x + v.getBlockX(), t.y + v.getBlockY(), t.z + v.getBlockZ());
            // Only positions whose current material matches the planned one are registered, so
            // blocks that were changed in the world lose their protection after a reload.
            if (b.getType() == e.getValue().getMaterial()) {
                t.blocks.add(key(b));
                blockMap.put(key(b), t);
            }
        }
        t.indexed = true;
    }

    /**
     * Returns the top offset of the structure: 0 for SAPLING, 4 for SMALL_TREE, 8 for TREE and 10
     * for MAGIC_TREE.
     */
    private int height(Level lv) {
        int max = 0;
        for (Vector v : structure(lv).keySet())
            max = Math.max(max, v.getBlockY());
        return max;
    }

    /** Setzt die Aufgewächs-Items der aktuellen Stufe aus der Konfig. */
    private void loadRequirements(Tree t) {
        // Reads the lvlup section of the current level, i.e. what is needed to leave it. A missing
        // section leaves req empty, so the tree can grow at once if there is room.
        t.req.clear();
        ConfigurationSection s = mgr.cfg()
                .getConfigurationSection("magic-tree.levels." + t.level.key + ".lvlup");
        if (s == null)
            return;
        for (String k : s.getKeys(false)) {
            Material m = Material.matchMaterial(k);
            if (m != null && s.getInt(k) > 0)
                t.req.put(m, s.getInt(k));
        }
        t.readyAnnounced = false;
    }

    // --- Pflanzen / Klick / Wachstum / Abbau ---------------------------------

    /** Fichten-Setzling wurde gesetzt → Baum registrieren (oder Limit-Meldung). */
    public void plant(Player p, Block sapling) {
        if (!enabled() || isEnded()) {
            p.sendMessage(mgr.msg("tree.tree-disabled"));
            return;
        }
        // Players with xmas.admin are not counted against the limit. With the default 3, an owner
        // who already has 3 trees is refused.
        int limit = mgr.cfg().getInt("magic-tree.tree-limit", 3);
        if (!p.hasPermission("xmas.admin") && trees.stream().filter(t -> t.owner.equals(p.getUniqueId())).count() >= limit) {
            p.sendMessage(mgr.msg("tree.tree-limit"));
            return;
        }
        Tree t = new Tree(p.getUniqueId(), p.getName(), sapling.getWorld().getName(), sapling.getX(),
                sapling.getY(), sapling.getZ());
        loadRequirements(t);
        // The counter starts at the current level's cooldown, so the first present comes one full
        // cooldown after planting.
        t.counter = cooldown(t.level);
        trees.add(t);
        build(t);
        save();
        p.getWorld().spawnParticle(Particle.END_ROD, sapling.getLocation().add(0.5, 0.5, 0.5), 30, 0.4, 0.4, 0.4, 0.05);
        p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
        p.sendMessage(mgr.msg("tree.tree-planted"));
    }

    private String reqText(Tree t) {
        List<String> parts = new ArrayList<>();
        // Entries come in EnumMap order, i.e. the declaration order of Material, not the order in
        // the config.
        for (Map.Entry<Material, Integer> e : t.req.entrySet())
            parts.add(e.getValue() + "x " + e.getKey().name());
        return String.join(", ", parts);
    }

    /** Klick auf den Baum: zeigt fehlende Items oder lässt ihn eine Stufe wachsen. */
    public void click(Player p, Tree t) {
        // The checks run in this order: ownership, end of the season, highest level, missing
        // items, room. Only when all of them pass does the tree change.
        if (!t.owner.equals(p.getUniqueId()) && !p.hasPermission("xmas.admin")) {
            p.sendMessage(mgr.msg("tree.not-owner"));
            return;
        }
        if (isEnded()) {
            p.sendMessage(mgr.msg("tree.tree-disabled"));
            return;
        }
        Level next = t.level.next();
        if (next == null) {
            p.sendMessage(mgr.msg("tree.grow-lvl-max"));
            return;
        }
        if (!t.req.isEmpty()) {
            p.sendMessage(mgr.raw("tree.grow-req-list-title"));
            p.sendMessage("§f" + reqText(t));
            return;
        }
        if (!canGrow(t, next)) {
            p.sendMessage(mgr.msg("tree.grow-not-enough-place"));
            return;
        }
        // The level is raised before build() and loadRequirements(), because both read t.level;
        // the counter restarts with the new level's cooldown.
        t.level = next;
        build(t);
        loadRequirements(t);
        t.counter = cooldown(t.level);
        save();
        Location top = t.loc().add(0.5, height(t.level) + 1, 0.5);
        t.loc().getWorld().spawnParticle(Particle.END_ROD, top, 60, 1, 1, 1, 0.1);
        t.loc().getWorld().playSound(top, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
        if (t.level.next() == null)
            p.sendMessage(mgr.msg("tree.grow-lvl-max"));
    }

    /** Absorbiert Items, die der Besitzer neben dem eigenen Baum fallen ließ. */
    public void absorb(Player p, Item item) {
        ItemStack stack = item.getItemStack();
        // Only the owner's trees are tried, in list order, and the method returns after the first
        // tree that took something. An item type one tree does not need can still feed a later
        // tree in range.
        for (Tree t : trees) {
            if (!t.owner.equals(p.getUniqueId()))
                continue;
            Location base = t.loc();
            if (base == null || !base.getWorld().equals(item.getWorld()))
                continue;
            Location il = item.getLocation();
            double dx = il.getX() - (t.x + 0.5), dz = il.getZ() - (t.z + 0.5), dy = il.getY() - t.y;
            // The item must lie within radius + 3 of the trunk centre horizontally and from 2
            // below the base to 4 above the top. For TREE (radius 3, height 8) that is 6 blocks
            // out and up to 12 above the base.
            if (dx * dx + dz * dz > Math.pow(t.level.radius + 3, 2) || dy < -2 || dy > height(t.level) + 4)
                continue;
            Integer need = t.req.get(stack.getType());
            if (need == null || need <= 0)
                continue;
            // need 10 with a stack of 64 takes 10, removes the requirement and leaves 54 on the
            // ground; need 10 with a stack of 4 takes 4 and lowers the requirement to 6.
            int take = Math.min(need, stack.getAmount());
            if (take >= need)
                t.req.remove(stack.getType());
            else
                t.req.put(stack.getType(), need - take);
            // spent keeps a running total for each material, which destroy() pays back when the
            // refund applies.
            t.spent.merge(stack.getType(), take, Integer::sum);
            if (stack.getAmount() - take <= 0)
                item.remove();
            else {
                stack.setAmount(stack.getAmount() - take);
                item.setItemStack(stack);
            }
            il.getWorld().spawnParticle(Particle.END_ROD, il, 12, 0.2, 0.2, 0.2, 0.05);
            p.sendMessage(mgr.msg("tree.grow-fed", "%amount%", String.valueOf(take), "%item%", stack.getType().name()));
            if (t.req.isEmpty() && t.level.next() != null && !t.readyAnnounced) {
                t.readyAnnounced = true;
                p.sendMessage(mgr.msg("tree.grow-lvl-ready"));
            }
            save();
            return;
        }
    }

    public void breakAttempt(Player p, Tree t, Block b) {
        // Only the log or a sapling starts felling. Leaves, decorations and glowstone just answer
        // with a message that differs for the owner and for others.
        boolean trunkLike = (b.getType() == Material.SPRUCE_LOG || isSapling(b.getType()));
        if (!trunkLike) {
            p.sendMessage(mgr.msg(t.owner.equals(p.getUniqueId()) ? "tree.destroy-leaves-tut" : "tree.destroy-leaves-santa"));
            return;
        }
        if (!t.owner.equals(p.getUniqueId()) && !p.hasPermission("xmas.admin")) {
            p.sendMessage(mgr.msg("tree.destroy-fail-owner"));
            return;
        }
        long now = System.currentTimeMillis();
        Map.Entry<UUID, Long> last = destroyers.get(p.getUniqueId());
        // Breaking trunk or sapling needs two hits by the same player on the same tree within
        // 10 000 ms. The first hit only arms the confirmation, and the second hit consumes it.
        if (last != null && last.getKey().equals(t.id) && now - last.getValue() <= 10_000) {
            destroyers.remove(p.getUniqueId());
            destroy(p, t);
        } else {
            // Any other state, such as a different tree or a first hit older than 10 000 ms,
            // replaces the entry and restarts the confirmation.
            destroyers.put(p.getUniqueId(), Map.entry(t.id, now));
            p.sendMessage(mgr.msg(t.level == Level.SAPLING ? "tree.destroy-sapling" : "tree.destroy-warning"));
        }
    }

    private static boolean isSapling(Material m) {
        return Tag.SAPLINGS.isTagged(m);
    }

    private void destroy(Player p, Tree t) {
        // The refund decision is made before removeTree(), and each spent material is paid back as
        // one ItemStack with the full total.
        boolean refund = isEnded() && mgr.cfg().getBoolean("magic-tree.holiday-ends.resource-back", true);
        removeTree(t);
        if (refund) {
            for (Map.Entry<Material, Integer> e : t.spent.entrySet())
                RewardUtil.give(p, new ItemStack(e.getKey(), e.getValue()));
            p.sendMessage(mgr.msg("tree.destroy-refund"));
        } else
            p.sendMessage(mgr.msg("tree.destroy-complete"));
    }

    private void removeTree(Tree t) {
        World w = Bukkit.getWorld(t.world);
        // Presents are removed along with the tree, both from the world and from presentMap,
        // before the tree blocks are cleared and the tree is dropped and saved.
        for (String k : t.presents) {
            presentMap.remove(k);
            if (w == null)
                continue;
            String[] pp = k.split(";");
            w.getBlockAt(Integer.parseInt(pp[1]), Integer.parseInt(pp[2]), Integer.parseInt(pp[3])).setType(Material.AIR, false);
        }
        t.presents.clear();
        clearBlocks(t);
        trees.remove(t);
        save();
    }

    /** Zeigt Besitzer und Stufe des Baums. */
    public void info(Player p, Tree t) {
        p.sendMessage(mgr.msg("tree.info", "%owner%", t.ownerName, "%level%", t.level.name()));
    }

    // --- Geschenke ----------------------------------------------------------

    private long cooldown(Level lv) {
        // The value counts tick() runs. The default of -1, like any value of 0 or less, turns
        // presents off for that level.
        return mgr.cfg().getLong("magic-tree.levels." + lv.key + ".gift-cooldown", -1L);
    }

    /** Lässt für alle Bäume sofort ein Geschenk erscheinen. */
    public int spawnPresentsEverywhere() {
        int n = 0;
        // Works on a copy of the list, skips saplings and ignores the per-tree cap; the count
        // returned is the number of presents actually placed.
        for (Tree t : new ArrayList<>(trees))
            if (t.level != Level.SAPLING && spawnPresent(t, true))
                n++;
        return n;
    }

    /** Lässt für einen Baum ein Geschenk auf dem Boden rund um den Baum erscheinen. */
    private boolean spawnPresent(Tree t, boolean ignoreCap) {
        Location base = t.loc();
        if (base == null || !base.getWorld().isChunkLoaded(t.x >> 4, t.z >> 4))
            return false;
        // Unless ignoreCap is set, a tree that already has max-presents-per-tree presents (default
        // 5) gets no more.
        int cap = mgr.cfg().getInt("magic-tree.max-presents-per-tree", 5);
        if (!ignoreCap && t.presents.size() >= cap)
            return false;
        List<String> skins = mgr.cfg().getStringList("magic-tree.presents");
        if (skins.isEmpty())
            return false;
        World w = base.getWorld();
        // Up to 12 random angles are tried, at a distance of radius + 1 or radius + 2. For TREE,
        // angle 0 and distance 4 gives bx = x + 4, bz = z; each try then scans from 2 above the
        // base down to 3 below.
        for (int attempt = 0; attempt < 12; attempt++) {
            double ang = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2;
            double dist = t.level.radius + 1 + ChristmasManager.RANDOM.nextInt(2);
            int bx = t.x + (int) Math.round(Math.cos(ang) * dist);
            int bz = t.z + (int) Math.round(Math.sin(ang) * dist);
            for (int by = t.y + 2; by >= t.y - 3; by--) {
                Block b = w.getBlockAt(bx, by, bz);
                // The spot must be air with a solid block below it and must not already be a tree
                // or present block.
                if (b.getType().isAir() && w.getBlockAt(bx, by - 1, bz).getType().isSolid() && !isProtected(b)) {
                    setSkin(b, skins.get(ChristmasManager.RANDOM.nextInt(skins.size())));
                    t.presents.add(key(b));
                    presentMap.put(key(b), t);
                    w.spawnParticle(Particle.SNOWFLAKE, b.getLocation().add(0.5, 0.8, 0.5), 15, 0.3, 0.3, 0.3, 0.02);
                    return true;
                }
            }
        }
        return false;
    }

    void setSkin(Block b, String url) {
        b.setType(Material.PLAYER_HEAD, false);
        if (!(b.getState() instanceof Skull sk))
            return;
        try {
            // The profile UUID is derived from the URL bytes with UUID.nameUUIDFromBytes, so the
            // same URL always gives the same profile. A malformed URL leaves a plain player head.
            PlayerProfile prof = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(url.getBytes())
                    , "present");
            PlayerTextures tex = prof.getTextures();
            tex.setSkin(new URL(url));
            prof.setTextures(tex);
            sk.setOwnerProfile(prof);
            sk.update(false, false);
        } catch (MalformedURLException ignored) {}
    }

    /** Rechtsklick auf einen Geschenk-Block. */
    public void openPresent(Player p, Tree t, Block b) {
        String k = key(b);
        // The present is removed and saved before any reward, so a failed luck roll still uses it
        // up.
        presentMap.remove(k);
        t.presents.remove(k);
        b.setType(Material.AIR, false);
        b.getWorld().spawnParticle(Particle.END_ROD, b.getLocation().add(0.5, 0.5, 0.5), 20, 0.3, 0.3, 0.3, 0.05);
        b.getWorld().playSound(b.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.4f);
        save();
        // With luck enabled, a roll from 0 to 99 at or above the chance fails: chance 75 makes
        // rolls 75 to 99 fail, i.e. 25 %.
        if (mgr.cfg().getBoolean("magic-tree.luck.enabled", false)
                && ChristmasManager.RANDOM.nextInt(100) >= mgr.cfg().getInt("magic-tree.luck.chance", 75)) {
            p.sendMessage(mgr.msg("gift.unluck-message"));
            return;
        }
        ItemStack gift = randomGift();
        if (gift != null) {
            RewardUtil.give(p, gift);
            p.sendMessage(mgr.msg("gift.opened"));
        }
    }

    private ItemStack randomGift() {
        List<String> mats = mgr.cfg().getStringList("magic-tree.gifts");
        int total = mats.size() + customGifts.size();
        if (total == 0)
            return null;
        // One uniform index covers both lists, config strings first. With 3 config entries and 2
        // custom gifts, total is 5 and i = 4 picks customGifts[1].
        int i = ChristmasManager.RANDOM.nextInt(total);
        if (i < mats.size())
            return ChristmasManager.parseItem(mats.get(i));
        return customGifts.get(i - mats.size()).clone();
    }

    // --- Effekte ------------------------------------------------------------

    // Partikel-Namenswechsel über API hinweg abzufangen (DUST hieß früher REDSTONE).
    private static final Particle DUST = lookup("DUST", "REDSTONE");

    /** Schlägt einen Partikel nach Namen nach, null wenn er (in dieser Version) fehlt. */
    private static Particle lookup(String... names) {
        // The names are tried in order and the first constant this Particle enum has is returned.
        for (String n : names) {
            try {
                return Particle.valueOf(n);
            } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /** Farbiger Staub – fehlender Partikel fällt still aus statt zu crashen. */
    private void dust(World w, double x, double y, double z, Color c, float size) {
        if (DUST == null)
            return;
        // Count 1 with zero offsets and zero extra places one dust particle exactly at the point,
        // with the given colour and size.
        w.spawnParticle(DUST, x, y, z, 1, 0, 0, 0, 0,
                new Particle.DustOptions(c, size));
    }

    /** Lohnt Effekte rund um den Baum (niemand in der Nähe = kein Verbrauch)? */
    private boolean playerNear(Location l, double dist) {
        // Compares squared distances to avoid a square root; dist 40 means 1600.
        for (Player p : l.getWorld().getPlayers())
            if (p.getLocation().distanceSquared(l) <= dist * dist)
                return true;
        return false;
    }

    /** Farben der Spiralen und Lichterringe. */
    private static final Color[] SPIRAL = {Color.RED, Color.fromRGB(255, 200, 50),
            Color.LIME};

    /**
     * Baum-Effekt: farbige Spiralen und Lichterringe steigen um die Krone auf, dazwischen
     * funkeln zufällige Punkte und Schneeflocken, am Gipfel leuchtet eine helle Spitze.
     * {@code particles.intensity} regelt alles mit einem Regler.
     */
    private void fx() {
        // Runs every 3 server ticks. fxTick only counts runs that pass these checks, so every "%
        // N" below means every N-th such run.
        if (!enabled() || isEnded())
            return;
        if (!mgr.cfg().getBoolean("magic-tree.particles.enable", true))
            return;
        fxTick++;
        // Intensität auf den Bereich 0.2 bis 5.0 begrenzen.
        double intensity = Math.max(0.2, Math.min(5.0,
                mgr.cfg().getDouble("magic-tree.particles.intensity", 2.0)));
        for (Tree t : trees) {
            Location base = t.loc();
            if (base == null || !base.getWorld().isChunkLoaded(t.x >> 4, t.z >> 4)
                    || !playerNear(base, 40))
                continue;
            World w = base.getWorld();
            double cx = t.x + 0.5, cz = t.z + 0.5;
            int h = height(t.level);
            // A sapling only gets one END_ROD particle on every fourth run, at a random angle 0.6
            // out from its centre.
            if (t.level == Level.SAPLING) {
                if (fxTick % 4 == 0) {
                    double a = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2;
                    w.spawnParticle(Particle.END_ROD, cx + Math.cos(a) * 0.6,
                            t.y + 0.3 + ChristmasManager.RANDOM.nextDouble() * 0.6, cz + Math.sin(a) * 0.6, 1,
                            0, 0, 0, 0.002);
                }
                continue;
            }
            double yStart = t.y + 2.2, yEnd = t.y + h + 0.5;
            // Gives 2 strands for SMALL_TREE, 3 for TREE and 4 for MAGIC_TREE; the SAPLING case
            // has already continued above.
            int strands = t.level.ordinal() + 1; // wird mit der Baumstufe prachtvoller
            // je höher die Intensität, desto länger der Schweif
            int trail = Math.max(3, (int) Math.round(5 * intensity));
            for (int sIdx = 0; sIdx < strands; sIdx++) {
                // f0 rises by 0.012 per run and wraps at 1.0, so one climb from crown base to top
                // takes about 84 runs; strands are offset by an equal share of that cycle and of
                // the circle.
                double f0 = (fxTick * 0.012 + sIdx / (double) strands) % 1.0;
                double phase0 = fxTick * 0.30 + sIdx * (Math.PI * 2 / strands);
                Color c = SPIRAL[(sIdx + fxTick / 8) % SPIRAL.length];
                // farbiger Schweif: größerer Kopf, kleinere Punkte dahinter
                for (int k = 0; k < trail; k++) {
                    // Each trail point lags 0.012 in height and 0.22 rad in angle; clamping f at 0
                    // piles the tail at the bottom right after a wrap.
                    double f = Math.max(0, f0 - k * 0.012);
                    double phase = phase0 - k * 0.22;
                    // The radius narrows from radius + 0.35 at the bottom to 0.35 at the top,
                    // giving a cone that follows the crown.
                    double rad = Math.max(0.3, t.level.radius * (1.0 - f) + 0.35);
                    dust(w, cx + Math.cos(phase) * rad, yStart + f * (yEnd - yStart),
                            cz + Math.sin(phase) * rad, c, k == 0 ? 1.5f : 1.1f);
                }
            }
            // farbige Lichterringe, die langsam nach oben gleiten
            if (fxTick % 6 == 0) {
                int rings = 3;
                // With intensity 2.0 each ring has 20 points; the minimum is 8.
                int pointsPerRing = Math.max(8, (int) Math.round(10 * intensity));
                for (int r = 0; r < rings; r++) {
                    double f = (fxTick * 0.01 + r / (double) rings) % 1.0;
                    double rad = Math.max(0.3, t.level.radius * (1.0 - f) + 0.45);
                    double y = yStart + f * (yEnd - yStart);
                    Color c = SPIRAL[(r + fxTick / 12) % SPIRAL.length];
                    for (int i = 0; i < pointsPerRing; i++) {
                        double a = i * Math.PI * 2 / pointsPerRing;
                        dust(w, cx + Math.cos(a) * rad, y, cz + Math.sin(a) * rad, c, 0.9f);
                    }
                }
            }
            // zufälliges Funkeln entlang der Krone
            int twinkles = Math.max(1, (int) Math.round(3 * intensity));
            for (int i = 0; i < twinkles; i++) {
                double f = ChristmasManager.RANDOM.nextDouble(); // relative Höhe
                double a = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2;
                double rad = Math.max(0.3, t.level.radius * (1.0 - f) + 0.2);
                double x = cx + Math.cos(a) * rad, y = yStart + f * (yEnd - yStart), z = cz + Math.sin(a)
                        * rad;
                // 1 Wurf in 3 gibt einem Glitzer Farbe, die anderen bleiben reines Licht
                if (ChristmasManager.RANDOM.nextInt(3) == 0) {
                    dust(w, x, y, z, Color.fromRGB(255, 240, 170), 1.3f);
                } else {
                    w.spawnParticle(Particle.END_ROD, x, y, z, 1, 0, 0, 0, 0.001);
                }
            }
            int flakes = Math.max(1, (int) Math.round(2 * intensity));
            for (int i = 0; i < flakes; i++) {
                double f = ChristmasManager.RANDOM.nextDouble() * 0.8;
                double a = ChristmasManager.RANDOM.nextDouble() * Math.PI * 2;
                double rad = Math.max(0.3, t.level.radius * (1.0 - f) + 0.3);
                // With count 0 the offsets act as a direction, so each snowflake moves down (0,
                // -1, 0) at speed 0.12.
                w.spawnParticle(Particle.SNOWFLAKE, cx + Math.cos(a) * rad, yStart + f * (yEnd - yStart),
                        cz + Math.sin(a) * rad, 0, 0, -1, 0, 0.12);
            }
            // helle Spitze am Gipfel
            w.spawnParticle(Particle.END_ROD, cx, t.y + h + 1.3, cz, Math.max(2, (int) Math.round(3 * intensity)),
                    0.2, 0.2, 0.2, 0.004);
            if (fxTick % 12 == 0) {
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + fxTick * 0.05;
                    w.spawnParticle(Particle.END_ROD, cx + Math.cos(a) * 0.5, t.y + h + 1.3, cz + Math.sin(a) * 0.5,
                            1, 0, 0, 0, 0.01);
                }
            }
            if (t.level == Level.MAGIC_TREE && fxTick % 20 == 0) {
                // The (int) casts truncate, so intensity 2.0 gives 48 END_ROD and 40 SNOWFLAKE
                // particles every 20th run for a magic tree.
                w.spawnParticle(Particle.END_ROD, cx, t.y + h + 1.3, cz, (int) (24 * intensity), 0.1, 0.1, 0.1, 0.15);
                w.spawnParticle(Particle.SNOWFLAKE, cx, t.y + h + 0.5, cz, (int) (20 * intensity), 1.6, 0.8, 1.6, 0.02);
            }
            // Bereit zum Wachsen → ein Lichterring am Boden
            if (t.req.isEmpty() && t.level.next() != null && fxTick % 10 == 0) {
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI * 2 / 16;
                    w.spawnParticle(Particle.END_ROD, cx + Math.cos(a) * (t.level.radius + 0.8), t.y + 0.2,
                            cz + Math.sin(a) * (t.level.radius + 0.8), 1, 0, 0, 0, 0.004);
                }
            }
            // Geschenke leuchten leicht
            if (fxTick % 8 == 0) {
                // Keys with fewer than four parts or parts that are not numbers are skipped
                // instead of stopping the effect loop.
                for (String key : t.presents) {
                    String[] pp = key.split(";");
                    if (pp.length < 4)
                        continue;
                    try {
                        dust(w, Integer.parseInt(pp[1]) + 0.5, Integer.parseInt(pp[2]) + 1.0, Integer.parseInt(pp[3]) + 0.5,
                                Color.fromRGB(255, 215, 0), 0.9f);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
    }

    private void tick() {
        if (!enabled())
            return;
        // After the end, presents stop and the end is broadcast once, and only if any tree exists.
        // endAnnounced is not persisted, so a restart can broadcast it again.
        // Indexing runs before that check (index() waits until the base chunk is loaded), so a
        // tree loaded after the end stays protected and can still be felled with its refund.
        for (Tree t : trees)
            if (!t.indexed)
                index(t);
        if (isEnded()) {
            if (!endAnnounced && !trees.isEmpty())
                announceEnd();
            return;
        }
        // Trees whose base chunk is not loaded are skipped entirely, so their counter does not run
        // down either.
        for (Tree t : trees) {
            Location base = t.loc();
            if (base == null || !base.getWorld().isChunkLoaded(t.x >> 4, t.z >> 4))
                continue;
            Location top = base.clone().add(0.5, height(t.level) + 0.5, 0.5);
            int r = t.level.radius;
            base.getWorld().spawnParticle(Particle.SNOWFLAKE, top, 6, r, 1, r, 0.01);
            if (t.req.isEmpty() && t.level.next() != null)
                base.getWorld().spawnParticle(Particle.END_ROD, top, 3, 0.3, 0.3, 0.3, 0.02);
            long cd = cooldown(t.level);
            // Thanks to the short-circuit, the counter only drops while the cooldown is positive.
            // It is reset to the cooldown even when spawnPresent() places nothing (cap reached, no
            // room, no skins), so the next try waits a full cooldown. Unlike
            // spawnPresentsEverywhere(), saplings are not excluded here.
            if (cd > 0 && --t.counter <= 0) {
                spawnPresent(t, false);
                t.counter = cd;
            }
        }
    }
}
