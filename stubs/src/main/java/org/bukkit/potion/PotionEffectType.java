// Stand-in for the Paper server API.
package org.bukkit.potion;

public record PotionEffectType(String name) {
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
}
