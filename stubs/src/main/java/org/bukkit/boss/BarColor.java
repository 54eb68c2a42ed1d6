// Stand-in for the Paper server API.
package org.bukkit.boss;

public enum BarColor {
    GREEN,
    RED,
    YELLOW
}
