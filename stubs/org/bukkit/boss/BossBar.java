// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** A boss bar shown to its players: title and progress 0..1. */
public class BossBar {
    private String title;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public synchronized void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }

    public synchronized void removePlayer(Player player) { players.remove(player); }

    public synchronized void removeAll() { players.clear(); }

    public synchronized List<Player> getPlayers() { return new ArrayList<>(players); }
}
