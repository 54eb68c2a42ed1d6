/*
 * Keeps leaderboard text displays in the worlds and holds their handles in the holograms list.
 * Their positions are saved in the config list leaderboards.top-holograms. start clears tagged
 * leftovers, respawns the saved positions and schedules refresh, which re-finds reloaded displays,
 * drops gone ones and rewrites their text. spawn adds one display and rewrites the saved list.
 * removeAll deletes the displays and empties that list, while shutdown removes only the entities
 * and keeps the list for the next start.
 */
package com.welbevik.stats;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.arena.ArenaManager;
import com.welbevik.game.DifficultyTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;

public final class TopHologramManager {
	/**
	 * Tag that removeExistingEntities looks for, so displays left from an earlier session can be
	 * found and removed.
	 */
	public static final String TOP_HOLOGRAM_TAG = "welbevik.top";

	private final GeometryDashPlugin plugin;
	private final StatsManager statsManager;
	/**
	 * Handles to spawned displays; a handle can read as dead while its chunk is unloaded until
	 * refresh swaps it for the reloaded entity.
	 */
	private final List<TextDisplay> holograms = new ArrayList<>();
	private BukkitTask refreshTask;

	public TopHologramManager(GeometryDashPlugin plugin, StatsManager statsManager) {
		this.plugin = plugin;
		this.statsManager = statsManager;
	}

