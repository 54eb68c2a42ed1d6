// Stand-in for the Paper server API: 36 storage slots, four armour slots, the offhand and the held slot.
package org.bukkit.inventory;

import java.util.Arrays;

public class PlayerInventory extends Inventory {
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
    private int heldSlot;

    /**
     * Only the 36 storage slots are in getContents here; Paper's also lists armour and offhand.
     */
    public PlayerInventory() {
        super(36, "Inventory");
    }

    @Override
    public void clear() {
        super.clear();
        armor = new ItemStack[4];
        offHand = null;
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOf(armor, armor.length);
    }

    /**
     * Drops items past four; Paper throws instead.
     */
    public void setArmorContents(ItemStack[] items) {
        armor = Arrays.copyOf(items, 4);
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        return getItem(heldSlot);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }
}
