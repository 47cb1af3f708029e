/*
 * Tests the magic tree life cycle end to end: the crystal item and its crafting recipe, planting
 * on a spruce sapling, feeding by items dropped nearby, growing by right-click, presents placed as
 * player heads, two-hit felling, and the season end and resume commands. Trees are stored in
 * trees.yml, which the tests read back, and several tests restart the server to check that state
 * survives. settings() writes christmas.yml and reloads it. Helpers place players at y 65, plant
 * with a fresh crystal, drop stacks and wait ticks for the tree to react, and scan a fixed box for
 * present heads.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fendetro.adventskalender.ServerTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.Actions;
import standin.StandinServer;

/** Magic trees: crystal, planting, feeding by drops, growing, presents, felling and the admin commands. */
class MagicTreeTest extends ServerTest {

    private Block block(int x, int y, int z) {
        return server.world().getBlockAt(x, y, z);
    }

    /**
     * Players are placed a few blocks from the trees at x 5 so that their drops land in reach of
     * the owner's tree.
     */
    private Player player(String name, boolean op, double x, double z) {
        Player p = join(name, op);
        p.teleport(new Location(server.world(), x, 65, z));
        return p;
    }

    /** Places a spruce sapling at (x, 65, z) and right-clicks it with a fresh crystal. */
    private Block plant(Player p, int x, int z) {
        // Every test tree stands at y 65. The block at y 64 below it is not a sapling, which
        // planting relies on.
        Block b = block(x, 65, z);
        b.setType(Material.SPRUCE_SAPLING);
        cmd(null, "/xmas give " + p.getName() + " crystal");
        // The given crystal may not land in the current slot, so its slot is selected before the
        // right-click.
        p.getInventory().setHeldItemSlot(firstCrystal(p));
        Actions.use(p, b);
        return b;
    }

    private static int firstCrystal(Player p) {
        // This checks the 36 storage slots in order and returns the first nether star. With no
        // crystal it returns 0.
        for (int i = 0; i < 36; i++) {
            ItemStack it = p.getInventory().getItem(i);
            if (it != null && it.getType() == Material.NETHER_STAR) return i;
        }
        return 0;
    }

    /** Drops a stack at the player's feet and waits until the tree had its chance to take it. */
    private Item drop(Player p, Material m, int n) {
        p.getInventory().setItemInMainHand(new ItemStack(m, n));
        Item item = Actions.drop(p);
        // 41 ticks is just over two seconds at 20 ticks per second.
        server.tick(41);
        return item;
    }

    /** Right-clicks the block with an empty hand (the last hotbar slot). */
    private void use(Player p, Block b) {
        p.getInventory().setHeldItemSlot(8);
        // Clearing slot 8 gives an empty hand, so the click counts as a plain use rather than
        // planting or feeding.
        p.getInventory().setItemInMainHand(null);
        Actions.use(p, b);
    }

    private List<Block> presents() {
        List<Block> out = new ArrayList<>();
        // The box spans x and z from -5 to 15 and y from 62 to 68. It covers trees planted at x 5
        // to 15, not those further east.
        for (int x = -5; x <= 15; x++)
            for (int z = -5; z <= 15; z++)
                for (int y = 62; y <= 68; y++)
                    if (block(x, y, z).getType() == Material.PLAYER_HEAD) out.add(block(x, y, z));
        return out;
    }

    private YamlConfiguration trees() {
        // The file is re-read from disk on every call, so it shows what the plugin last saved.
        return YamlConfiguration.loadConfiguration(new File(runDir, "plugins/Adventskalender/trees.yml"));
    }

