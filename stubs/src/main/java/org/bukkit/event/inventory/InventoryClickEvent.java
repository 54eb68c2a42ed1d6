// Stand-in for the Paper server API: a left or right click on a raw slot of the open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean rightClick;

    public InventoryClickEvent(Entity whoClicked, Inventory inventory, int rawSlot, boolean rightClick) {
        super(whoClicked, inventory);
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * Any non-right click counts as left here, unlike Bukkit, where a number-key or drop click is
     * neither.
     */
    public boolean isLeftClick() {
        return !rightClick;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
