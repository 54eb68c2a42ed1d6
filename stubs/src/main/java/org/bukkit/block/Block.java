// Stand-in for the Paper server API: a view of one position in a world's block map.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material material, boolean applyPhysics) {
        setBlockData(material.createBlockData(), applyPhysics);
    }

    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        // applyPhysics is ignored here; Paper updates neighbouring blocks when it is true.
        world.setBlockData(x, y, z, data);
    }

    public BlockState getState() {
        // Never a Container here, even where Paper's state would be one.
        return new BlockState();
    }
}
