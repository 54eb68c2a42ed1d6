// Stand-in for the Paper server API: a material with its states, written and parsed in the
// "minecraft:light[level=15]" form. LIGHT is the one levelled block the plugin places.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    BlockData(Material material) {
        this.material = material;
    }

    public static BlockData of(Material material) {
        return material == Material.LIGHT ? new LevelledData(material, 15) : new BlockData(material);
    }

    /** Reads what getAsString writes; an unknown material or state throws IllegalArgumentException. */
    public static BlockData parse(String text) {
        String body = text.startsWith("minecraft:") ? text.substring("minecraft:".length()) : text;
        int bracket = body.indexOf('[');
        BlockData data = of(Material.valueOf((bracket < 0 ? body : body.substring(0, bracket)).toUpperCase()));
        if (bracket >= 0) {
            String state = body.substring(bracket + 1, body.length() - 1);
            // Only LIGHT's level state parses here; Paper accepts every state a block defines.
            if (!(data instanceof Levelled levelled) || !state.startsWith("level=")) {
                throw new IllegalArgumentException("Unknown block state " + text);
            }
            levelled.setLevel(Integer.parseInt(state.substring("level=".length())));
        }
        return data;
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        // Plain blocks print no states here, while Paper's string lists all of a block's states,
        // such as a stair's facing.
        return "minecraft:" + material.name().toLowerCase();
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static final class LevelledData extends BlockData implements Levelled {
        private int level;

        private LevelledData(Material material, int level) {
            super(material);
            this.level = level;
        }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > 15) {
                throw new IllegalArgumentException("Level out of range: " + level);
            }
            this.level = level;
        }

        @Override
        public String getAsString() {
            return super.getAsString() + "[level=" + level + "]";
        }
    }
}
