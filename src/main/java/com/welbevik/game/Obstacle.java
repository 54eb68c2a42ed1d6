/*
 * Models one obstacle as a group of block displays that are spawned at a Z offset from the arena
 * origin and slid toward that origin step by step. The constructor spawns every display at the
 * spawn offset. After that, move only changes each display's visual translation, while the
 * collision checks rebuild world boxes from the current offset. Callers poll the distance checks
 * (hit zone, warning, score, removal) and pair shouldWarn and shouldScore with their mark methods
 * so each fires once. Collision tests check both the current box and a box swept from the previous
 * position, so one large step cannot skip past a player.
 */
package com.welbevik.game;

import com.welbevik.arena.ArenaRegion;
import com.welbevik.util.BlockDisplayUtil;
import com.welbevik.util.BoundingBoxUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public final class Obstacle {
    private final ArenaRegion region;
    private final ObstaclePattern pattern;
    private final List<DisplayBlock> blocks = new ArrayList<>();
    /**
     * Offset at spawn time. Displays stay at this location and are shifted by a translation of
     * relativeZ minus this value.
     */
    private final double spawnRelativeZ;
    /**
     * Offset before the latest move. sweptBox uses it to cover the distance travelled in one step.
     */
    private double previousRelativeZ;
    private double relativeZ;
    private boolean scoreCounted;
    /**
     * Players already counted for a green hit, so each player can trigger green at most once per
     * obstacle.
     */
    private final Set<UUID> greenActivatedPlayers = new HashSet<>();
    private boolean warningSent;

    public Obstacle(ArenaRegion region, ObstaclePattern pattern, double relativeZ) {
        this.region = region;
        this.pattern = pattern;
        this.spawnRelativeZ = relativeZ;
        this.previousRelativeZ = relativeZ;
        this.relativeZ = relativeZ;
        spawnDisplays();
    }

    public ObstaclePattern pattern() {
        return pattern;
    }

    public double relativeZ() {
        return relativeZ;
    }

    /**
     * Each call moves the obstacle closer to the origin by speed. For example, spawning at 32 with
     * speed 0.5 gives an offset of 31.5 and a translation of -0.5 after the first move.
     */
    public void move(double speed) {
        previousRelativeZ = relativeZ;
        relativeZ -= speed;
        for (DisplayBlock block : blocks) {
            BlockDisplayUtil.setTranslation(block.display, 0.0, 0.0, relativeZ - spawnRelativeZ);
        }
    }

    public boolean isInHitZone() {
        return relativeZ >= 3.25 && relativeZ <= 8.25;
    }

    public boolean intersectsBlue(Player player) {
        if (!isInAttackZone()) {
            return false;
        }
        return intersects(player, ObstaclePattern.ObstacleType.BLUE, 0.48, 0.42, 0.82);
    }

    public boolean intersectsDuck(Player player) {
        // Sneaking players never collide with duck blocks.
        if (player.isSneaking() || !isInAttackZone()) {
            return false;
        }
        return intersects(player, ObstaclePattern.ObstacleType.DUCK, 0.48, 0.18, 0.75);
    }

    public boolean intersectsGreen(Player player) {
        if (!isInAssistZone() || greenActivatedPlayers.contains(player.getUniqueId())) {
            return false;
        }
        boolean hit = intersects(player, ObstaclePattern.ObstacleType.GREEN, 0.55, 0.34, 0.88);
        if (hit) {
            greenActivatedPlayers.add(player.getUniqueId());
        }
        return hit;
    }

    public boolean shouldScore() {
        // Becomes true once the obstacle passes the origin and stays true until markScored is
        // called.
        return !scoreCounted && relativeZ < 0.0;
    }

    public boolean shouldWarn(double warningRelativeZ) {
        // The lower bound keeps an obstacle already past -1.5 from warning.
        return !warningSent && relativeZ <= warningRelativeZ && relativeZ > -1.5;
    }

    public void markWarningSent() {
        warningSent = true;
    }

    public void markScored() {
        scoreCounted = true;
    }

    public boolean shouldRemove() {
        return relativeZ < -4.0;
    }

    /**
     * Clearing the list means a later move or intersects call touches no removed displays.
     */
    public void remove() {
        for (DisplayBlock block : blocks) {
            block.display.remove();
        }
        blocks.clear();
    }

    private boolean intersects(Player player, ObstaclePattern.ObstacleType type) {
        return intersects(player, type, 0.475, 0.475, 0.375);
    }

    /**
     * Only blocks of the requested type are tested, and the first overlap returns true. The half
     * extents set the box size for that type.
     */
    private boolean intersects(Player player, ObstaclePattern.ObstacleType type, double halfX, double halfY, double halfZ) {
        var playerBox = BoundingBoxUtil.playerBox(player);
        for (DisplayBlock block : blocks) {
            if (block.spec.type() != type) {
                continue;
            }
            double x = region.originX() + block.spec.relativeX();
            double y = region.originY() + block.spec.relativeY();
            double z = region.originZ() + relativeZ + block.spec.relativeZ();
            if (playerBox.overlaps(BoundingBoxUtil.obstacleBox(x, y, z, halfX, halfY, halfZ))
                || playerBox.overlaps(sweptBox(block.spec, halfX, halfY, halfZ))) {
                return true;
            }
        }
        return false;
    }

    // Box covering the block's path from its previous to its current position.
    private BoundingBox sweptBox(ObstaclePattern.BlockSpec spec, double halfX, double halfY, double halfZ) {
        // Centers sit half a block past the block's coordinates. For example, a block at relative
        // Z 2, moving from offset 10 to 9.5, spans Z from origin+12.0-halfZ to origin+12.5+halfZ.
        double centerX = region.originX() + spec.relativeX() + 0.5;
        double centerY = region.originY() + spec.relativeY() + 0.5;
        double beforeZ = region.originZ() + previousRelativeZ + spec.relativeZ() + 0.5;
        double afterZ = region.originZ() + relativeZ + spec.relativeZ() + 0.5;
        return new BoundingBox(
            centerX - halfX,
            centerY - halfY,
            Math.min(beforeZ, afterZ) - halfZ,
            centerX + halfX,
            centerY + halfY,
            Math.max(beforeZ, afterZ) + halfZ
        );
    }

    private boolean isInAttackZone() {
        return relativeZ >= -1.5 && relativeZ <= 19.5;
    }

    private boolean isInAssistZone() {
        // Green stops counting slightly sooner than attacks as the obstacle moves past: at -1.2
        // instead of -1.5.
        return relativeZ >= -1.2 && relativeZ <= 19.5;
    }

    private void spawnDisplays() {
        for (ObstaclePattern.BlockSpec spec : pattern.blocks()) {
            // Each display is placed at the spawn offset. All later motion comes from the
            // translation set in move.
            BlockDisplay display = BlockDisplayUtil.spawnBlock(blockLocation(spec), spec.material());
            blocks.add(new DisplayBlock(spec, display));
        }
    }

    private Location blockLocation(ObstaclePattern.BlockSpec spec) {
        return new Location(
            region.world(),
            region.originX() + spec.relativeX(),
            region.originY() + spec.relativeY(),
            region.originZ() + relativeZ + spec.relativeZ()
        );
    }

    private record DisplayBlock(ObstaclePattern.BlockSpec spec, BlockDisplay display) {
    }
}
