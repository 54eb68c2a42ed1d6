// Stand-in for the Paper server API.
package org.bukkit.enchantments;

public record Enchantment(String key) {
    public static final Enchantment KNOCKBACK = new Enchantment("knockback");
}
