// Stand-in for the Paper server API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container {
    Inventory getInventory();

    Inventory getSnapshotInventory();

    boolean update(boolean force, boolean applyPhysics);
}
