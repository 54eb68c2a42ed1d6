/*
 * Catalogue of particle trails that players can own. Each constant carries a lookup key, a display
 * name and colour, an icon material, the particle it draws, and a default price. Prices can be
 * overridden per trail in the config, and fromKey turns text input into a constant.
 */
package com.welbevik.cosmetic;

import java.util.Arrays;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;

public enum CosmeticTrail {
    /**
     * NONE and AQUA both default to a cost of 0. NONE still carries a particle value even though
     * visible() reports it as hidden.
     */
    NONE("none", "No Trail", ChatColor.GRAY, Material.BARRIER, Particle.CLOUD, 0),
    AQUA("aqua", "Aqua Sparks", ChatColor.AQUA, Material.LIGHT_BLUE_DYE, Particle.ELECTRIC_SPARK, 0),
    LIME("lime", "Lime Pulse", ChatColor.GREEN, Material.LIME_DYE, Particle.HAPPY_VILLAGER, 250),
    RED("red", "Red Pulse", ChatColor.RED, Material.REDSTONE, Particle.DAMAGE_INDICATOR, 300),
    GOLD("gold", "Gold Rush", ChatColor.GOLD, Material.GOLD_NUGGET, Particle.END_ROD, 400),
    PINK("pink", "Pink Rhythm", ChatColor.LIGHT_PURPLE, Material.PINK_DYE, Particle.WITCH, 550),
    FIRE("fire", "Fire Dash", ChatColor.RED, Material.FIRE_CHARGE, Particle.FLAME, 650),
    SOUL("soul", "Soul Dash", ChatColor.DARK_AQUA, Material.SOUL_LANTERN, Particle.SOUL_FIRE_FLAME, 750),
    EMERALD("emerald", "Emerald Circuit", ChatColor.GREEN, Material.EMERALD, Particle.HAPPY_VILLAGER, 850),
    AMETHYST("amethyst", "Amethyst Rift", ChatColor.LIGHT_PURPLE, Material.AMETHYST_SHARD, Particle.WITCH, 900),
    DIAMOND("diamond", "Diamond Burst", ChatColor.AQUA, Material.DIAMOND, Particle.FIREWORK, 1100),
    VOID("void", "Void Crit", ChatColor.DARK_PURPLE, Material.OBSIDIAN, Particle.CRIT, 1200);

    private final String key;
    private final String displayName;
    private final ChatColor color;
    private final Material material;
    private final Particle particle;
    private final int defaultCost;

    CosmeticTrail(String key, String displayName, ChatColor color, Material material, Particle particle, int defaultCost) {
        this.key = key;
        this.displayName = displayName;
        this.color = color;
        this.material = material;
        this.particle = particle;
        this.defaultCost = defaultCost;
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

    public Material material() {
        return material;
    }

    public Particle particle() {
        return particle;
    }

    /**
     * Only NONE is hidden; every other constant counts as a drawn trail.
     */
    public boolean visible() {
        return this != NONE;
    }

    /**
     * Reads cosmetics.trails.<key>.cost and falls back to the default cost, clamping negative
     * values to 0. For example, gold with no entry costs 400, and a configured -50 becomes 0.
     */
    public int cost(FileConfiguration config) {
        return Math.max(0, config.getInt("cosmetics.trails." + key + ".cost", defaultCost));
    }

    /**
     * Matching ignores case against either the key or the constant name, so "Gold" and "GOLD" both
     * give GOLD. The first match in declaration order wins, and a null key yields empty because
     * equalsIgnoreCase(null) is false.
     */
    public static Optional<CosmeticTrail> fromKey(String key) {
        return Arrays.stream(values())
                .filter(trail -> trail.key.equalsIgnoreCase(key) || trail.name().equalsIgnoreCase(key))
                .findFirst();
    }
}
