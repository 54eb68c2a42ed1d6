// Stand-in for the Paper server API: a stack of one material; its meta is copied in and out.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount = 1;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Even empty meta counts, unlike Paper.
     */
    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        return meta == null ? ItemMeta.of(type) : meta.clone();
    }

    /**
     * Always true; Paper rejects meta not applicable to the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.amount = amount;
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() {
        String name = meta != null && meta.hasDisplayName() ? " " + meta.getDisplayName() : "";
        return type + " x" + amount + name;
    }
}
