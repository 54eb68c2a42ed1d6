// Stand-in for the Paper server API: a display showing one block's data.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block;

    public BlockDisplay(Location location) {
        super("Block Display", location);
    }

    /**
     * Null until set; Paper starts with air.
     */
    public BlockData getBlock() {
        return block;
    }

    public void setBlock(BlockData block) {
        this.block = block;
    }
}
