/*
 * Maps a numeric level to one of six difficulty tiers, each with a default minimum level, a
 * display name and matching Adventure and legacy chat colors. Values under "difficulty.<key>." in
 * the plugin config can override the name and the minimum level. The fromLevel methods pick the
 * highest tier a level reaches, and fromInput turns loosely typed player text into a tier.
 */
package com.welbevik.game;

import java.util.Optional;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public enum DifficultyTier {
  EASY(1, "Easy", NamedTextColor.GREEN, ChatColor.GREEN),
  MEDIUM(4, "Medium", NamedTextColor.YELLOW, ChatColor.YELLOW),
  HARD(7, "Hard", NamedTextColor.GOLD, ChatColor.GOLD),
  VERY_HARD(11, "Very Hard", NamedTextColor.RED, ChatColor.RED),
  EXTREME(15, "Extreme", NamedTextColor.DARK_PURPLE, ChatColor.DARK_PURPLE),
  IMPOSSIBLE(18, "Impossible", NamedTextColor.DARK_RED, ChatColor.DARK_RED);

  private final int minLevel;
  private final String displayName;
  private final NamedTextColor textColor;
  private final ChatColor chatColor;

  DifficultyTier(int minLevel, String displayName, NamedTextColor textColor, ChatColor chatColor) {
    this.minLevel = minLevel;
    this.displayName = displayName;
    this.textColor = textColor;
    this.chatColor = chatColor;
  }

  public int minLevel() {
    return minLevel;
  }

  public String displayName() {
    return displayName;
  }

  public String displayName(FileConfiguration config) {
    return config.getString("difficulty." + configKey() + ".display-name", displayName);
  }

  public NamedTextColor textColor() {
    return textColor;
  }

  public ChatColor chatColor() {
    return chatColor;
  }

  /**
   * Walks the tiers in declaration order and keeps the last one whose minLevel the level reaches,
   * so it depends on the constants being listed in ascending minLevel. For example, level 9 passes
   * EASY (1), MEDIUM (4) and HARD (7) but not VERY_HARD (11), so it returns HARD. Any level below
   * 1 falls back to EASY.
   */
  public static DifficultyTier fromLevel(int level) {
    DifficultyTier current = EASY;
    for (DifficultyTier tier : values()) {
      if (level >= tier.minLevel) {
        current = tier;
      }
    }
    return current;
  }

  /**
   * Uses the same scan with configured minimums. If the config breaks the ascending order, the
   * last matching tier in declaration order wins, not the tier with the highest threshold.
   */
  public static DifficultyTier fromLevel(FileConfiguration config, int level) {
    DifficultyTier current = EASY;
    for (DifficultyTier tier : values()) {
      if (level >= tier.configuredMinLevel(config)) {
        current = tier;
      }
    }
    return current;
  }

  public int configuredMinLevel(FileConfiguration config) {
    return config.getInt("difficulty." + configKey() + ".min-level", minLevel);
  }

  public String commandKey() {
    return configKey();
  }

  public static Optional<DifficultyTier> fromInput(String input) {
    if (input == null || input.isBlank()) {
      return Optional.empty();
    }
    // Lowercases the text, then removes underscores, hyphens and spaces, so "Very_Hard",
    // "very-hard" and "Very Hard" all become "veryhard" before the switch below.
    String normalized = input.toLowerCase()
        .replace("_", "")
        .replace("-", "")
        .replace(" ", "");
    return switch (normalized) {
      case "easy" -> Optional.of(EASY);
      case "medium", "midium" -> Optional.of(MEDIUM);
      case "hard" -> Optional.of(HARD);
      case "veryhard", "vhard" -> Optional.of(VERY_HARD);
      case "extreme" -> Optional.of(EXTREME);
      case "impossible", "imposible" -> Optional.of(IMPOSSIBLE);
      default -> Optional.empty();
    };
  }

  /**
   * Builds the config and command key from the constant name. For example, VERY_HARD becomes
   * "very-hard", which gives paths like "difficulty.very-hard.min-level".
   */
  private String configKey() {
    return name().toLowerCase().replace('_', '-');
  }
}
