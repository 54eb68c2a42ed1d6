/*
 * Builds and recognises a shield item tagged with a plugin-scoped persistent byte marker, and
 * rewrites its name, lore and wear to show remaining charges. Both create and consume go through
 * applyMeta, so each shield they hand out carries the marker that isRunShield checks.
 * isBlockingWithRunShield combines the player's raised or blocking state with that check on the
 * off hand only. consume keeps no charge count of its own: the caller passes remaining and max,
 * and at zero or below it clears the off hand instead of updating the shield.
 */
package com.welbevik.game;

import com.welbevik.GeometryDashPlugin;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class RunShield {
    private RunShield() {
    }

    /**
     * A new shield has remaining equal to max, so applyMeta computes zero wear.
     */
    public static ItemStack create(GeometryDashPlugin plugin, int charges) {
        ItemStack stack = new ItemStack(Material.SHIELD);
        applyMeta(plugin, stack, charges, charges);
        return stack;
    }

    public static boolean isBlockingWithRunShield(GeometryDashPlugin plugin, Player player) {
        // Blocking or merely raising the hand both count; only the off hand is inspected, so a
        // tagged shield held in the main hand yields false.
        if (!(player.isBlocking() || player.isHandRaised())) {
            return false;
        }
        return isRunShield(plugin, player.getInventory().getItemInOffHand());
    }

    public static boolean isRunShield(GeometryDashPlugin plugin, ItemStack stack) {
        if (stack == null || stack.getType() != Material.SHIELD || !stack.hasItemMeta()) {
            return false;
        }
        // The marker is a byte under the plugin-namespaced key "run_shield"; if it is absent or
        // not 1, the item is treated as an ordinary shield.
        Byte marker = stack.getItemMeta().getPersistentDataContainer().get(key(plugin), PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    public static void consume(GeometryDashPlugin plugin, Player player, int remainingCharges, int maxCharges) {
        if (remainingCharges <= 0) {
            player.getInventory().setItemInOffHand(null);
            player.playSound(player.getLocation(), Sound.ITEM_SHIELD_BREAK, 0.8F, 1.0F);
            return;
        }
        ItemStack stack = player.getInventory().getItemInOffHand();
        // If the off hand no longer holds a tagged shield, a fresh one is built so the player
        // still ends up with a shield showing the remaining uses.
        if (!isRunShield(plugin, stack)) {
            stack = new ItemStack(Material.SHIELD);
        }
        applyMeta(plugin, stack, remainingCharges, maxCharges);
        player.getInventory().setItemInOffHand(stack);
        player.playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.8F, 1.2F);
    }

    private static void applyMeta(GeometryDashPlugin plugin, ItemStack stack, int remainingCharges, int maxCharges) {
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "GeometryDash Shield");
        meta.setLore(List.of(
            ChatColor.GRAY + "Blocks GeometryDash obstacles only while raised.",
            ChatColor.GRAY + "Uses: " + ChatColor.WHITE + remainingCharges + ChatColor.GRAY + "/" + maxCharges
        ));
        // isRunShield reads this marker back to recognise the item.
        meta.getPersistentDataContainer().set(key(plugin), PersistentDataType.BYTE, (byte) 1);
        meta.addItemFlags(ItemFlag.values());
        if (meta instanceof Damageable damageable) {
            // Show used charges as visual wear, never fully breaking the item
            int maxDurability = Material.SHIELD.getMaxDurability();
            int used = Math.max(0, maxCharges - remainingCharges);
            // With maximum durability D, maxCharges 3 and remainingCharges 1, used is 2 and damage
            // is round((D-1)*2/3). Math.max(1, ...) avoids dividing by zero when maxCharges is 0.
            int scaledDamage = (int) Math.round((maxDurability - 1) * (used / (double) Math.max(1, maxCharges)));
            damageable.setDamage(Math.min(maxDurability - 1, scaledDamage));
        }
        stack.setItemMeta(meta);
    }

    private static NamespacedKey key(GeometryDashPlugin plugin) {
        // A new key is built on each call; keys with the same namespace and name compare equal, so
        // lookups still match.
        return new NamespacedKey(plugin, "run_shield");
    }
}
