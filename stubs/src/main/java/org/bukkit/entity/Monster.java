// Stand-in for the Paper server API: a hostile mob, as the console's "mob" line spawns one.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Monster extends Entity implements Enemy {
    public Monster(Location location) {
        super("Monster", UUID.randomUUID(), location);
    }
}
