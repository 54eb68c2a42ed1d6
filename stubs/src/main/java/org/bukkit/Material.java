// Stand-in for the Paper server API: the materials the plugin names; SHIELD carries its durability.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR,
    AMETHYST_SHARD,
    BARRIER,
    BLACKSTONE,
    BLACK_CONCRETE,
    BLUE_CONCRETE,
    BLUE_STAINED_GLASS,
    CALCITE,
    CYAN_CONCRETE,
    CYAN_STAINED_GLASS,
    CYAN_WOOL,
    DEEPSLATE_TILES,
    DIAMOND,
    EMERALD,
    FIRE_CHARGE,
    GOLD_NUGGET,
    GRAY_CONCRETE,
    GREEN_CONCRETE,
    GREEN_STAINED_GLASS,
    LIGHT,
    LIGHT_BLUE_CONCRETE,
    LIGHT_BLUE_DYE,
    LIGHT_BLUE_STAINED_GLASS,
    LIGHT_BLUE_WOOL,
    LIGHT_GRAY_CONCRETE,
    LIGHT_GRAY_STAINED_GLASS,
    LIME_CONCRETE,
    LIME_DYE,
    LIME_STAINED_GLASS,
    LIME_WOOL,
    OBSIDIAN,
    PINK_DYE,
    POLISHED_BLACKSTONE,
    POLISHED_DEEPSLATE,
    POLISHED_DIORITE,
    REDSTONE,
    SEA_LANTERN,
    SHIELD(336),
    SMOOTH_QUARTZ,
    SMOOTH_STONE_SLAB,
    SOUL_LANTERN,
    STICK,
    WHITE_STAINED_GLASS;

    private final short maxDurability;

    Material() {
        this(0);
    }

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        return BlockData.of(this);
    }
}
