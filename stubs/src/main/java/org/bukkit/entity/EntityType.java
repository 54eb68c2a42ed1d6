// Stand-in for the Paper server API.
package org.bukkit.entity;

public enum EntityType {
    TEXT_DISPLAY,
    BLOCK_DISPLAY
}
