// Stand-in for the Paper server API: a block's state; none of the stand-in's blocks is a container.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