    @Test
    void crystalPlantFeedGrowPresentAndFell() {
        Player alice = player("Alice", false, 5.5, 2.5), admin = join("Admin", true);
        cmd(null, "/xmas give Alice crystal");
        ItemStack crystal = alice.getInventory().getItemInMainHand();
        assertEquals(Material.NETHER_STAR, crystal.getType());
        assertEquals("§bWeihnachts-Kristall", crystal.getItemMeta().getDisplayName());
        // The recipe is found by its result matching the crystal. orElseThrow fails the test if
        // none is registered.
        ShapedRecipe recipe = (ShapedRecipe) server.recipes().values().stream()
                .filter(r -> r.getResult().isSimilar(crystal)).findFirst().orElseThrow();
        assertEquals(List.of(" D ", "DED", " D "), List.of(recipe.getShape()));
        assertEquals(Material.DIAMOND, recipe.getIngredientMap().get('D').getType());
        assertEquals(Material.EMERALD, recipe.getIngredientMap().get('E').getType());

        Block sapling = block(5, 65, 5);
        sapling.setType(Material.SPRUCE_SAPLING);
        // Alice still holds the crystal from the give. Planting consumes it and adds one entry
        // under "trees".
        Actions.use(alice, sapling);
        assertTrue(alice.inbox.contains("Dein Zauberbaum ist gepflanzt!"));
        assertEquals(0, count(alice, Material.NETHER_STAR));
        assertEquals(1, trees().getConfigurationSection("trees").getKeys(false).size());

        // An invalid item entity means the tree took all 16 bone meal. With default settings, this
        // and the 8 spruce logs below complete the sapling stage.
        assertFalse(drop(alice, Material.BONE_MEAL, 16).isValid());
        assertTrue(alice.inbox.contains("Dein Baum hat 16x BONE_MEAL aufgenommen."));
        drop(alice, Material.SPRUCE_LOG, 8);
        assertTrue(alice.inbox.contains("Dein Baum ist bereit zu wachsen"));
        // Growing to a small tree puts a log above the sapling, leaves two blocks east at y 67,
        // and glowstone on top at y 69.
        use(alice, sapling);
        assertEquals(Material.SPRUCE_LOG, block(5, 66, 5).getType());
        assertEquals(Material.SPRUCE_LEAVES, block(7, 67, 5).getType());
        assertEquals(Material.GLOWSTONE, block(5, 69, 5).getType());
        // A sneaking right-click on the trunk shows the owner and the stage instead of acting.
        alice.setSneaking(true);
        use(alice, block(5, 66, 5));
        assertTrue(alice.inbox.contains("Baum von Alice - Stufe SMALL_TREE"));
        alice.setSneaking(false);

        cmd(admin, "/xmas tree presents");
        assertTrue(admin.inbox.contains("Bei 1 Baeumen liegt jetzt ein Geschenk."));
        List<Block> presents = presents();
        assertEquals(1, presents.size());
        // Opening the present removes its head block and fills Alice's inventory.
        use(alice, presents.get(0));
        assertTrue(presents().isEmpty());
        assertTrue(alice.inbox.contains("Du hast ein Geschenk geoeffnet!"));
        assertFalse(alice.getInventory().isEmpty());

        // The base block is now a log. The first hit is cancelled with a prompt, and the second
        // removes every block of the tree and the whole "trees" section.
        assertFalse(Actions.breakBlock(alice, sapling));
        assertTrue(alice.inbox.contains("Noch einmal schlagen, um den Baum zu faellen!"));
        assertEquals(Material.SPRUCE_LOG, sapling.getType());
        Actions.breakBlock(alice, sapling);
        assertTrue(alice.inbox.contains("Baum entfernt."));
        assertTrue(block(5, 65, 5).getType().isAir() && block(5, 69, 5).getType().isAir()
                && block(7, 67, 5).getType().isAir());
        assertNull(trees().getConfigurationSection("trees"));
    }

    private void settings(Map<String, Object> values) {
        StandinServer.preset(runDir, "christmas.yml", values);
        cmd(null, "/xmas reload");
    }

