// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class FallingBlock extends Entity {
    public FallingBlock(Location location) {
        super("FallingBlock", UUID.randomUUID(), location);
    }
}