	public void start() {
		// Clearing before loading stops a restart from leaving the old displays next to the ones
		// respawned from config.
		removeExistingEntities();
		loadSavedHolograms();
		// The refresh period is at least 20 ticks (default 200), and the first refresh runs 40
		// ticks after start.
		long refreshTicks = Math.max(20L, plugin.getConfig().getLong("leaderboards.hologram-refresh-ticks", 200L));
		this.refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 40L, refreshTicks);
	}

	/**
	 * The saved config list is left as it is, so the next start respawns these displays.
	 */
	public void shutdown() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		for (TextDisplay hologram : holograms) {
			hologram.remove();
		}
		holograms.clear();
	}

	public void spawn(Location location) {
		// The saved position is the raised one, and the load path spawns at the saved position
		// with no offset, so a display comes back where it stood.
		Location displayLocation = location.clone().add(0.0, 1.7, 0.0);
		TextDisplay display = createDisplay(displayLocation);
		holograms.add(display);
		saveHolograms();
	}

	/**
	 * The count covers only tracked displays still alive; untracked tagged displays removed
	 * afterwards are not counted.
	 */
	public int removeAll() {
		int removed = 0;
		for (TextDisplay hologram : new ArrayList<>(holograms)) {
			if (!hologram.isDead()) {
				hologram.remove();
				removed++;
			}
		}
		holograms.clear();
		removeExistingEntities();
		plugin.getConfig().set("leaderboards.top-holograms", new ArrayList<>());
		plugin.saveConfig();
		return removed;
	}

	public void refresh() {
		Component text = leaderboardText();
		// A display in an unloaded chunk reads as dead; once its chunk is loaded again it is found
		// by its id. Displays dead in a loaded chunk are dropped here so the list does not grow with
		// entities that vanished elsewhere.
		holograms.replaceAll(display -> display != null && display.isDead() && Bukkit.getEntity(display.getUniqueId()) instanceof TextDisplay loaded ? loaded : display);
		holograms.removeIf(display -> display == null || isGone(display));
		for (TextDisplay hologram : holograms) {
			hologram.text(text);
		}
	}

	public Component leaderboardText() {
		// The size is at least 1 and defaults to 10 rows.
		int limit = Math.max(1, plugin.getConfig().getInt("leaderboards.hologram-size", 10));
		List<StatsManager.PlayerStats> top = statsManager.top(limit);
		StringBuilder builder = new StringBuilder(plugin.getConfig().getString("leaderboards.hologram-title", "WelbeVik TOP"))
			.append('\n');
		if (top.isEmpty()) {
			builder.append(plugin.getConfig().getString("leaderboards.hologram-empty", "No scores yet"));
		} else {
			int rank = 1;
			for (StatsManager.PlayerStats stats : top) {
				DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), stats.bestLevel());
				// Each row reads like "1. Name | Lvl 12 Tier | Score 3400", with the tier worked
				// out from the player's best level.
				builder.append(rank)
					.append(". ")
					.append(stats.name())
					.append(" | Lvl ").append(stats.bestLevel())
					.append(" ").append(tier.displayName(plugin.getConfig()))
					.append(" | Score ").append(stats.bestScore())
					.append('\n');
				rank++;
			}
		}
		// stripTrailing drops the newline after the last row, or the one after the title when
		// there are no scores.
		return Component.text(builder.toString().stripTrailing(), NamedTextColor.AQUA);
	}

	/**
	 * Entries may be plain maps, as saveHolograms writes them, or configuration sections; entries
	 * of any other type are ignored.
	 */
	private void loadSavedHolograms() {
		List<?> saved = plugin.getConfig().getList("leaderboards.top-holograms", List.of());
		for (Object entry : saved) {
			if (entry instanceof Map<?, ?> map) {
				spawnSavedMap(map);
			} else if (entry instanceof ConfigurationSection section) {
				spawnSavedSection(section);
			}
		}
	}

	private void spawnSavedMap(Map<?, ?> map) {
		Object worldName = map.get("world");
		// A missing world key becomes the string "null"; if no world matches, the entry is
		// skipped, and because it is then not tracked, the next saveHolograms call leaves it out
		// of the saved list.
		World world = Bukkit.getWorld(String.valueOf(worldName));
		if (world == null) {
			return;
		}
		// A missing or non-numeric coordinate becomes 0.0 through number.
		Location location = new Location(world, number(map.get("x")), number(map.get("y")), number(map.get("z")), (float) number(map.get("yaw")), (float) number(map.get("pitch")));
		holograms.add(createDisplay(location));
	}

	private void spawnSavedSection(ConfigurationSection section) {
		World world = Bukkit.getWorld(section.getString("world", ""));
		if (world == null) {
			return;
		}
		Location location = new Location(world, section.getDouble("x"), section.getDouble("y"), section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
		holograms.add(createDisplay(location));
	}

	private double number(Object value) {
		return value instanceof Number number ? number.doubleValue() : 0.0;
	}

	private TextDisplay createDisplay(Location location) {
		TextDisplay display = (TextDisplay) location.getWorld().spawnEntity(location, EntityType.TEXT_DISPLAY);
		// The text is set at spawn so a new display is filled in before the first scheduled
		// refresh.
		display.text(leaderboardText());
		display.setBillboard(Display.Billboard.CENTER);
		display.setAlignment(TextDisplay.TextAlignment.CENTER);
		display.setBackgroundColor(Color.fromARGB(120, 0, 0, 0));
		display.setSeeThrough(false);
		display.setViewRange(96.0F);
		// Besides the arena entity tag, the display gets the top tag that removeExistingEntities
		// matches on.
		display.addScoreboardTag(ArenaManager.ENTITY_TAG);
		display.addScoreboardTag(TOP_HOLOGRAM_TAG);
		return display;
	}

	private void saveHolograms() {
		// The whole saved list is rebuilt from the tracked displays and written to the config file
		// at once.
		List<Object> saved = new ArrayList<>();
		for (TextDisplay hologram : holograms) {
			// Displays dead in a loaded chunk are left out of the saved list and will not come back
			// on the next start; one in an unloaded chunk is kept.
			if (isGone(hologram)) {
				continue;
			}
			Location location = hologram.getLocation();
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("world", location.getWorld().getName());
			entry.put("x", location.getX());
			entry.put("y", location.getY());
			entry.put("z", location.getZ());
			entry.put("yaw", location.getYaw());
			entry.put("pitch", location.getPitch());
			saved.add(entry);
		}
		plugin.getConfig().set("leaderboards.top-holograms", saved);
		plugin.saveConfig();
	}

	// Dead in a loaded chunk and not found again by its id: a display in an unloaded chunk also
	// reads as dead, but comes back when the chunk loads.
	private boolean isGone(TextDisplay display) {
		return display.isDead() && display.getLocation().isChunkLoaded() && Bukkit.getEntity(display.getUniqueId()) == null;
	}

	// Clears leftover leaderboard displays, including ones not tracked in this session
	private void removeExistingEntities() {
		for (World world : Bukkit.getWorlds()) {
			for (Entity entity : world.getEntities()) {
				if (entity.getScoreboardTags().contains(TOP_HOLOGRAM_TAG)) {
					entity.remove();
				}
			}
		}
	}
}
