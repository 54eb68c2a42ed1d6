/*
 * Builds collision boxes: the player's own box, and an obstacle box centred on a block's middle.
 */
package com.welbevik.util;

import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public final class BoundingBoxUtil {
	private BoundingBoxUtil() {
	}

	public static BoundingBox playerBox(Player player) {
		return player.getBoundingBox();
	}

	public static BoundingBox obstacleBox(double blockX, double blockY, double blockZ) {
		// The default half sizes give a box 0.95 wide and tall but 0.75 deep; for block x 10 it
		// spans 10.025 to 10.975.
		return obstacleBox(blockX, blockY, blockZ, 0.475, 0.475, 0.375);
	}

	// Box centred on the middle of the block, extending by the given half sizes
	public static BoundingBox obstacleBox(double blockX, double blockY, double blockZ, double halfX, double halfY, double halfZ) {
		return new BoundingBox(
			blockX + 0.5 - halfX,
			blockY + 0.5 - halfY,
			blockZ + 0.5 - halfZ,
			blockX + 0.5 + halfX,
			blockY + 0.5 + halfY,
			blockZ + 0.5 + halfZ
		);
	}
}
