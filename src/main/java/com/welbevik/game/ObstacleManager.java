/*
 * Creates obstacles at a fixed or configured spawn distance and picks a random pattern for the
 * difficulty tier of a level.
 */
package com.welbevik.game;

import com.welbevik.arena.ArenaRegion;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.configuration.file.FileConfiguration;

public final class ObstacleManager {
    public static final double DEFAULT_SPAWN_Z = 32.0;

    public Obstacle spawn(ArenaRegion region, ObstaclePattern pattern) {
        return new Obstacle(region, pattern, DEFAULT_SPAWN_Z);
    }

    public Obstacle spawn(ArenaRegion region, ObstaclePattern pattern, FileConfiguration config) {
        // The configured offset is clamped to the range 18 to 70. For example, 100 becomes 70, and
        // a missing key gives 32.
        double spawnZ = Math.max(18.0, Math.min(70.0, config.getDouble("settings.obstacle-spawn-z", DEFAULT_SPAWN_Z)));
        return new Obstacle(region, pattern, spawnZ);
    }

    public ObstaclePattern choosePattern(int level, FileConfiguration config) {
        DifficultyTier tier = DifficultyTier.fromLevel(config, level);
        List<ObstaclePattern> patterns = ObstaclePattern.patternsFor(tier);
        // Picks uniformly among the tier's patterns. An empty list makes nextInt throw
        // IllegalArgumentException.
        return patterns.get(ThreadLocalRandom.current().nextInt(patterns.size()));
    }
}
