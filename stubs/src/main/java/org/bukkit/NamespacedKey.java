// Stand-in for the Paper server API: a key in the plugin's lower-case namespace.
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) {
        // Unlike Bukkit, an invalid key does not throw.
        this(plugin.getName().toLowerCase(), key.toLowerCase());
    }
}
