// Stand-in for the Paper server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class FoodLevelChangeEvent extends EntityEvent {
    private int foodLevel;

    public FoodLevelChangeEvent(Entity entity, int foodLevel) {
        super(entity);
        this.foodLevel = foodLevel;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    /**
     * Stores any value; Paper clamps to 0..20.
     */
    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
