/*
 * Routes Bukkit events to the sub-managers of one shared ChristmasManager. Clicks and block breaks
 * open crackers and presents or plant and use magic trees. Piston, explosion, fire, decay and
 * growth events guard decoration through mgr.isProtected. Joins reach four handlers at once and
 * deliveries after a delay. Two inventory menus are locked against item moves, and clicks reach
 * their handlers only for admins. Delayed tasks recheck that the player or entity still exists
 * before acting.
 */
package de.fendetro.adventskalender.christmas;

import org.bukkit.Bukkit;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Snowman;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Alle Weihnachts-Events an einer Stelle, weitergereicht an die zuständigen Manager. */
public final class ChristmasListener implements Listener {

    /**
     * The manager is the single source of every sub-manager, the plugin for scheduling and the
     * messages.
     */
    private final ChristmasManager mgr;

    ChristmasListener(ChristmasManager mgr) {
        this.mgr = mgr;
    }

    // ════════════ Klicks: Crystal-Plazieren, Ernte, Geschenke ════════════

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        // Offhand-Doppelfeuer ignorieren
        if (e.getHand() != EquipmentSlot.HAND) {
            // Bukkit fires the interact event once per hand; only the main-hand call continues, so
            // a click is not handled twice.
            return;
        }
        Action a = e.getAction();
        Player p = e.getPlayer();
        MagicTreeManager trees = mgr.trees();

        if (a == Action.RIGHT_CLICK_AIR || a == Action.RIGHT_CLICK_BLOCK) {
            ItemStack inHand = e.getItem();
            // A cracker opens on any right click, in the air or on a block, before any block
            // logic. One item is taken from the held stack first, then the cracker with that id is
            // opened.
            String id = mgr.crackers().idOf(inHand);
            if (id != null) {
                e.setCancelled(true);
                inHand.setAmount(inHand.getAmount() - 1);
                mgr.crackers().open(p, id);
                return;
            }
        }

