/*
 * Tests that blocks placed by the plugin resist the world and non-admins. This covers wreath and
 * portal blocks, magic trees and their presents, and the present box from the stocking flight.
 * withstands() applies a piston push, fire and an explosion to one block and expects its type to
 * survive. Other checks cover leaf decay, sapling growth, breaking by non-admins, protection after
 * a restart, and the loss of protection once a present box is opened.
 */
package de.fendetro.adventskalender.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Actions;

/** Tree, present, wreath, portal and present-box blocks withstand the world and non-admins. */
class ProtectionTest extends XmasTest {

    @Override
    protected void configure() {
        // Zero requirements let an empty-hand right-click grow a sapling without feeding. The
        // flight window covers only today, so the stocking flight can start.
        christmas.put("magic-tree.levels.sapling.lvlup.BONE_MEAL", 0);
        christmas.put("magic-tree.levels.sapling.lvlup.SPRUCE_LOG", 0);
        christmas.put("stocking-flight.from", md(LocalDate.now()));
        christmas.put("stocking-flight.until", md(LocalDate.now()));
    }

    /** The block keeps its type against a piston pushing from the west, fire and an explosion on it. */
    private void withstands(Block b) {
        Material type = b.getType();
        // The piston sits one block west and pushes east into the block. The push must be refused.
        assertFalse(Actions.piston(b.getRelative(BlockFace.WEST), BlockFace.EAST), "piston " + b);
        assertFalse(Actions.burn(b), "fire " + b);
        Actions.explode(b.getLocation(), 1.5f);
        assertEquals(type, b.getType(), "explosion " + b);
    }

    @Test
    void wreathAndPortalWithstandPistonsExplosionsFireAndNonAdmins() {
        Player admin = join("Admin", true), bob = join("Bob", false);
        cmd(at(admin, 20.5, 0.5, 0, 90), "/xmas wreath create");
        assertTrue(admin.inbox.contains("Adventskranz aufgestellt."));
        // The wreath leaf at (19, 65, 0) has a red carpet directly east of it. The carpet must
        // also survive the explosion aimed at the leaf.
        Block leaf = server.world().getBlockAt(19, 65, 0), carpet = leaf.getRelative(1, 0, 0);
        assertEquals(Material.RED_CARPET, carpet.getType());
        withstands(leaf);
        assertEquals(Material.RED_CARPET, carpet.getType());
        // The air under the leaf shows the explosion really removed unprotected blocks.
        assertEquals(Material.AIR, leaf.getRelative(0, -1, 0).getType(), "the explosion did happen");
        assertFalse(Actions.decay(leaf));
        assertFalse(Actions.breakBlock(bob, leaf));
        assertEquals(Material.SPRUCE_LEAVES, leaf.getType());
        cmd(admin, "/xmas market setspawn");
        cmd(at(admin, -19.5, 0.5, 0, 90), "/xmas portal");
        Block wing = server.world().getBlockAt(-22, 65, 0);
        assertEquals(Material.SNOW_BLOCK, wing.getType());
        withstands(wing);
        assertFalse(Actions.breakBlock(bob, wing));
        // After a restart, the portal wing at x -22 and the wreath at x 21 still refuse Bob. The
        // admin may break the wreath block, and a block at x 23 outside them is not protected.
        restart();
        bob = join("Bob", false);
        admin = join("Admin", true);
        assertFalse(Actions.breakBlock(bob, server.world().getBlockAt(-22, 66, 0)), "still protected after a restart");
        assertFalse(Actions.breakBlock(bob, server.world().getBlockAt(21, 66, 0)));
        assertTrue(Actions.breakBlock(admin, server.world().getBlockAt(21, 66, 0)), "admins may break them");
        assertTrue(Actions.breakBlock(bob, server.world().getBlockAt(23, 66, 0)), "other blocks are not protected");
    }

    @Test
    void magicTreeAndItsPresentsWithstandTheWorld() {
        Player bob = at(join("Bob", false), 5.5, 2.5, 0, 0), admin = join("Admin", true);
        // Two trees are planted. The one at x 5 stays a sapling for the growth and world checks,
        // and the one at x -5 is grown into a small tree.
        Block sapling = server.world().getBlockAt(5, 65, 5), small = server.world().getBlockAt(-5, 65, 5);
        for (Block b : new Block[] {sapling, small}) {
            b.setType(Material.SPRUCE_SAPLING);
            cmd(null, "xmas give Bob crystal");
            Actions.use(bob, b);
        }
        assertEquals(2, lines(bob, "Dein Zauberbaum ist gepflanzt!"));
        // Vanilla growth of a magic sapling is refused and its type stays unchanged.
        assertFalse(Actions.grow(sapling), "no growth on a magic tree");
        assertEquals(Material.SPRUCE_SAPLING, sapling.getType());
        withstands(sapling);
        // The crystal was consumed by planting. An empty hand makes the click grow the tree, since
        // its requirements are zero.
        bob.getInventory().setItemInMainHand(null);
        Actions.use(bob, small);
        Block leaf = null;
        // The first leaf is searched for in a strip two blocks either side of the trunk, from y 65
        // up to 74.
        for (int y = 65; y < 75 && leaf == null; y++)
            for (int dx = -2; dx <= 2 && leaf == null; dx++)
                if (server.world().getBlockAt(-5 + dx, y, 5).getType() == Material.SPRUCE_LEAVES)
                    leaf = server.world().getBlockAt(-5 + dx, y, 5);
        assertTrue(leaf != null, "grown to a small tree");
        assertFalse(Actions.decay(leaf));
        assertFalse(Actions.burn(leaf));
        cmd(admin, "/xmas tree presents");
        assertTrue(admin.inbox.contains("Bei 1 Baeumen liegt jetzt ein Geschenk."));
        Block present = null;
        // The present is searched for at y 65 within four blocks of the small tree in both x and
        // z.
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++)
                if (server.world().getBlockAt(-5 + dx, 65, 5 + dz).getType() == Material.PLAYER_HEAD)
                    present = server.world().getBlockAt(-5 + dx, 65, 5 + dz);
        assertTrue(present != null);
        withstands(present);
    }

    @Test
    void stockingPresentBoxWithstandsTheWorld() {
        Player bob = at(join("Bob", false), 0.5, 0.5, 270, 0), admin = join("Admin", true);
        server.world().getBlockAt(2, 66, 0).setType(Material.STONE);
        cmd(bob, "/xmas stocking place");
        cmd(admin, "/xmas stocking flight");
        // 400 ticks let the flight deliver the box to (1, 65, 0).
        server.tick(400);
        Block box = server.world().getBlockAt(1, 65, 0);
        assertEquals(Material.PLAYER_HEAD, box.getType());
        withstands(box);
        bob.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        Actions.use(bob, box);
        assertEquals(Material.AIR, box.getType());
        // After the box is opened, a plank put in the same spot can burn, so the protection ended
        // with the box.
        box.setType(Material.OAK_PLANKS);
        assertTrue(Actions.burn(box), "an opened box is no longer protected");
    }
}
