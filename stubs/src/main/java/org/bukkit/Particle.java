// Stand-in for the Paper server API: particles are named but not rendered.
package org.bukkit;

public enum Particle {
    CLOUD,
    CRIT,
    DAMAGE_INDICATOR,
    ELECTRIC_SPARK,
    END_ROD,
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    SOUL_FIRE_FLAME,
    WITCH
}
