// Stand-in for the Paper server API: an attribute with a base value and no modifiers.
package org.bukkit.attribute;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /**
     * Returns the base value; Paper adds modifiers here.
     */
    public double getValue() {
        return baseValue;
    }
}
