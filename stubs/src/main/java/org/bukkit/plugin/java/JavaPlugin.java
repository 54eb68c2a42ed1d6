// Stand-in for the Paper server API: a plugin loaded from its jar. Its config is the data
// folder's config.yml with the jar's config.yml as defaults.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;

    /** What the server does before onEnable: name, data folder plugins/NAME, and its commands and permissions. */
    @SuppressWarnings("unchecked")
    public final void init(PluginDescriptionFile description) {
        this.description = description;
        this.dataFolder = new File(new File(getServer().root(), "plugins"), description.getName());
        Map<String, Object> commands = (Map<String, Object>) description.raw().getOrDefault("commands", Map.of());
        commands.forEach((name, value) -> {
            Object aliases = value instanceof Map<?, ?> map ? map.get("aliases") : null;
            getServer().registerCommand(description.getName().toLowerCase(), new PluginCommand(name, aliases instanceof List<?> list ? (List<String>) list : List.of()));
        });
        Map<String, Object> permissions = (Map<String, Object>) description.raw().getOrDefault("permissions", Map.of());
        permissions.forEach((name, value) -> getServer().registerPermission(name, String.valueOf(((Map<?, ?>) value).get("default"))));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    /**
     * Paper's also requires the command to belong to this plugin; here only the name is compared.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().command(name);
        return command != null && command.getName().equalsIgnoreCase(name) ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            getLogger().severe("Could not save config.yml: " + exception.getMessage());
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        // Without a config.yml in the jar, defaults is null and Files.copy throws
        // NullPointerException; Paper's saveResource throws IllegalArgumentException there.
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(defaults, file.toPath());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
