// Stand-in for the Paper server API: handlers run from LOWEST to HIGHEST.
package org.bukkit.event;

/**
 * Bukkit also has LOW and MONITOR, which are missing here.
 */
public enum EventPriority {
    LOWEST,
    NORMAL,
    HIGH,
    HIGHEST
}
