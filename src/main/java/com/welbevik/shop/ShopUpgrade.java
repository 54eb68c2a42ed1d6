/*
 * Defines the upgrades sold in the shop, each with a short key, a display name, a colour, a
 * description and built-in defaults for level cap and pricing. maxLevel and costFor read overrides
 * from the plugin configuration under the path built by configPath, and fall back to those
 * defaults. fromKey turns a typed name back into an upgrade.
 */
package com.welbevik.shop;

import java.util.Arrays;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public enum ShopUpgrade {
	/**
	 * The last three arguments are the default max level, base cost and cost step; a step of 0
	 * gives every level the same price as the base.
	 */
	EXTRA_HEART("heart", "Extra Heart", ChatColor.RED, "Adds one temporary heart per level during GeometryDash runs.", 5, 150, 125),
	IMPACT_SHIELD("shield", "Impact Shield", ChatColor.AQUA, "Gives a run shield with one manual block charge per level.", 5, 220, 180),
	GREEN_BOOSTER("jump", "Green Booster", ChatColor.GREEN, "Unlocks higher jump rooms and makes green pads launch higher.", 3, 180, 150),
	FOCUS_DRIVE("focus", "Focus Drive", ChatColor.LIGHT_PURPLE, "Slightly lowers starting speed without lowering rewards.", 4, 200, 160),
	COIN_MAGNET("magnet", "Coin Magnet", ChatColor.GOLD, "Earns more Geometry Coins from every saved run.", 3, 250, 225),
	DUEL_STRIKE("strike", "Duel Strike", ChatColor.DARK_RED, "Gives one no-damage knockback strike in /gduel rounds.", 1, 300, 0),
	SLIDE_DASH("slide", "Slide Dash", ChatColor.BLUE, "Double-tap jump during a run to burst forward in a quick slide.", 1, 1000, 0);

	private final String key;
	private final String displayName;
	private final ChatColor color;
	private final String description;
	private final int defaultMaxLevel;
	private final int defaultBaseCost;
	private final int defaultCostStep;

	ShopUpgrade(String key, String displayName, ChatColor color, String description, int defaultMaxLevel, int defaultBaseCost, int defaultCostStep) {
		this.key = key;
		this.displayName = displayName;
		this.color = color;
		this.description = description;
		this.defaultMaxLevel = defaultMaxLevel;
		this.defaultBaseCost = defaultBaseCost;
		this.defaultCostStep = defaultCostStep;
	}

	public String key() {
		return key;
	}

	public String displayName() {
		return displayName;
	}

	public ChatColor color() {
		return color;
	}

	public String description() {
		return description;
	}

	public int maxLevel(FileConfiguration config) {
		// A configured cap of 0 or below is raised to 1, so the cap is never below 1.
		int configured = Math.max(1, config.getInt(configPath("max-level"), defaultMaxLevel));
		// The green booster can never be configured above its built-in maximum
		return this == GREEN_BOOSTER ? Math.min(defaultMaxLevel, configured) : configured;
	}

	public int costFor(FileConfiguration config, int nextLevel) {
		int base = Math.max(0, config.getInt(configPath("base-cost"), defaultBaseCost));
		int step = Math.max(0, config.getInt(configPath("cost-step"), defaultCostStep));
		// With Extra Heart's defaults, level 3 costs 150 + 2 * 125 = 400, and level 1 or lower
		// costs the base 150; negative configured base or step values count as 0.
		return base + Math.max(0, nextLevel - 1) * step;
	}

	public String configPath(String child) {
		return "shop.upgrades." + key + "." + child;
	}

	/**
	 * Matches the short key or the constant name with case ignored, so "shield" and
	 * "impact_shield" both match; a null or unknown key gives an empty Optional.
	 */
	public static Optional<ShopUpgrade> fromKey(String key) {
		return Arrays.stream(values())
			.filter(upgrade -> upgrade.key.equalsIgnoreCase(key) || upgrade.name().equalsIgnoreCase(key))
			.findFirst();
	}
}
