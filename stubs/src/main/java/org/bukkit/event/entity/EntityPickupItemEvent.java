// Stand-in for the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityPickupItemEvent extends EntityEvent {
    public EntityPickupItemEvent(Entity entity) {
        super(entity);
    }
}
