// Stand-in for the Paper server API: an ARGB colour.
package org.bukkit;

public record Color(int alpha, int red, int green, int blue) {
    public static Color fromARGB(int alpha, int red, int green, int blue) {
        // Unlike Bukkit, values outside 0-255 do not throw.
        return new Color(alpha, red, green, blue);
    }
}
