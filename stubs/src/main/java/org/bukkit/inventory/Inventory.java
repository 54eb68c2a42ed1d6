// Stand-in for the Paper server API: a titled row of item slots.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {
    private final String title;
    private ItemStack[] items;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    /**
     * Paper's Inventory has no title getter; the title belongs to the open view there.
     */
    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Too many items for an inventory of " + items.length);
        }
        items = Arrays.copyOf(contents, items.length);
    }

    public void clear() {
        Arrays.fill(items, null);
    }
}
