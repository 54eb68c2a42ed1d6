// Stand-in for the Paper server API: the owner of an inventory; the plugin's chests have none.
package org.bukkit.inventory;

/**
 * An empty class here; in Bukkit an interface with getInventory().
 */
public class InventoryHolder {
}
