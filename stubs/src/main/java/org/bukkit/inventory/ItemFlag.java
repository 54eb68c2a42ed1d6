// Stand-in for the Paper server API: the plugin names no flag, it only passes all of them.
package org.bukkit.inventory;

/**
 * No constants here, so values() is empty; Bukkit's enum has the HIDE_ flags.
 */
public enum ItemFlag {
}
