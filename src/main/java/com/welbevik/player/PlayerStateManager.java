package com.welbevik.player;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * Keeps one snapshot per player in memory from the start of a run until it is restored, so a
 * player whose run ended while offline gets it back on the next join.
 */
public final class PlayerStateManager {
    /**
     * One snapshot per player id. A second save before a restore replaces the first, and the
     * earlier state is then gone.
     */
    private final Map<UUID, PlayerState> states = new HashMap<>();

    public PlayerState save(Player player) {
        PlayerInventory inventory = player.getInventory();
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        ItemStack offHand = inventory.getItemInOffHand();
        // Items are copied, so changes made to the live stacks during the run do not reach the
        // snapshot.
        PlayerState state = new PlayerState(
                player.getLocation(),
                copy(inventory.getContents()),
                copy(inventory.getArmorContents()),
                offHand == null ? null : offHand.clone(),
                inventory.getHeldItemSlot(),
                player.getGameMode(),
                player.getAllowFlight(),
                player.isFlying(),
                player.getWalkSpeed(),
                player.getFoodLevel(),
                player.getSaturation(),
                player.getHealth(),
                maxHealth != null ? maxHealth.getBaseValue() : player.getMaxHealth(),
                player.getAbsorptionAmount(),
                player.getActivePotionEffects()
        );
        states.put(player.getUniqueId(), state);
        return state;
    }

    /**
     * Does nothing when no snapshot is kept. The max-health base goes back before the health, so
     * the old health always fits under the old maximum.
     */
    public void restore(Player player) {
        // The snapshot is removed before anything is applied, so a second restore for the same
        // player does nothing.
        PlayerState state = states.remove(player.getUniqueId());
        if (state == null) {
            return;
        }
        player.teleport(state.location());
        PlayerInventory inventory = player.getInventory();
        inventory.setContents(state.contents());
        inventory.setArmorContents(state.armor());
        inventory.setItemInOffHand(state.offHand());
        inventory.setHeldItemSlot(state.heldSlot());
        player.setGameMode(state.gameMode());
        player.setAllowFlight(state.allowFlight());
        player.setFlying(state.flying());
        player.setWalkSpeed(state.walkSpeed());
        player.setFoodLevel(state.foodLevel());
        player.setSaturation(state.saturation());
        // Effects gained during the run are cleared first. Otherwise they would stay next to the
        // saved ones.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        for (PotionEffect effect : state.potionEffects()) {
            player.addPotionEffect(effect);
        }
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(state.maxHealthBase());
        }
        player.setHealth(state.health());
        player.setAbsorptionAmount(state.absorption());
        // Sends the restored inventory to the client.
        player.updateInventory();
    }

    /**
     * Keeps the array length and the empty slots as null. Each restored item therefore lands back
     * in the slot it came from.
     */
    private static ItemStack[] copy(ItemStack[] items) {
        return Arrays.stream(items).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }
}
