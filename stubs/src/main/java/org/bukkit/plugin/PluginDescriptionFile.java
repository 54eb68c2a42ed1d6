// Stand-in for the Paper server API: what plugin.yml declares.
package org.bukkit.plugin;

import java.util.Map;

public record PluginDescriptionFile(String name, String version, Map<String, Object> raw) {
    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
