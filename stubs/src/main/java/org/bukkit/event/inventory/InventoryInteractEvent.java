// Stand-in for the Paper server API: a player acting in an open inventory (the top one).
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryInteractEvent extends Event {
    private final Entity whoClicked;
    private final Inventory inventory;

    public InventoryInteractEvent(Entity whoClicked, Inventory inventory) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
