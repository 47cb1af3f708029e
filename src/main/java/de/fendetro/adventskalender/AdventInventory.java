/*
 * Builds the 54-slot chest GUI that shows a calendar event's days as decorated items, and tracks
 * which players have it open. initCache must run before any GUI is built. It fills HEAD_CACHE with
 * textured skull templates, and baseItem clones them so that per-player changes never reach the
 * shared templates. open reads the claimed days off the main thread and then returns to the main
 * thread to call build. build lays down the glass frame, places one gift item per day through the
 * event's slot mapping and records the viewer. VIEWERS is shared with the listener through
 * markClosed, closeFor and closeAll.
 */
package de.fendetro.adventskalender;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class AdventInventory {

    /**
     * Texture for every claimed day of an advent event; initCache caches it under the key
     * "OPENED".
     */
    private static final String OPEN_WREATH_URL = "http://textures.minecraft.net/texture/5e39248b341c87ce3e4294ac214c6f74468889cb1273ae7412906fd28db097e8";

    /**
     * Closed textures keyed by day number, filled by the static block; initCache looks up only
     * keys 1 to 24.
     */
    private static final Map<Integer, String> CLOSED_TEXTURES = new HashMap<>();
    /**
     * Templates keyed "OPENED", "CLOSED_<day>", "<id>_CLOSED" and "<id>_OPENED"; callers clone
     * them before changing amount, name or lore.
     */
    private static final Map<String, ItemStack> HEAD_CACHE = new HashMap<>();
    // Spieler mit aktuell offener Kalender-GUI (thread-sicheres Set).
    private static final Set<UUID> VIEWERS = ConcurrentHashMap.newKeySet();

    /**
     * Marks an inventory as a calendar GUI, so listeners can recognise it by holder type and
     * recover the event it shows.
     */
    public static class AdventHolder implements InventoryHolder {
        private final CalendarEvent event;
        /**
         * Not final because createInventory needs the holder first; build assigns this field right
         * afterwards.
         */
        private Inventory inventory;

        public AdventHolder(CalendarEvent event) { this.event = event; }

        public CalendarEvent getEvent() { return event; }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    static {
        CLOSED_TEXTURES.put(1, "http://textures.minecraft.net/texture/105b356be68ac56cfe0611b95027adf1ee67050e4cd66a0a99678fc2e25b6b0f");
        CLOSED_TEXTURES.put(2, "http://textures.minecraft.net/texture/40ec45e8ffb9cb714d1412bb9ee54fd1e7a3140c02e35ae0d3f308f1666ba126");
        CLOSED_TEXTURES.put(3, "http://textures.minecraft.net/texture/2466629a31aae22dba15a7b710a4517308656c19ba39a89ac2de2915a46e2823");
        CLOSED_TEXTURES.put(4, "http://textures.minecraft.net/texture/97a1956ed6f32e18b139f2d709355ac6945d0ab8fecd04d4c159d08006bfbe58");
        CLOSED_TEXTURES.put(5, "http://textures.minecraft.net/texture/855fad012c8844fc313510436b4919e002d93d6a0761f7bdaf78069683eee5e6");
        CLOSED_TEXTURES.put(6, "http://textures.minecraft.net/texture/c0400111ae026101077b59d8482c84a832c74f4f2105fc13b7c94f5b8000ea3");
        CLOSED_TEXTURES.put(7, "http://textures.minecraft.net/texture/a34505ed2567ea2efbab49977f7da8f1178db9ae53a0e99737286dc56e63636a");
        CLOSED_TEXTURES.put(8, "http://textures.minecraft.net/texture/a17ddf12485fb54cab9c9ffb55feea62a2d90b825772c6ea38561ce750cb6f83");
        CLOSED_TEXTURES.put(9, "http://textures.minecraft.net/texture/f75022feb11b736e50bc7d19d26d4ee00cecd6734a2138d2579f799b119b6734");
        CLOSED_TEXTURES.put(10, "http://textures.minecraft.net/texture/6b84208e4be2233fcd96e7f02d9613d5437f1d006236277c57d40652c5be2f23");
        CLOSED_TEXTURES.put(11, "http://textures.minecraft.net/texture/19aa8a65ba29b4b7cbb9c66cf59fb537ba2c3013a958620b976b9f06248e8dda");
        CLOSED_TEXTURES.put(12, "http://textures.minecraft.net/texture/7dc1330b302e800c31c8dfefbd1b996016c34649f3a396749d3e048637364aad");
        CLOSED_TEXTURES.put(13, "http://textures.minecraft.net/texture/7e98a3884e0eac967c73a2bcbff7df62ab2fb327b4ceb9e636c74254866b5c7c");
        CLOSED_TEXTURES.put(14, "http://textures.minecraft.net/texture/3866643decb2d148999f9768dae89fbdb196b30d55f8846b1fbbe736bb7e5042");
        CLOSED_TEXTURES.put(15, "http://textures.minecraft.net/texture/744a95611950cc7f154c9f56ad472c1941376ec171efb8ba476e6cec4f866526");
        CLOSED_TEXTURES.put(16, "http://textures.minecraft.net/texture/1546959556eff4b8827ca50d8df686e8f20d5c843da689dddc48bff0a217efbe");
        CLOSED_TEXTURES.put(17, "http://textures.minecraft.net/texture/1f4fb00e824c97d9cfba4c44def27a79513978979515048f2e69eb5b7123c159");
        CLOSED_TEXTURES.put(18, "http://textures.minecraft.net/texture/9216b42018004a86081b5c1ee87dc8f12770f1859266e2cd359b75b44b5e7680");
        CLOSED_TEXTURES.put(19, "http://textures.minecraft.net/texture/93c7097291042c394267892c56feee9ba3936826ea5b2232f46cb5474f9cd937");
        CLOSED_TEXTURES.put(20, "http://textures.minecraft.net/texture/4f85a13977d01865a9d95d3279528285872551c36fd5231c7e3ab9897a7560fd");
        CLOSED_TEXTURES.put(21, "http://textures.minecraft.net/texture/cdb512403f3610966d10bd3ca9fc61fdc5021268382f69719ac5679f3efd4c14");
        CLOSED_TEXTURES.put(22, "http://textures.minecraft.net/texture/cadaef824771250374fc3e82efe020ab765e665340cc2393f3b4ae8d6d18529c");
        CLOSED_TEXTURES.put(23, "http://textures.minecraft.net/texture/266f896c37a9d7fb857ff8c9f6f5e3540d17e1b893419f523eb199b71e71dde3");
        CLOSED_TEXTURES.put(24, "http://textures.minecraft.net/texture/f081f9274e4ef802453ac95381c00426e462440d3bb085fb3afefa6ded6a8d01");
    }

    /** Baut die Kopf-Item-Vorlagen aller Kalender. */
    public static void initCache() {
        // Clearing first drops templates of events that are no longer configured when initCache is
        // called again.
        HEAD_CACHE.clear();
        HEAD_CACHE.put("OPENED", createBaseSkull(OPEN_WREATH_URL));
        for (int i = 1; i <= 24; i++) {
            if (CLOSED_TEXTURES.containsKey(i)) {
                HEAD_CACHE.put("CLOSED_" + i, createBaseSkull(CLOSED_TEXTURES.get(i)));
            }
        }
        // Only non-advent events get id-based keys, and a blank texture leaves its key absent, so
        // baseItem falls back to the configured material.
        for (CalendarEvent ev : EventManager.allConfigured()) {
            if (ev.isAdvent()) continue; // nutzt die 1.-24.-Texturen oben
            if (!ev.getClosedTexture().isBlank())
                HEAD_CACHE.put(ev.getId() + "_CLOSED", createBaseSkull(ev.getClosedTexture()));
            if (!ev.getOpenedTexture().isBlank())
                HEAD_CACHE.put(ev.getId() + "_OPENED", createBaseSkull(ev.getOpenedTexture()));
        }
    }

    /**
     * Only forgets the viewer; called from the close handler once the GUI has already closed.
     */
    public static void markClosed(Player player) { VIEWERS.remove(player.getUniqueId()); }

    /** Schliesst ggf. offene Kalender-GUI eines Spielers. */
    public static void closeFor(Player player) {
        // The check keeps this from closing some other inventory the player has open.
        if (VIEWERS.contains(player.getUniqueId())) player.closeInventory();
    }

    /** Schliesst alle offenen Kalender-GUIs. */
    public static void closeAll() {
        // Iterates a snapshot, because each closeInventory fires the close handler, which removes
        // entries from VIEWERS while the loop runs.
        for (UUID id : new ArrayList<>(VIEWERS)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.closeInventory();
        }
        // Clearing also drops UUIDs of offline players, for which getPlayer returned null and
        // nothing was closed.
        VIEWERS.clear();
    }

    /**
     * The claimed days are read asynchronously, and the GUI is built in a second task on the main
     * thread. A null set means the read failed, so the player gets db_error instead of an empty
     * calendar. The online check covers a player who left while the read ran.
     */
    public static void open(Player player, CalendarEvent event) {
        Adventskalender plugin = Adventskalender.getInstance();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Set<Integer> claimedDays = DataHandler.getViewClaimedDays(player, event);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                if (claimedDays == null) {
                    player.sendMessage(LanguageManager.getMessage("messages.db_error", event));
                    return;
                }
                build(player, event, claimedDays);
            });
        });
    }

    private static void build(Player player, CalendarEvent event, Set<Integer> claimedDays) {
        String title = "  " + LanguageManager.getString(event.titleKey());
        AdventHolder holder = new AdventHolder(event);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        // Links the holder back, so getInventory returns this GUI.
        holder.inventory = inv;

        // Read once, so every day in this build is compared against the same value.
        int currentDay = event.currentDay();

        // Every slot is filled first, and day items overwrite some slots afterwards. Rows 0 and 5
        // are always frame; columns 0 and 8 are frame only with a side border. Slot parity picks
        // the colour: slot 0 is red, slot 1 green, and slot 9 green again. Because a row is 9
        // slots wide, the colours alternate down the columns too.
        for (int i = 0; i < 54; i++) {
            int row = i / 9;
            boolean border = row == 0 || row == 5
                    || (event.hasSideBorder() && (i % 9 == 0 || i % 9 == 8));
            if (border) {
                Material m = (i % 2 == 0) ? Material.RED_STAINED_GLASS_PANE : Material.GREEN_STAINED_GLASS_PANE;
                inv.setItem(i, createFiller(m));
            } else {
                inv.setItem(i, createFiller(Material.WHITE_STAINED_GLASS_PANE));
            }
        }

        // A day counts as available when currentDay >= day; with currentDay 5, days 1 to 5 are
        // available and later days are locked.
        for (int day = 1; day <= event.getDays(); day++) {
            inv.setItem(event.slotForDay(day),
                    createGiftItem(event, day, claimedDays.contains(day), currentDay >= day));
        }

        // VIEWERS is filled after openInventory. When the GUI is reopened, closing the old
        // calendar fires markClosed, and adding afterwards keeps the player registered.
        player.openInventory(inv);
        VIEWERS.add(player.getUniqueId());
    }

    private static ItemStack baseItem(CalendarEvent event, int day, boolean claimed) {
        // Advent events use the fixed keys and keep the template amount of 1. A missing key yields
        // a plain untextured head.
        if (event.isAdvent()) {
            // Advent: geschlossen die Textur des Tages (1.-24.), geoeffnet der offene Kranz.
            return claimed
                    ? HEAD_CACHE.getOrDefault("OPENED", new ItemStack(Material.PLAYER_HEAD)).clone()
                    : HEAD_CACHE.getOrDefault("CLOSED_" + day, new ItemStack(Material.PLAYER_HEAD)).clone();
        }
        // Custom: Kopf-Textur bevorzugen, sonst Fallback-Material.
        ItemStack head = HEAD_CACHE.get(event.getId() + (claimed ? "_OPENED" : "_CLOSED"));
        // Custom events prefer the cached head and otherwise use the configured material. The
        // amount clamp turns day 3 into 3, day 70 into 64 and day 0 into 1.
        ItemStack item = (head != null) ? head.clone()
                : new ItemStack(claimed ? event.getOpenedMaterial() : event.getClosedMaterial());
        // Geschenk-Optik: Stackgroesse == Tag (auf 1-64 begrenzt).
        item.setAmount(Math.max(1, Math.min(64, day)));
        return item;
    }

    /**
     * Chooses the state in order: claimed wins over availability, then locked, then clickable.
     * Claimed and clickable items show the per-day name key when it exists; otherwise they show
     * gui.default_name with %day% filled in.
     */
    private static ItemStack createGiftItem(CalendarEvent event, int day, boolean claimed, boolean isAvailable) {
        ItemStack item = baseItem(event, day, claimed);
        ItemMeta meta = item.getItemMeta();
        List<String> lore = new ArrayList<>();
        lore.add(" ");
        String dayStr = String.valueOf(day);
        String rewardName = LanguageManager.has(event.nameKey(day))
                ? LanguageManager.getString(event.nameKey(day))
                : LanguageManager.getString("gui.default_name").replace("%day%", dayStr);

        if (claimed) {
            meta.setDisplayName(rewardName);
            // The enchantment gives only a glint, and HIDE_ENCHANTS hides its tooltip line. true
            // allows the level regardless of restrictions. If the key lookup returns null, the
            // item simply has no glint.
            Enchantment glow = Enchantment.getByKey(NamespacedKey.minecraft("luck_of_the_sea"));
            if (glow != null) { meta.addEnchant(glow, 1, true); meta.addItemFlags(ItemFlag.HIDE_ENCHANTS); }
            lore.add(LanguageManager.getString("gui.claimed_status"));
            lore.add(LanguageManager.getString("gui.claimed_hint"));
        } else if (!isAvailable) {
            meta.setDisplayName(LanguageManager.getString("gui.locked_name").replace("%day%", dayStr));
            lore.add(LanguageManager.getString("gui.locked_status"));
            // The locked hint gets both the day number and the event's formatted date for that
            // day.
            lore.add(LanguageManager.getString("gui.locked_hint").replace("%day%", dayStr).replace("%date%", event.formatDate(day)));
        } else {
            meta.setDisplayName(rewardName);
            lore.add(LanguageManager.getString("gui.click_open"));
            // Per-day lore lines follow the click hint.
            lore.addAll(LanguageManager.getStringList(event.loreKey(day)));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds one textured head. nameUUIDFromBytes gives the same profile UUID for the same URL.
     * Any failure logs a warning and returns a plain head without the profile, so initCache
     * continues with the remaining textures.
     */
    private static ItemStack createBaseSkull(String url) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        try {
            // Deterministische UUID aus der URL -> identische Kopfe stapeln korrekt.
            UUID uuid = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8));
            PlayerProfile profile = Bukkit.createPlayerProfile(uuid, "AdventHead");
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(URI.create(url).toURL());
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
            item.setItemMeta(meta);
        } catch (Exception e) {
            Adventskalender.getInstance().getLogger().warning("Kopf-Textur konnte nicht geladen werden (" + url + "): " + e.getMessage());
        }
        return item;
    }

    /**
     * Replaces the material's default name with a single space. The null check covers materials
     * that have no item meta.
     */
    private static ItemStack createFiller(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.setDisplayName(" "); item.setItemMeta(meta); }
        return item;
    }
}
