/*
 * Wraps the Mannequin entity API, which exists only on some server versions, so callers check
 * supported before spawn. spawn sets up a non-persistent, invulnerable, silent, gravity-free
 * figure with a visible name, sets two further flags only where the runtime has those setters,
 * then applies a skin taken from a URL or, failing that, from a player name.
 */
package de.fendetro.adventskalender.christmas;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Kapselt die Mannequin-API; nur verwenden, wenn {@link #supported()} true liefert.
 */
final class MannequinSupport {

    private MannequinSupport() {}

    /**
     * Probes both the enum constant and the class; any throwable, including linkage errors, yields
     * false.
     */
    static boolean supported() {
        try {
            EntityType.valueOf("MANNEQUIN");
            Class.forName("org.bukkit.entity.Mannequin");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static LivingEntity spawn(Location loc, String name, String skinUrl, String skinPlayer) {
        // The setup runs in the consumer, before the entity is added to the world.
        return loc.getWorld().spawn(loc, Mannequin.class, m -> {
            m.setPersistent(false);
            m.setInvulnerable(true);
            m.setGravity(false);
            m.setSilent(true);
            m.setCustomName(name);
            m.setCustomNameVisible(true);
            optional(m, "setImmovable", true);
            optional(m, "setHideDescription", true);
            applySkin(m, skinUrl, skinPlayer);
        });
    }

    /**
     * Looks up a public boolean setter by name; if it is absent or the call fails, nothing
     * happens.
     */
    private static void optional(Object target, String method, boolean value) {
        try {
            target.getClass().getMethod(method, boolean.class).invoke(target, value);
        } catch (Throwable ignored) {
        }
    }

    /** Eigene URL bevorzugt, sonst Spielername mit asynchronem Profil-Update. */
    private static void applySkin(Mannequin m, String skinUrl, String skinPlayer) {
        if (skinUrl != null && !skinUrl.isBlank()) {
            try {
                // A name-based UUID from the URL bytes gives the same profile id for the same URL.
                PlayerProfile prof = Bukkit.createPlayerProfile(
                        UUID.nameUUIDFromBytes(skinUrl.getBytes()), "santa");
                PlayerTextures tex = prof.getTextures();
                tex.setSkin(new URL(skinUrl));
                prof.setTextures(tex);
                m.setPlayerProfile(prof);
            } catch (MalformedURLException ignored) {
                // ungueltige URL -> Default-Skin bleibt
            }
        } else if (skinPlayer != null && !skinPlayer.isBlank()) {
            PlayerProfile prof = Bukkit.createPlayerProfile(skinPlayer);
            // The profile lookup completes asynchronously; the result is moved back to the main
            // thread with runTask and applied only if the mannequin still exists.
            prof.update().thenAccept(updated -> Bukkit.getScheduler().runTask(
                    ChristmasManager.get().plugin(), () -> {
                        if (m.isValid()) m.setPlayerProfile(updated);
                    }));
        }
    }
}
