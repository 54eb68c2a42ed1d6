package com.welbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTest {

    @Test
    void enableWritesEveryDefaultAndWiresCommandsListenersAndTickers() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(root.resolve("plugins/WelbeVik/config.yml").toFile());
        assertEquals(18, config.getInt("settings.first-obstacle-delay-ticks", -1));
        assertEquals("&b[WelbeVik] &r", config.getString("messages.prefix"));
        assertFalse(config.getBoolean("arena.exists", true));
        for (String command : new String[] {"setgeometrydash", "geometrydash", "gparty", "gduel", "gmoney"}) {
            assertTrue(plugin.getCommand(command).getExecutor() != null, command);
        }
        String out = run("join Steve", "Steve /gstatus", "Steve /gshop", "click Steve 0 left");
        assertTrue(out.contains("Version: 1.0.0"), out);
        assertTrue(out.contains("click Steve 0 left: cancelled"), out);
    }

    @Test
    void disableEndsRunningGamesAndSavesTheirStats() throws Exception {
        arena("Steve");
        run("Steve /geometrydash", "tick 5");
        assertTrue(plugin.gameManager().isPlaying(player("Steve").getUniqueId()));
        console.disable();
        String stats = Files.readString(root.resolve("plugins/WelbeVik/stats.yml"));
        assertTrue(stats.contains("attempts: 1"), stats);
        assertEquals("SURVIVAL", player("Steve").getGameMode().name());
    }
}
