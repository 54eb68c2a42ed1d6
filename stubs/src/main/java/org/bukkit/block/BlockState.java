// Stand-in for the Paper server API: a block's state; none of the stand-in's blocks is a container.
package org.bukkit.block;

public class BlockState {
}
