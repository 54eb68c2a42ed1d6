// Stand-in for the Paper server API.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
