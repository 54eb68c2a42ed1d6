// Stand-in for the Paper server API: a boss bar shown to its players, who are told its title
// whenever it changes.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;

    public BossBar(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        if (!title.equals(this.title)) {
            players.forEach(player -> player.showBossBar(title));
        }
        this.title = title;
    }

    public void setColor(BarColor color) {
    }

    /**
     * Checked but not kept; Paper stores and shows the progress.
     */
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        }
    }

    public void setVisible(boolean visible) {
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public void removeAll() {
        players.clear();
    }
}
