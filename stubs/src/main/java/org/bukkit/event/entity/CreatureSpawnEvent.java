// Stand-in for the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * No spawn reason, unlike Paper's.
 */
public class CreatureSpawnEvent extends EntityEvent {
    public CreatureSpawnEvent(Entity entity) {
        super(entity);
    }

    public Location getLocation() {
        return getEntity().getLocation();
    }
}