    @Test
    void plantingNeedsASaplingRoomInTheLimitAndARunningSeason() {
        // A limit of two trees per player applies in this test.
        settings(Map.of("magic-tree.tree-limit", 2));
        Player alice = player("Alice", false, 5.5, 2.5), admin = player("Admin", true, 20.5, 2.5);
        cmd(null, "/xmas give Alice crystal");
        // A crystal used on a non-sapling block is cancelled and kept.
        assertTrue(Actions.use(alice, block(5, 64, 5)).isCancelled());
        assertEquals(1, count(alice, Material.NETHER_STAR));

        plant(alice, 5, 5);
        cmd(admin, "/xmas tree end");
        assertTrue(alice.inbox.contains("Die Zauberbaeume ruhen - die Feiertage sind vorbei."));
        // While the season is ended, planting fails without using the crystal. Alice holds 2: one
        // from the first give and one from this plant.
        plant(alice, 10, 5);
        assertTrue(alice.inbox.contains("Zauberbaeume sind gerade nicht verfuegbar."));
        assertEquals(2, count(alice, Material.NETHER_STAR));
        alice.inbox.clear();
        use(alice, block(5, 65, 5));
        assertTrue(alice.inbox.contains("nicht verfuegbar"));

        // After a restart the season is still ended. The Player objects must be fetched again by
        // rejoining.
        restart();
        alice = player("Alice", false, 5.5, 2.5);
        admin = player("Admin", true, 20.5, 2.5);
        plant(alice, 10, 5);
        assertTrue(alice.inbox.contains("nicht verfuegbar"));
        cmd(admin, "/xmas tree resume");
        assertTrue(admin.inbox.contains("Die Zauberbaeume wachsen wieder."));
        plant(alice, 10, 5);
        assertTrue(alice.inbox.contains("gepflanzt"));
        // Alice's third tree hits the limit and the block stays an ordinary sapling. The admin
        // then plants three, more than the limit of two, so the file holds 2 + 3 = 5.
        plant(alice, 15, 5);
        assertTrue(alice.inbox.contains("maximale Anzahl an Zauberbaeumen"));
        assertEquals(Material.SPRUCE_SAPLING, block(15, 65, 5).getType());
        for (int x = 20; x <= 30; x += 5) plant(admin, x, 5);
        assertEquals(5, trees().getConfigurationSection("trees").getKeys(false).size());

        // A holiday end date in the past makes trees unavailable, the same as /xmas tree end.
        settings(Map.of("magic-tree.holiday-ends.date", "01-01-2020 00-00-00"));
        plant(admin, 35, 5);
        assertTrue(admin.inbox.contains("nicht verfuegbar"));

        // The preset is written without a reload, so only the restart applies it, leaving no
        // recipe registered.
        StandinServer.preset(runDir, "christmas.yml", Map.of("magic-tree.crystal-recipe", false));
        restart();
        assertTrue(server.recipes().isEmpty());
    }

