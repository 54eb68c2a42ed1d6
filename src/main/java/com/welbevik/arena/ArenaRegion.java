/*
 * Describes a fixed-size arena box anchored at an origin block in one world. The box spans origin
 * offsets x from -8 to 8, y from -2 to 20 and z from -4 to 100, all inclusive, which makes it 17
 * by 23 by 105 blocks. Location and block checks first reject other worlds and then test block
 * coordinates against these bounds, while helper methods build locations relative to the origin.
 */
package com.welbevik.arena;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public final class ArenaRegion {

    public static final int MIN_X = -8;
    public static final int MAX_X = 8;
    public static final int MIN_Y = -2;
    public static final int MAX_Y = 20;
    public static final int MIN_Z = -4;
    public static final int MAX_Z = 100;
    private final World world;
    private final int originX;
    private final int originY;
    private final int originZ;

    public ArenaRegion(World world, int originX, int originY, int originZ) {
        this.world = world;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    public World world() {
        return world;
    }

    public int originX() {
        return originX;
    }

    public int originY() {
        return originY;
    }

    public int originZ() {
        return originZ;
    }

    public int minBlockX() {
        return originX + MIN_X;
    }

    public int maxBlockX() {
        return originX + MAX_X;
    }

    public int minBlockY() {
        return originY + MIN_Y;
    }

    public int maxBlockY() {
        return originY + MAX_Y;
    }

    public int minBlockZ() {
        return originZ + MIN_Z;
    }

    public int maxBlockZ() {
        return originZ + MAX_Z;
    }

    public boolean contains(Location location) {
        // A location with a null world or a different world is never inside, even if its
        // coordinates fall in range.
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        return containsBlock(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public boolean contains(Block block) {
        return block != null
                && block.getWorld().equals(world)
                && containsBlock(block.getX(), block.getY(), block.getZ());
    }

    /**
     * Example: with origin (0, 64, 0), block (8, 84, 100) is inside because 84 = 64 + 20, but (9,
     * 64, 0) is outside on x.
     */
    public boolean containsBlock(int x, int y, int z) {
        return x >= minBlockX() && x <= maxBlockX()
                && y >= minBlockY() && y <= maxBlockY()
                && z >= minBlockZ() && z <= maxBlockZ();
    }

    public Location startLocation() {
        // The spawn is centred on the origin's x block, one block up and 4.5 blocks along z.
        // setDirection with +Z gives zero pitch and faces down the track.
        Location location = new Location(world, originX + 0.5, originY + 1.0, originZ + 4.5, 0.0f, 0.0f);
        location.setDirection(new Vector(0, 0, 1));
        return location;
    }

    /**
     * The offsets are added as given, with no half-block centring like the one startLocation
     * applies.
     */
    public Location relative(double x, double y, double z) {
        return new Location(world, originX + x, originY + y, originZ + z);
    }
}
