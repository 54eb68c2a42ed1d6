/*
 * Builds, recognises and refreshes a stick item marked with a one-byte persistent tag under the
 * plugin's duel_strike key, showing the remaining charges in both the lore and the stack size.
 * Both create and update go through applyMeta, and isDuelStrike checks only the tag, not the name
 * or lore.
 */
package com.welbevik.game;

import com.welbevik.GeometryDashPlugin;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class RunDuelStrike {
    private RunDuelStrike() {
    }

    public static ItemStack create(GeometryDashPlugin plugin, int charges) {
        ItemStack item = new ItemStack(Material.STICK);
        applyMeta(plugin, item, charges);
        return item;
    }

    public static boolean isDuelStrike(GeometryDashPlugin plugin, ItemStack itemStack) {
        // Returns early before reading meta, because only an item that has meta can carry the tag.
        if (itemStack == null || itemStack.getType() != Material.STICK || !itemStack.hasItemMeta()) {
            return false;
        }

        Byte tagged = itemStack.getItemMeta().getPersistentDataContainer().get(key(plugin), PersistentDataType.BYTE);
        return tagged != null && tagged == 1;
    }

    public static void update(GeometryDashPlugin plugin, ItemStack itemStack, int charges) {
        // Non-positive charges leave the item unchanged, so it keeps showing the last count. The
        // stack size is capped at 64 while the lore keeps the real count: 100 charges shows 64
        // sticks and "Charges: 100".
        if (itemStack == null || charges <= 0) {
            return;
        }

        itemStack.setAmount(Math.max(1, Math.min(64, charges)));
        applyMeta(plugin, itemStack, charges);
    }

    private static void applyMeta(GeometryDashPlugin plugin, ItemStack item, int charges) {
        // getItemMeta returns a copy, so none of these changes take effect until setItemMeta
        // below.
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_RED + "Duel Strike");
        meta.setLore(List.of(
                ChatColor.GRAY + "Hit your duel opponent once",
                ChatColor.GRAY + "to knock them back.",
                ChatColor.DARK_GRAY + "No damage. Just disruption.",
                ChatColor.GRAY + "Charges: " + ChatColor.WHITE + charges
        ));
        // The true flag lets the enchantment be added even though it would not normally apply to a
        // stick.
        meta.addEnchant(Enchantment.KNOCKBACK, 1, true);
        meta.getPersistentDataContainer().set(key(plugin), PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        item.setAmount(Math.max(1, Math.min(64, charges)));
    }

    private static NamespacedKey key(GeometryDashPlugin plugin) {
        return new NamespacedKey(plugin, "duel_strike");
    }
}
