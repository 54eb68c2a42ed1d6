/*
 * Spawns text and block display entities at a location, tagging both with ArenaManager.ENTITY_TAG,
 * and moves a block display's rendered offset. The spawn location stays the anchor; setTranslation
 * only shifts the drawn block relative to it.
 */
package com.welbevik.util;

import com.welbevik.arena.ArenaManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

public final class BlockDisplayUtil {
	private BlockDisplayUtil() {
	}

	// Tagged like the arena's own displays, so arena deletion removes them too
	public static TextDisplay spawnText(Location location, Component text) {
		TextDisplay display = (TextDisplay) location.getWorld().spawnEntity(location, EntityType.TEXT_DISPLAY);
		display.text(text);
		// The CENTER billboard turns the text to face each viewer on both axes.
		display.setBillboard(Display.Billboard.CENTER);
		display.addScoreboardTag(ArenaManager.ENTITY_TAG);
		return display;
	}

	public static BlockDisplay spawnBlock(Location location, Material material) {
		BlockDisplay display = (BlockDisplay) location.getWorld().spawnEntity(location, EntityType.BLOCK_DISPLAY);
		// Block data comes from the material's defaults, so no block states are set.
		display.setBlock(material.createBlockData());
		display.addScoreboardTag(ArenaManager.ENTITY_TAG);
		return display;
	}

	// Only the translation changes; rotations and scale are kept
	public static void setTranslation(BlockDisplay display, double x, double y, double z) {
		Transformation current = display.getTransformation();
		// Doubles are narrowed to float because the Transformation takes JOML float vectors.
		display.setTransformation(new Transformation(
			new Vector3f((float) x, (float) y, (float) z),
			current.getLeftRotation(),
			current.getScale(),
			current.getRightRotation()
		));
	}
}
