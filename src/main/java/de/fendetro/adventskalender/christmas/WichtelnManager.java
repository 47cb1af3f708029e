/*
 * Runs a secret gift exchange through four states. open() clears everything and opens sign-up,
 * join and leave work only while OPEN, and draw() needs at least three participants and gives each
 * one a receiver other than themself. setGift() takes the main-hand item while DRAWN. deliver()
 * moves the gifts into per-receiver pending lists, sets DELIVERED and hands them out through
 * onJoin(), now for online players and at login for the rest. Each change calls save(), which
 * rewrites wichteln.yml from the four maps, and load() restores them.
 */
package de.fendetro.adventskalender.christmas;

import de.fendetro.adventskalender.RewardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Wichteln: Anmelden -> zufaellig jedem Teilnehmer genau ein anderer zugeordnet ->
 * jeder legt ein Geschenk (Item in der Hand) -> Verteilung an die Empfaenger.
 */
public final class WichtelnManager {

    /**
     * open() can start a new round only from CLOSED or DELIVERED.
     */
    public enum State { CLOSED, OPEN, DRAWN, DELIVERED }

    private final ChristmasManager mgr;
    private final File file;
    private State state = State.CLOSED;
    /**
     * Insertion order is join order, which becomes the giver order in draw() and the order in the
     * saved file.
     */
    private final Map<UUID, String> participants = new LinkedHashMap<>();
    private final Map<UUID, UUID> assign = new LinkedHashMap<>();   // Schenker -> Beschenkter
    private final Map<UUID, ItemStack> gifts = new LinkedHashMap<>(); // Schenker -> Geschenk
    private final Map<UUID, List<Pending>> pending = new LinkedHashMap<>(); // Empfaenger -> Geschenke

    /**
     * from is empty when the giver's name is hidden.
     */
    private record Pending(String from, ItemStack item) {}

    WichtelnManager(ChristmasManager mgr) {
        this.mgr = mgr;
        this.file = new File(mgr.plugin().getDataFolder(), "wichteln.yml");
    }

    public State state() { return state; }
    public int participantCount() { return participants.size(); }
    public boolean joined(UUID id) { return participants.containsKey(id); }
    /** Name des Beschenkten dieses Schenkers (nur nach Auslosung). */
    public String targetName(UUID giver) {
        UUID t = assign.get(giver);
        // Returns "" before the draw or when the giver has no assignment.
        return t == null ? "" : participants.getOrDefault(t, "");
    }

    // --- Ablauf ----------------------------------------------------------------------

    public boolean open() {
        if (state != State.CLOSED && state != State.DELIVERED) return false;
        reset();
        state = State.OPEN;
        save();
        return true;
    }

    public boolean join(Player p) {
        if (state != State.OPEN) return false;
        // Joining again only updates the stored name; the UUID key prevents duplicates.
        participants.put(p.getUniqueId(), p.getName());
        save();
        return true;
    }

    public boolean leave(Player p) {
        if (state != State.OPEN) return false;
        boolean had = participants.remove(p.getUniqueId()) != null;
        save();
        return had;
    }

    /** Lost die Zuordnung; benachrichtigt alle Teilnehmer, die online sind, ueber ihren Partner. */
    public boolean draw() {
        if (state != State.OPEN || participants.size() < 3) return false;
        List<UUID> givers = new ArrayList<>(participants.keySet());
        List<UUID> receivers = new ArrayList<>(givers);
        // Niemand beschenkt sich selbst -> so lange mischen, bis gueltig
        boolean ok = false;
        // Shuffles until no giver is paired with themself, e.g. givers [A,B,C] with receivers
        // [B,C,A] is accepted, while [A,C,B] is rejected. About a third of shuffles succeed (2 of
        // 6 for three players), so all 2000 attempts failing is very unlikely. If they do fail,
        // the method returns false and the state stays OPEN.
        for (int attempt = 0; attempt < 2000 && !ok; attempt++) {
            Collections.shuffle(receivers, ChristmasManager.RANDOM);
            ok = true;
            for (int i = 0; i < givers.size(); i++) {
                if (givers.get(i).equals(receivers.get(i))) { ok = false; break; }
            }
        }
        if (!ok) return false;
        assign.clear();
        for (int i = 0; i < givers.size(); i++) assign.put(givers.get(i), receivers.get(i));
        state = State.DRAWN;
        save();
        for (UUID id : givers) {
            Player p = Bukkit.getPlayer(id);
            // Offline participants get no message here; their target is still available through
            // targetName().
            if (p != null) p.sendMessage(mgr.msg("wi-who", "%name%", targetName(id)));
        }
        return true;
    }

