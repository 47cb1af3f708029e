// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.meta.FireworkMeta;

/** A firework rocket; detonating it hurts living entities within 5 blocks, each through a damage event. */
public class Firework extends Projectile {
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location at) { super(at); }

    public FireworkMeta getFireworkMeta() { return meta.clone(); }
    public void setFireworkMeta(FireworkMeta m) { meta = m.clone(); }

    /** Explodes now: damage 5 + 2 per burst, less with distance; a cancelled event spares the entity. */
    public void detonate() {
        if (meta.hasEffects()) for (Entity e : getNearbyEntities(5, 5, 5)) {
            double d = e.getLocation().distance(getLocation());
            if (!(e instanceof LivingEntity le) || d > 5) continue;
            EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(this,
                    (5 + 2 * meta.getEffects().size()) * Math.sqrt((5 - d) / 5));
            Bukkit.getPluginManager().callEvent(ev);
            if (!ev.isCancelled()) le.damage(ev.getDamage());
        }
        remove();
    }
}