        // Checks run in a fixed order, and each match cancels the event and stops: stocking
        // present, tree present, crystal in hand, tree block. A present therefore opens even when
        // the player holds a crystal.
        if (a == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null) {
            Block b = e.getClickedBlock();

            // Socken-Geschenk
            if (mgr.stockings().isPresentBlock(b)) {
                e.setCancelled(true);
                mgr.stockings().openPresent(p, b);
                return;
            }

            // Magischer Baum
            if (trees.isPresentBlock(b)) {
                e.setCancelled(true);
                trees.openPresent(p, trees.treeOfPresent(b), b);
                return;
            }
            if (trees.isCrystal(e.getItem())) {
                // A click with a crystal is cancelled on every block. Planting happens only on a
                // sapling that is not already part of a tree.
                e.setCancelled(true);
                if (Tag.SAPLINGS.isTagged(b.getType()) && !trees.isTreeBlock(b)) {
                    ItemStack inHand = e.getItem();
                    if (!p.hasPermission("xmas.use")) {
                        p.sendMessage(mgr.msg("no-permission"));
                        return;
                    }
                    // Comparing the tree count before and after plant shows whether planting
                    // succeeded. Only then is one crystal consumed, so a refused plant keeps the
                    // item.
                    int before = trees.treeCount();
                    trees.plant(p, b);
                    if (trees.treeCount() > before) {
                        inHand.setAmount(inHand.getAmount() - 1);
                    }
                }
                return;
            }
            if (trees.isTreeBlock(b)) {
                e.setCancelled(true);
                MagicTreeManager.Tree t = trees.treeOf(b);
                // Sneaking shows tree info; a normal click goes to the tree's click handling.
                if (p.isSneaking()) {
                    trees.info(p, t);
                } else {
                    trees.click(p, t);
                }
            }
        }
    }

    // ════════════ Abbau & Ernte ════════════

    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent e) {
        MagicTreeManager trees = mgr.trees();
        Block b = e.getBlock();
        // As on click, stocking and tree presents are checked before tree blocks. All three cancel
        // the break, so none of these blocks is destroyed.
        if (mgr.stockings().isPresentBlock(b)) {
            // Geschenke werden beim Abbauen geöffnet statt zerstört
            e.setCancelled(true);
            mgr.stockings().openPresent(e.getPlayer(), b);
            return;
        }

        if (trees.isPresentBlock(b)) {
            e.setCancelled(true);
            trees.openPresent(e.getPlayer(), trees.treeOfPresent(b), b);
            return;
        }
        if (trees.isTreeBlock(b)) {
            e.setCancelled(true);
            trees.breakAttempt(e.getPlayer(), trees.treeOf(b), b);
            return;
        }
        // Kränze und Portale dürfen nur Admins abbauen
        if ((mgr.wreaths().isProtected(b) || mgr.portals().isProtected(b)) && !e.getPlayer().hasPermission("xmas.admin")) {
            // Holders of xmas.admin are let through and break the block normally.
            e.setCancelled(true);
        }
    }

    // ════════════ Gedroppte Items vom Baum aufnehmen ════════════

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        Item item = e.getItemDrop();
        Player p = e.getPlayer();
        // nach 40 Ticks prüfen, ob das Item noch liegt
        Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            // The drop is checked 40 ticks later, two seconds at the normal 20 ticks per second.
            // An item picked up or removed by then is no longer valid, and the player must still
            // be online for absorb.
            if (item.isValid() && p.isOnline()) {
                mgr.trees().absorb(p, item);
            }
        }, 40L);
    }

    // ════════════ Schutz der Deko ════════════

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent e) {
        // One protected block anywhere in the moved set cancels the whole piston movement.
        for (Block b : e.getBlocks()) {
            if (mgr.isProtected(b)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent e) {
        // Retraction is blocked the same way as extension.
        for (Block b : e.getBlocks()) {
            if (mgr.isProtected(b)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        // The explosion still happens; only protected blocks are removed from the list of blocks
        // it destroys.
        e.blockList().removeIf(b -> mgr.isProtected(b));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        e.blockList().removeIf(b -> mgr.isProtected(b));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (mgr.isProtected(e.getBlock())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDecay(LeavesDecayEvent e) {
        if (mgr.isProtected(e.getBlock())) {
            e.setCancelled(true);
        }
    }

    // Kein Wachstum an geschützten Blöcken
    @EventHandler(ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent e) {
        // Only the block at the growth origin is checked, not the blocks the new structure would
        // place.
        if (mgr.isProtected(e.getLocation().getBlock())) {
            e.setCancelled(true);
        }
    }

    // Gebaute Schneemänner einen Tick später an den Schneemann-Manager geben
    @EventHandler(ignoreCancelled = true)
    public void onSnowmanBuilt(CreatureSpawnEvent e) {
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.BUILD_SNOWMAN) {
            return;
        }
        if (e.getEntity() instanceof Snowman s) {
            // The handoff runs on the next tick, after the spawn event completes; isValid skips a
            // snowman that no longer exists by then.
            Bukkit.getScheduler().runTask(mgr.plugin(), () -> {
                if (s.isValid()) {
                    mgr.snowmen().onBuilt(s);
                }
            });
        }
    }

    // Deko-Schneemänner lassen sich nicht scheren
    @EventHandler(ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent e) {
        if (mgr.snowmen().isDeco(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    // ════════════ Join ════════════

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // These four join handlers run at once, in this order.
        mgr.countdown().onJoin(p);
        mgr.streaks().onJoin(p);
        mgr.greetings().onJoin(p);
        mgr.hats().onJoin(p);
        // Socken und Wünsche verzögert zustellen
        Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            // Stockings and wishes come 140 ticks after joining, and wichteln comes earlier at 100
            // ticks. Each task first checks that the player is still online.
            if (p.isOnline()) {
                mgr.stockings().tryDeliver(p, false);
                mgr.wishes().deliver(p);
            }
        }, 140L);
        // Wichteln verzögert melden
        Bukkit.getScheduler().runTaskLater(mgr.plugin(), () -> {
            if (p.isOnline()) {
                mgr.wichteln().onJoin(p);
            }
        }, 100L);
    }

    // ════════════ Kekse essen ════════════

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        // Only items recognised as cookies, with a non-null id, trigger eat; other food is left
        // alone.
        String id = mgr.cookies().idOf(e.getItem());
        if (id != null) {
            mgr.cookies().eat(e.getPlayer(), id);
        }
    }

    // ════════════ Schneeballtreffer ════════════

    @EventHandler
    public void onSnowballHit(ProjectileHitEvent e) {
        // Only a snowball thrown by a player that hits another player counts.
        if (e.getEntity() instanceof Snowball sb
                && sb.getShooter() instanceof Player shooter
                && e.getHitEntity() instanceof Player victim) {
            mgr.snowball().onHit(shooter, victim);
        }
    }

    // ════════════ Deko-Menü ════════════

    @EventHandler
    public void onMenuClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof DecoManager.Menu)) {
            return;
        }
        // Every click is cancelled while a deco menu is the top inventory, including clicks in the
        // player's own inventory below. Only clicks inside the menu by admins are passed on, with
        // the raw slot.
        e.setCancelled(true);
        if (e.getWhoClicked() instanceof Player p
                && e.getClickedInventory() == e.getInventory()
                && p.hasPermission("xmas.admin")) {
            mgr.deco().click(p, e.getRawSlot());
        }
    }

    @EventHandler
    public void onMenuDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof DecoManager.Menu) {
            // Drags are cancelled outright, so no item can be spread into the menu.
            e.setCancelled(true);
        }
    }

    // ════════════ Quiz: richtiger Chat-Tipp gewinnt ════════════

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        // LOWEST priority runs this before other chat handlers. The event normally arrives off the
        // main thread, so quiz().onChat runs there too. A true result cancels the message.
        if (mgr.quiz().onChat(e.getPlayer(), e.getMessage())) {
            e.setCancelled(true);
        }
    }

    // ════════════ Schneespur der Schneemänner ════════════

    @EventHandler(ignoreCancelled = true)
    public void onSnowmanTrail(EntityBlockFormEvent e) {
        // Every snow-forming event goes to the snowman manager, which decides what to do with it.
        mgr.snowmen().onSnowForm(e);
    }

    // ════════════ Eigene Feuerwerke richten keinen Schaden an ════════════

    @EventHandler(ignoreCancelled = true)
    public void onFireworkDamage(EntityDamageByEntityEvent e) {
        // Damage is cancelled only when the greeting manager marks the damaging entity as its own;
        // any other damage passes.
        if (mgr.greetings().isOurs(e.getDamager())) {
            e.setCancelled(true);
        }
    }

    // ════════════ Wunsch-Menü ════════════

    @EventHandler
    public void onWishMenuClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof WishManager.Menu menu)) {
            return;
        }
        e.setCancelled(true);
        if (e.getWhoClicked() instanceof Player p
                && e.getClickedInventory() == e.getInventory()
                && p.hasPermission("xmas.admin")) {
            // Unlike the deco menu, the wish menu also gets the menu instance and the right-click
            // and shift-click flags.
            mgr.wishes().click(p, menu, e.getRawSlot(), e.isRightClick(), e.isShiftClick());
        }
    }

    @EventHandler
    public void onWishMenuDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof WishManager.Menu) {
            e.setCancelled(true);
        }
    }
}
