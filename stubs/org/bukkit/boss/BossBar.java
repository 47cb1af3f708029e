// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

/** A boss bar shown to its players: title, progress 0..1, colour, style. */
public class BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    private final Set<BarFlag> flags;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title; this.color = color; this.style = style; this.flags = Set.of(flags);
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public BarColor getColor() { return color; }

    public void setColor(BarColor color) { this.color = color; }

    public BarStyle getStyle() { return style; }

    public boolean hasFlag(BarFlag flag) { return flags.contains(flag); }

    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public synchronized void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }

    public synchronized void removePlayer(Player player) { players.remove(player); }

    public synchronized void removeAll() { players.clear(); }

    public synchronized List<Player> getPlayers() { return new ArrayList<>(players); }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
