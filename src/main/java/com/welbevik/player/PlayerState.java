package com.welbevik.player;

import java.util.Collection;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Everything a run changes on a player, as it stood before the run.
 */
public record PlayerState(
        Location location,
        ItemStack[] contents,
        ItemStack[] armor,
        ItemStack offHand,
        int heldSlot,
        GameMode gameMode,
        boolean allowFlight,
        boolean flying,
        float walkSpeed,
        int foodLevel,
        float saturation,
        double health,
        double maxHealthBase,
        double absorption,
        Collection<PotionEffect> potionEffects
) {
}
