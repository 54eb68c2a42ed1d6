/*
 * Describes each obstacle as an unmodifiable list of block offsets from an anchor, with x running
 * across lanes from -3 to 3, y upward and z along the track. The static constants are assembled at
 * class load from small row, column and strip builders, which shiftedZ and concat then combine.
 * Several boost constants reuse earlier constants' block lists, so declaration order matters.
 * Callers get candidates from patternsFor for a difficulty tier, then read name, hint,
 * isGreenAssist and blocks from each pattern.
 */
package com.welbevik.game;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public final class ObstaclePattern {
    /**
     * Tags each block: GREEN comes only from greenStrip and is what isGreenAssist detects, DUCK
     * only from the slab row of duckSlabCeiling, and BLUE from every other builder.
     */
    public enum ObstacleType {
        BLUE,
        GREEN,
        DUCK
    }

    /**
     * One block's offset from the pattern anchor, plus its material and type; the patterns here
     * use x from -3 to 3, y from 1 to 3, and z from -3 (boost strips) to 4 (third chain segments).
     */
    public record BlockSpec(int relativeX, int relativeY, int relativeZ, Material material, ObstacleType type) {
    }

    /**
     * Full seven-block row at y=1, alternating concrete and wool from x=-3.
     */
    public static final ObstaclePattern LOW_BLUE_BAR = new ObstaclePattern("LOW_BLUE_BAR", blueRow(1));
    /**
     * Three-block column at x=0 from y=1 to y=3, with concrete at the bottom and top and wool
     * between.
     */
    public static final ObstaclePattern CENTER_PILLAR = new ObstaclePattern("CENTER_PILLAR", column(
            0, 1, 3,
            Material.BLUE_CONCRETE, Material.CYAN_WOOL
    ));
    public static final ObstaclePattern TWIN_SIDE_PILLARS = new ObstaclePattern("TWIN_SIDE_PILLARS", concat(
            column(-2, 1, 2, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE),
            column(2, 1, 2, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE)
    ));
    public static final ObstaclePattern SINGLE_LEFT_PILLAR = new ObstaclePattern("SINGLE_LEFT_PILLAR", column(
            -2, 1, 3,
            Material.BLUE_CONCRETE, Material.CYAN_WOOL
    ));
    public static final ObstaclePattern SINGLE_RIGHT_PILLAR = new ObstaclePattern("SINGLE_RIGHT_PILLAR", column(
            2, 1, 3,
            Material.BLUE_CONCRETE, Material.CYAN_WOOL
    ));
    public static final ObstaclePattern LOW_LEFT_STEP = new ObstaclePattern("LOW_LEFT_STEP", partialRow(
            -3, -1, 1,
            Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL
    ));
    public static final ObstaclePattern LOW_RIGHT_STEP = new ObstaclePattern("LOW_RIGHT_STEP", partialRow(
            1, 3, 1,
            Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL
    ));
    public static final ObstaclePattern CENTER_LOW_HUMP = new ObstaclePattern("CENTER_LOW_HUMP", partialRow(
            -1, 1, 1,
            Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL
    ));
    public static final ObstaclePattern LEFT_LOW_HUMP = new ObstaclePattern("LEFT_LOW_HUMP", partialRow(
            -3, -2, 1,
            Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL
    ));
    public static final ObstaclePattern RIGHT_LOW_HUMP = new ObstaclePattern("RIGHT_LOW_HUMP", partialRow(
            2, 3, 1,
            Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL
    ));
    public static final ObstaclePattern OUTER_LOW_RAILS = new ObstaclePattern("OUTER_LOW_RAILS", concat(
            partialRow(-3, -2, 1, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL),
            partialRow(2, 3, 1, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL)
    ));
    public static final ObstaclePattern CENTER_STEPPERS = new ObstaclePattern("CENTER_STEPPERS", concat(
            partialRow(-3, -2, 1, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL),
            partialRow(0, 1, 2, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE),
            partialRow(3, 3, 1, Material.CYAN_WOOL, Material.BLUE_CONCRETE)
    ));
    public static final ObstaclePattern SIDE_DOT_COLUMNS = new ObstaclePattern("SIDE_DOT_COLUMNS", concat(
            column(-3, 1, 2, Material.BLUE_CONCRETE, Material.CYAN_WOOL),
            column(3, 1, 2, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE)
    ));
    /**
     * Three two-block segments spaced two apart in z (0, 2, 4), moving from x -3..-2 through 0..1
     * to 2..3.
     */
    public static final ObstaclePattern LOW_SLALOM_CHAIN = new ObstaclePattern("LOW_SLALOM_CHAIN", concat(
            partialRow(-3, -2, 1, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL),
            shiftedZ(partialRow(0, 1, 1, Material.CYAN_WOOL, Material.BLUE_CONCRETE), 2),
            shiftedZ(partialRow(2, 3, 1, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE), 4)
    ));
    public static final ObstaclePattern CROSS_STEP_CHAIN = new ObstaclePattern("CROSS_STEP_CHAIN", concat(
            partialRow(-3, -1, 1, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL),
            shiftedZ(partialRow(1, 3, 1, Material.BLUE_CONCRETE, Material.CYAN_WOOL), 2),
            shiftedZ(partialRow(-1, 1, 2, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE), 4)
    ));
    public static final ObstaclePattern LANE_SWITCHBACK = new ObstaclePattern("LANE_SWITCHBACK", concat(
            partialRow(-3, -1, 1, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL),
            shiftedZ(partialRow(1, 3, 1, Material.CYAN_WOOL, Material.BLUE_CONCRETE), 2),
            shiftedZ(partialRow(-2, 0, 1, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE), 4)
    ));
    /**
     * Uses blocksAt because the segments have gaps: x -3, -2, 2, 3 at z=0, then -1, 0, 1 at z=2,
     * then only -3 and 3 one block higher (y=2) at z=4.
     */
    public static final ObstaclePattern PULSE_RAILS = new ObstaclePattern("PULSE_RAILS", concat(
            blocksAt(1, ObstacleType.BLUE, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL, -3, -2, 2, 3),
            shiftedZ(blocksAt(1, ObstacleType.BLUE, Material.CYAN_WOOL, Material.BLUE_CONCRETE, -1, 0, 1), 2),
            shiftedZ(blocksAt(2, ObstacleType.BLUE, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE, -3, 3), 4)
    ));
    public static final ObstaclePattern SIDE_STEPPER = new ObstaclePattern("SIDE_STEPPER", concat(
            partialRow(-3, -2, 1, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL),
            partialRow(2, 3, 2, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE),
            shiftedZ(partialRow(-1, 1, 1, Material.CYAN_WOOL, Material.BLUE_CONCRETE), 2),
            shiftedZ(partialRow(-3, -2, 2, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_CONCRETE), 4)
    ));
    public static final ObstaclePattern CHECKER_LOW_BAR = new ObstaclePattern("CHECKER_LOW_BAR", blocksAt(
            1, ObstacleType.BLUE,
            Material.BLUE_CONCRETE, Material.CYAN_WOOL,
            -3, -1, 1, 3
    ));
    public static final ObstaclePattern DUCK_SLAB_CEILING = new ObstaclePattern("DUCK_SLAB_CEILING", duckSlabCeiling());
    public static final ObstaclePattern GREEN_JUMP_PAD = new ObstaclePattern("GREEN_JUMP_PAD", greenStrip(-1, 1));
    public static final ObstaclePattern GREEN_LEFT_STRIP = new ObstaclePattern("GREEN_LEFT_STRIP", greenStrip(-3, -1));
    public static final ObstaclePattern GREEN_RIGHT_STRIP = new ObstaclePattern("GREEN_RIGHT_STRIP", greenStrip(1, 3));
    /**
     * Each boost combo puts a three-wide green strip at z=-3 in front of an earlier chain's
     * blocks. Static fields initialize in declaration order, so the referenced chain (here
     * LOW_SLALOM_CHAIN) must be declared above, or .blocks would be read through a null reference
     * at class load.
     */
    public static final ObstaclePattern BOOST_LEFT_SLALOM_CHAIN = new ObstaclePattern("BOOST_LEFT_SLALOM_CHAIN", concat(
            greenStrip(-3, -1, -3),
            LOW_SLALOM_CHAIN.blocks
    ));
    public static final ObstaclePattern BOOST_RIGHT_CROSS_STEP = new ObstaclePattern("BOOST_RIGHT_CROSS_STEP", concat(
            greenStrip(1, 3, -3),
            CROSS_STEP_CHAIN.blocks
    ));
    public static final ObstaclePattern BOOST_CENTER_PULSE_RAILS = new ObstaclePattern("BOOST_CENTER_PULSE_RAILS", concat(
            greenStrip(-1, 1, -3),
            PULSE_RAILS.blocks
    ));
    public static final ObstaclePattern BOOST_LEFT_SWITCHBACK = new ObstaclePattern("BOOST_LEFT_SWITCHBACK", concat(
            greenStrip(-3, -1, -3),
            LANE_SWITCHBACK.blocks
    ));
    public static final ObstaclePattern BOOST_RIGHT_STEPPER = new ObstaclePattern("BOOST_RIGHT_STEPPER", concat(
            greenStrip(1, 3, -3),
            SIDE_STEPPER.blocks
    ));

    /**
     * Also serves as the key in hint(), so this string must match the cases there exactly.
     */
    private final String name;
    private final List<BlockSpec> blocks;
    /**
     * Null for every pattern built through the two-argument constructor, which every constant here
     * uses, so hasFollowUp is false for all of them.
     */
    private final ObstaclePattern followUp;
    private final int followUpDelayTicks;

    private ObstaclePattern(String name, List<BlockSpec> blocks) {
        this(name, blocks, null, 0);
    }

    private ObstaclePattern(String name, List<BlockSpec> blocks, ObstaclePattern followUp, int followUpDelayTicks) {
        this.name = name;
        // List.copyOf makes an unmodifiable copy, so later changes to the builders' ArrayLists
        // can't alter a pattern and blocks() can return the field directly; it also throws on a
        // null element.
        this.blocks = List.copyOf(blocks);
        this.followUp = followUp;
        this.followUpDelayTicks = followUpDelayTicks;
    }

    public String name() {
        return name;
    }

    public List<BlockSpec> blocks() {
        return blocks;
    }

    public boolean hasFollowUp() {
        return followUp != null;
    }

    /**
     * Maps the name string to a short prompt. Names not listed, such as CENTER_PILLAR, fall
     * through to DODGE, and so would any constant whose name string no longer matches a case.
     */
    public String hint() {
        return switch (name) {
            case "LOW_BLUE_BAR", "LOW_LEFT_STEP", "LOW_RIGHT_STEP", "CENTER_LOW_HUMP", "CHECKER_LOW_BAR", "CENTER_STEPPERS", "CROSS_STEP_CHAIN", "PULSE_RAILS", "SIDE_STEPPER" -> "JUMP";
            case "LEFT_LOW_HUMP", "SINGLE_LEFT_PILLAR" -> "GO RIGHT";
            case "RIGHT_LOW_HUMP", "SINGLE_RIGHT_PILLAR" -> "GO LEFT";
            case "SIDE_DOT_COLUMNS", "OUTER_LOW_RAILS", "TWIN_SIDE_PILLARS" -> "CENTER";
            case "DUCK_SLAB_CEILING" -> "SHIFT";
            case "GREEN_JUMP_PAD", "GREEN_LEFT_STRIP", "GREEN_RIGHT_STRIP" -> "BOOST";
            case "BOOST_LEFT_SLALOM_CHAIN", "BOOST_RIGHT_CROSS_STEP", "BOOST_CENTER_PULSE_RAILS", "BOOST_LEFT_SWITCHBACK", "BOOST_RIGHT_STEPPER" -> "BOOST COMBO";
            case "LOW_SLALOM_CHAIN", "LANE_SWITCHBACK" -> "SLALOM";
            default -> "DODGE";
        };
    }

    /**
     * True when any block is GREEN, which holds for the three green patterns and all five boost
     * combos because of their prepended strips.
     */
    public boolean isGreenAssist() {
        return blocks.stream().anyMatch(block -> block.type() == ObstacleType.GREEN);
    }

    public ObstaclePattern followUp() {
        return followUp;
    }

    public int followUpDelayTicks() {
        return followUpDelayTicks;
    }

    /**
     * Returns a fixed, unmodifiable list per tier, built from the shared constant instances.
     * LOW_BLUE_BAR and both side green strips appear in every tier, and DUCK_SLAB_CEILING appears
     * in every tier from MEDIUM up.
     */
    public static List<ObstaclePattern> patternsFor(DifficultyTier tier) {
        return switch (tier) {
            case EASY -> List.of(
                    LOW_BLUE_BAR, GREEN_JUMP_PAD, GREEN_LEFT_STRIP, GREEN_RIGHT_STRIP, CENTER_PILLAR,
                    CENTER_LOW_HUMP, LEFT_LOW_HUMP, RIGHT_LOW_HUMP, CHECKER_LOW_BAR, SIDE_DOT_COLUMNS,
                    LOW_LEFT_STEP, LOW_RIGHT_STEP
            );
            case MEDIUM -> List.of(
                    LOW_BLUE_BAR, GREEN_LEFT_STRIP, GREEN_RIGHT_STRIP, DUCK_SLAB_CEILING,
                    LOW_LEFT_STEP, LOW_RIGHT_STEP, OUTER_LOW_RAILS, SINGLE_LEFT_PILLAR, SINGLE_RIGHT_PILLAR,
                    CHECKER_LOW_BAR, CENTER_STEPPERS, SIDE_DOT_COLUMNS, LOW_SLALOM_CHAIN, LANE_SWITCHBACK
            );
            case HARD -> List.of(
                    LOW_BLUE_BAR,
                    GREEN_LEFT_STRIP,
                    GREEN_RIGHT_STRIP,
                    TWIN_SIDE_PILLARS,
                    DUCK_SLAB_CEILING,
                    SINGLE_LEFT_PILLAR,
                    SINGLE_RIGHT_PILLAR,
                    LOW_SLALOM_CHAIN,
                    CROSS_STEP_CHAIN,
                    LANE_SWITCHBACK,
                    PULSE_RAILS,
                    SIDE_STEPPER,
                    BOOST_LEFT_SLALOM_CHAIN,
                    BOOST_RIGHT_CROSS_STEP,
                    BOOST_CENTER_PULSE_RAILS
            );
            case VERY_HARD -> List.of(
                    LOW_BLUE_BAR,
                    CENTER_PILLAR,
                    GREEN_LEFT_STRIP,
                    GREEN_RIGHT_STRIP,
                    DUCK_SLAB_CEILING,
                    LOW_SLALOM_CHAIN,
                    CROSS_STEP_CHAIN,
                    LANE_SWITCHBACK,
                    PULSE_RAILS,
                    SIDE_STEPPER,
                    OUTER_LOW_RAILS,
                    BOOST_LEFT_SLALOM_CHAIN,
                    BOOST_RIGHT_CROSS_STEP,
                    BOOST_CENTER_PULSE_RAILS,
                    BOOST_LEFT_SWITCHBACK,
                    BOOST_RIGHT_STEPPER
            );
            case EXTREME -> List.of(
                    LOW_BLUE_BAR,
                    TWIN_SIDE_PILLARS,
                    GREEN_LEFT_STRIP,
                    GREEN_RIGHT_STRIP,
                    DUCK_SLAB_CEILING,
                    LOW_SLALOM_CHAIN,
                    CROSS_STEP_CHAIN,
                    LANE_SWITCHBACK,
                    PULSE_RAILS,
                    SIDE_STEPPER,
                    BOOST_LEFT_SLALOM_CHAIN,
                    BOOST_RIGHT_CROSS_STEP,
                    BOOST_CENTER_PULSE_RAILS,
                    BOOST_LEFT_SWITCHBACK,
                    BOOST_RIGHT_STEPPER
            );
            case IMPOSSIBLE -> List.of(
                    LOW_BLUE_BAR,
                    CENTER_PILLAR,
                    TWIN_SIDE_PILLARS,
                    SINGLE_LEFT_PILLAR,
                    SINGLE_RIGHT_PILLAR,
                    GREEN_LEFT_STRIP,
                    GREEN_RIGHT_STRIP,
                    DUCK_SLAB_CEILING,
                    LOW_SLALOM_CHAIN,
                    CROSS_STEP_CHAIN,
                    LANE_SWITCHBACK,
                    PULSE_RAILS,
                    SIDE_STEPPER,
                    OUTER_LOW_RAILS,
                    BOOST_LEFT_SLALOM_CHAIN,
                    BOOST_RIGHT_CROSS_STEP,
                    BOOST_CENTER_PULSE_RAILS,
                    BOOST_LEFT_SWITCHBACK,
                    BOOST_RIGHT_STEPPER
            );
        };
    }

    private static List<BlockSpec> blueRow(int y) {
        return alternatingRow(y, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL);
    }

    /**
     * Picks colours by (x + 3) so the alternation starts at the left edge: -3 gets first, -2 gets
     * second, and 3 gets first again, which gives four first and three second blocks.
     */
    private static List<BlockSpec> alternatingRow(int y, Material first, Material second) {
        List<BlockSpec> blocks = new ArrayList<>();

        for (int x = -3; x <= 3; x++) {
            blocks.add(new BlockSpec(x, y, 0, (x + 3) % 2 == 0 ? first : second, ObstacleType.BLUE));
        }

        return blocks;
    }

    /**
     * Alternates relative to minX, so every partial row starts with first; for example, minX=-3
     * and maxX=-1 gives first, second, first. If minX is greater than maxX, the list is empty.
     */
    private static List<BlockSpec> partialRow(int minX, int maxX, int y, Material first, Material second) {
        List<BlockSpec> blocks = new ArrayList<>();

        for (int x = minX; x <= maxX; x++) {
            blocks.add(new BlockSpec(x, y, 0, (x - minX) % 2 == 0 ? first : second, ObstacleType.BLUE));
        }

        return blocks;
    }

    /**
     * Vertical run at a fixed x with z=0, alternating from the bottom block up; for example,
     * minY=1 and maxY=3 gives first, second, first.
     */
    private static List<BlockSpec> column(int x, int minY, int maxY, Material first, Material second) {
        List<BlockSpec> blocks = new ArrayList<>();

        for (int y = minY; y <= maxY; y++) {
            blocks.add(new BlockSpec(x, y, 0, (y - minY) % 2 == 0 ? first : second, ObstacleType.BLUE));
        }

        return blocks;
    }

    /**
     * Alternates by position in xs rather than by the x value, so unevenly spaced blocks still
     * alternate; xs -3, -1, 1, 3 gives first, second, first, second. An empty xs gives an empty
     * list.
     */
    private static List<BlockSpec> blocksAt(int y, ObstacleType type, Material first, Material second, int... xs) {
        List<BlockSpec> blocks = new ArrayList<>();

        for (int index = 0; index < xs.length; index++) {
            blocks.add(new BlockSpec(xs[index], y, 0, index % 2 == 0 ? first : second, type));
        }

        return blocks;
    }

    private static List<BlockSpec> greenStrip(int minX, int maxX) {
        return greenStrip(minX, maxX, 0);
    }

    /**
     * Places every block at y=1 and cycles the three-colour palette from minX. A three-wide strip
     * such as -3..-1 uses lime concrete, lime wool and green concrete once each; a wider strip
     * would wrap back to lime concrete.
     */
    private static List<BlockSpec> greenStrip(int minX, int maxX, int relativeZ) {
        List<BlockSpec> blocks = new ArrayList<>();
        Material[] palette = {
                Material.LIME_CONCRETE,
                Material.LIME_WOOL,
                Material.GREEN_CONCRETE
        };
        int index = 0;

        for (int x = minX; x <= maxX; x++) {
            blocks.add(new BlockSpec(x, 1, relativeZ, palette[index % palette.length], ObstacleType.GREEN));
            index++;
        }

        return blocks;
    }

    /**
     * Builds a DUCK-typed slab row at y=2 under a blue row at y=3 across all seven lanes, leaving
     * y=1 empty.
     */
    private static List<BlockSpec> duckSlabCeiling() {
        List<BlockSpec> blocks = new ArrayList<>();

        for (int x = -3; x <= 3; x++) {
            blocks.add(new BlockSpec(x, 2, 0, Material.SMOOTH_STONE_SLAB, ObstacleType.DUCK));
            // Uses x % 2 directly, and Java's remainder keeps the sign, so odd negatives give -1:
            // x=-3 gets wool, -2 concrete, 0 concrete and 3 wool.
            blocks.add(new BlockSpec(x, 3, 0, x % 2 == 0 ? Material.BLUE_CONCRETE : Material.LIGHT_BLUE_WOOL, ObstacleType.BLUE));
        }

        return blocks;
    }

    /**
     * Returns new specs with z raised by the offset and every other field copied; the source list
     * is not modified.
     */
    private static List<BlockSpec> shiftedZ(List<BlockSpec> source, int relativeZOffset) {
        List<BlockSpec> blocks = new ArrayList<>();

        for (BlockSpec spec : source) {
            blocks.add(new BlockSpec(
                    spec.relativeX(),
                    spec.relativeY(),
                    spec.relativeZ() + relativeZOffset,
                    spec.material(),
                    spec.type()
            ));
        }

        return blocks;
    }

    /**
     * Appends the parts in argument order and keeps duplicates, so overlapping coordinates would
     * appear twice in the pattern.
     */
    @SafeVarargs
    private static List<BlockSpec> concat(List<BlockSpec>... parts) {
        List<BlockSpec> blocks = new ArrayList<>();

        for (List<BlockSpec> part : parts) {
            blocks.addAll(part);
        }

        return blocks;
    }
}