    @Test
    void feedingTakesOnlyWhatTheOwnersTreeNeedsAndGrowingNeedsRoom() {
        // Every stage is reduced to DIRT: 4 for the sapling, then 1 each for the small tree and
        // the tree stage.
        settings(Map.of("magic-tree.levels.sapling.lvlup", Map.of("DIRT", 4),
                "magic-tree.levels.small_tree.lvlup", Map.of("DIRT", 1),
                "magic-tree.levels.tree.lvlup", Map.of("DIRT", 1)));
        Player alice = player("Alice", false, 5.5, 2.5), bob = player("Bob", false, 4.5, 2.5);
        Block trunk = plant(alice, 5, 5);
        // Each drop stays on the ground for a different reason. Bob does not own the tree,
        // cobblestone is not needed, and the third drop is made from z 12.5, 7.5 blocks from the
        // trunk.
        assertTrue(drop(bob, Material.DIRT, 4).isValid());
        assertTrue(drop(alice, Material.COBBLESTONE, 4).isValid());
        alice.teleport(new Location(server.world(), 5.5, 65, 12.5));
        assertTrue(drop(alice, Material.DIRT, 4).isValid());
        alice.teleport(new Location(server.world(), 5.5, 65, 2.5));
        use(alice, trunk);
        assertTrue(alice.inbox.contains("Dein Baum braucht noch:"));
        assertTrue(alice.inbox.contains("4x DIRT"));

        // 3 of the 4 dirt are taken. A later drop of 5 takes only the 1 still missing and leaves 4
        // on the ground.
        assertFalse(drop(alice, Material.DIRT, 3).isValid());
        assertTrue(alice.inbox.contains("3x DIRT aufgenommen"));
        use(alice, trunk);
        assertTrue(alice.inbox.contains("1x DIRT"));
        Item rest = drop(alice, Material.DIRT, 5);
        assertEquals(4, rest.getItemStack().getAmount());
        assertTrue(alice.inbox.contains("bereit zu wachsen"));

        use(bob, trunk);
        assertTrue(bob.inbox.contains("Das ist nicht dein Baum."));
        // The stone sits where a small-tree leaf would go, so growth is refused and the sapling
        // remains.
        block(7, 67, 5).setType(Material.STONE);
        use(alice, trunk);
        assertTrue(alice.inbox.contains("Zum Wachsen fehlt Platz um den Baum."));
        assertEquals(Material.SPRUCE_SAPLING, trunk.getType());
        block(7, 67, 5).setType(Material.AIR);
        use(alice, trunk);
        assertEquals(Material.GLOWSTONE, block(5, 69, 5).getType());

        // Each single dirt unlocks the next stage. The top glowstone rises to 73 and then 75, and
        // the leaves reach further north to z 2 and then z 1.
        drop(alice, Material.DIRT, 1);
        use(alice, trunk);
        assertEquals(Material.GLOWSTONE, block(5, 73, 5).getType());
        assertEquals(Material.SPRUCE_LEAVES, block(5, 68, 2).getType());
        drop(alice, Material.DIRT, 1);
        use(alice, trunk);
        assertEquals(Material.GLOWSTONE, block(5, 75, 5).getType());
        assertEquals(Material.SPRUCE_LEAVES, block(5, 68, 1).getType());
        assertTrue(alice.inbox.contains("Dein Baum hat die hoechste Stufe erreicht."));
        alice.inbox.clear();
        // Using a tree at the last stage only repeats the highest-stage message.
        use(alice, trunk);
        assertTrue(alice.inbox.contains("hoechste Stufe"));
    }

    @Test
    void fellingNeedsTheOwnerAndTwoTrunkHitsAndRefundsAfterTheEnd() {
        settings(Map.of("magic-tree.levels.sapling.lvlup", Map.of("DIRT", 4)));
        Player alice = player("Alice", false, 5.5, 2.5), bob = player("Bob", false, 4.5, 2.5);
        Player admin = player("Admin", true, 20.5, 2.5);
        Block trunk = plant(alice, 5, 5);
        // The first hit on a sapling only asks for confirmation.
        Actions.breakBlock(alice, trunk);
        assertTrue(alice.inbox.contains("Noch einmal schlagen, um den Setzling zu entfernen."));
        Block other = plant(alice, 9, 5);
        // A pending confirmation belongs to one tree. Hitting another tree starts its own prompt
        // instead of felling it.
        Actions.breakBlock(alice, other);
        assertEquals(Material.SPRUCE_SAPLING, other.getType(), "another tree asks on its own");
        assertFalse(Actions.breakBlock(bob, trunk));
        assertTrue(bob.inbox.contains("Nur der Besitzer kann diesen Baum faellen."));
        drop(alice, Material.DIRT, 4);
        use(alice, trunk);
        // Hitting the owner's own leaf is cancelled with a hint to hit the trunk. A stranger
        // hitting it gets the protection message.
        assertFalse(Actions.breakBlock(alice, block(6, 67, 5)));
        assertTrue(alice.inbox.contains("Zum Entfernen schlage zweimal auf den Stamm."));
        assertFalse(Actions.breakBlock(bob, block(6, 67, 5)));
        assertTrue(bob.inbox.contains("Schutz des Weihnachtsmanns"));
        assertEquals(Material.SPRUCE_LEAVES, block(6, 67, 5).getType());

        cmd(admin, "/xmas tree end");
        // After the season end, two trunk hits fell the tree and refund the 4 dirt fed to it.
        Actions.breakBlock(alice, trunk);
        Actions.breakBlock(alice, trunk);
        assertTrue(alice.inbox.contains("du bekommst deine Items zurueck"));
        assertEquals(4, count(alice, Material.DIRT));
        assertTrue(block(5, 66, 5).getType().isAir());

        // With resource-back off, the admin can fell Alice's tree but gets no dirt back.
        settings(Map.of("magic-tree.holiday-ends.resource-back", false));
        cmd(admin, "/xmas tree resume");
        trunk = plant(alice, 5, 5);
        drop(alice, Material.DIRT, 4);
        cmd(admin, "/xmas tree end");
        Actions.breakBlock(admin, trunk);
        Actions.breakBlock(admin, trunk);
        assertTrue(admin.inbox.contains("Baum entfernt."));
        assertEquals(0, count(admin, Material.DIRT));
        assertTrue(trunk.getType().isAir());
    }