    /** Haelt das Item der Haupthand als Geschenk des Spielers fest. */
    public String setGift(Player p) {
        if (state != State.DRAWN) return "wi-wrong-state";
        if (!assign.containsKey(p.getUniqueId())) return "wi-not-joined";
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) return "wi-gift-empty";
        // Stores a clone before emptying the hand. A gift that replaces an earlier one returns the
        // earlier item to the player.
        ItemStack old = gifts.put(p.getUniqueId(), hand.clone());
        p.getInventory().setItemInMainHand(null);
        if (old != null) RewardUtil.give(p, old);   // altes Geschenk zurueck
        save();
        return "wi-gift-saved";
    }

    public int giftCount() { return gifts.size(); }

    /** Liefert alle Geschenke aus (in die Warteschlange je Empfaenger). */
    public int deliver() {
        if (state != State.DRAWN) return -1;
        boolean reveal = mgr.cfg().getBoolean("wichteln.reveal-giver", false);
        int n = 0;
        for (Map.Entry<UUID, ItemStack> e : gifts.entrySet()) {
            UUID receiver = assign.get(e.getKey());
            if (receiver == null) continue;
            // With reveal-giver off (the default) the sender stays anonymous; "?" is used if the
            // giver's name is missing.
            String from = reveal ? participants.getOrDefault(e.getKey(), "?") : "";
            pending.computeIfAbsent(receiver, k -> new ArrayList<>()).add(new Pending(from, e.getValue()));
            n++;
        }
        gifts.clear();
        state = State.DELIVERED;
        save();
        // Online receivers get their gifts now, and offline ones get them through onJoin() at
        // their next login.
        for (Player p : Bukkit.getOnlinePlayers()) onJoin(p);
        return n;
    }

    /** Zustellung beim Einloggen. */
    public void onJoin(Player p) {
        // remove() hands each pending list out once, and the save below keeps it from being
        // delivered again after a restart.
        List<Pending> list = pending.remove(p.getUniqueId());
        if (list == null) return;
        for (Pending pe : list) {
            RewardUtil.give(p, pe.item());
            p.sendMessage(mgr.msg(pe.from().isEmpty() ? "wi-received" : "wi-received-from", "%from%", pe.from()));
        }
        save();
    }

    /**
     * Sets the state to CLOSED and saves; open() calls this and then switches to OPEN.
     */
    public void reset() {
        participants.clear();
        assign.clear();
        gifts.clear();
        pending.clear();
        state = State.CLOSED;
        save();
    }

    // --- Persistenz ------------------------------------------------------------------

    void load() {
        // Without a file, the current in-memory state is kept unchanged.
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        // An unknown state name falls back to CLOSED.
        try { state = State.valueOf(y.getString("state", "CLOSED")); }
        catch (IllegalArgumentException e) { state = State.CLOSED; }
        participants.clear(); assign.clear(); gifts.clear(); pending.clear();
        ConfigurationSection ps = y.getConfigurationSection("participants");
        if (ps != null) for (String k : ps.getKeys(false)) participants.put(UUID.fromString(k), ps.getString(k, "?"));
        ConfigurationSection as = y.getConfigurationSection("assign");
        if (as != null) for (String k : as.getKeys(false)) assign.put(UUID.fromString(k), UUID.fromString(as.getString(k, "")));
        ConfigurationSection gs = y.getConfigurationSection("gifts");
        if (gs != null) for (String k : gs.getKeys(false)) {
            ItemStack it = gs.getItemStack(k);
            if (it != null) gifts.put(UUID.fromString(k), it);
        }
        ConfigurationSection pe = y.getConfigurationSection("pending");
        if (pe != null) for (String k : pe.getKeys(false)) {
            List<Pending> list = new ArrayList<>();
            for (Map<?, ?> m : pe.getMapList(k)) {
                Object item = m.get("item");
                // Entries whose item did not load as an ItemStack are dropped.
                if (item instanceof ItemStack is) list.add(new Pending(String.valueOf(m.get("from")), is));
            }
            pending.put(UUID.fromString(k), list);
        }
    }

    void save() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("state", state.name());
        participants.forEach((k, v) -> y.set("participants." + k, v));
        assign.forEach((k, v) -> y.set("assign." + k, v.toString()));
        // ItemStacks are written through Bukkit's configuration serialization, which lets
        // getItemStack() read them back in load().
        gifts.forEach((k, v) -> y.set("gifts." + k, v));
        pending.forEach((k, list) -> {
            List<Map<String, Object>> maps = new ArrayList<>();
            for (Pending p : list) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("from", p.from());
                m.put("item", p.item());
                maps.add(m);
            }
            // Each receiver gets a list of from/item maps, the shape load() reads back with
            // getMapList().
            y.set("pending." + k, maps);
        });
        try { y.save(file); } catch (IOException e) {
            mgr.plugin().getLogger().warning("wichteln.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }
}