    @Test
    void aTreeLoadedAfterTheEndIsStillProtectedAndFellsWithARefund() {
        settings(Map.of("magic-tree.levels.sapling.lvlup", Map.of("DIRT", 4)));
        Player alice = player("Alice", false, 5.5, 2.5);
        Block trunk = plant(alice, 5, 5);
        drop(alice, Material.DIRT, 4);
        cmd(null, "/xmas tree end");
        restart();
        alice = player("Alice", false, 5.5, 2.5);
        // The hits come 101 ticks after the restart. The first is still cancelled, and the second
        // fells with a refund.
        server.tick(101);
        assertFalse(Actions.breakBlock(alice, trunk));
        Actions.breakBlock(alice, trunk);
        assertTrue(alice.inbox.contains("du bekommst deine Items zurueck"));
        assertEquals(4, count(alice, Material.DIRT));
    }

    @Test
    void presentsComeByTimerUpToTheCapHoldAdminGiftsAndSurviveARestart() {
        // Setup for this test: the small tree's gift cooldown is 1, there are at most 2 presents
        // per tree, and the gift list starts empty.
        settings(Map.of("magic-tree.levels.sapling.lvlup", Map.of("DIRT", 1),
                "magic-tree.levels.small_tree.gift-cooldown", 1, "magic-tree.max-presents-per-tree", 2,
                "magic-tree.gifts", List.of()));
        Player alice = player("Alice", false, 5.5, 2.5), admin = player("Admin", true, 20.5, 2.5);
        Block trunk = plant(alice, 5, 5);
        // No tree gets a present yet, while the tree is still a sapling and the gift list is
        // empty.
        cmd(admin, "/xmas tree presents");
        assertTrue(admin.inbox.contains("Bei 0 Baeumen"));
        cmd(admin, "/xmas tree addgift");
        assertTrue(admin.inbox.contains("Nimm das Geschenk in die Hand."));
        // The gift is a named stack of 2 golden apples. It is matched later by containsAtLeast, so
        // name and amount both count.
        ItemStack gift = new ItemStack(Material.GOLDEN_APPLE, 2);
        ItemMeta meta = gift.getItemMeta();
        meta.setDisplayName("Festschmaus");
        gift.setItemMeta(meta);
        admin.getInventory().setItemInMainHand(gift);
        cmd(admin, "/xmas tree addgift");
        assertTrue(admin.inbox.contains("moegliches Baumgeschenk"));

        drop(alice, Material.DIRT, 1);
        use(alice, trunk);
        // 200 ticks at a cooldown of 1 would allow more than two presents, so exactly 2 shows that
        // the cap holds.
        server.tick(200);
        assertEquals(2, presents().size());

        restart();
        alice = player("Alice", false, 5.5, 2.5);
        Block present = presents().get(0);
        // Breaking a present opens it instead: the break is cancelled, the gift is paid out and
        // the head is removed.
        assertFalse(Actions.breakBlock(alice, present));
        assertTrue(alice.inbox.contains("Du hast ein Geschenk geoeffnet!"));
        assertTrue(alice.getInventory().containsAtLeast(gift, 2));
        assertTrue(present.getType().isAir());

        // With luck enabled at chance 0, the present is empty and the apple count stays at 2.
        settings(Map.of("magic-tree.luck.enabled", true, "magic-tree.luck.chance", 0));
        use(alice, presents().get(0));
        assertTrue(alice.inbox.contains("Das Geschenk war leider leer..."));
        assertEquals(2, count(alice, Material.GOLDEN_APPLE));
    }
}
