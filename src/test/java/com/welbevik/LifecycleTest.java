/*
 * Covers plugin start, stop, help, reload and command routing through the PluginTest harness.
 * Tests read the written config.yml and stats.yml, check the registered command executors, and
 * compare the transcript and tab-completion lines that run returns.
 */
package com.welbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTest {

    @Test
    void enableWritesEveryDefaultAndWiresCommandsListenersAndTickers() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(root.resolve("plugins/WelbeVik/config.yml").toFile());
        // The defaults on disk include the first obstacle delay, the message prefix and an arena
        // flag set to false.
        assertEquals(18, config.getInt("settings.first-obstacle-delay-ticks", -1));
        assertEquals("&b[WelbeVik] &r", config.getString("messages.prefix", ""));
        assertFalse(config.getBoolean("arena.exists", true));
        for (String command : new String[] {"setgeometrydash", "geometrydash", "gparty", "gduel", "gmoney"}) {
            assertTrue(plugin.getCommand(command).getExecutor() != null, command);
        }
        String out = run("join Steve", "Steve /gstatus", "Steve /gshop", "click Steve 0 left");
        assertTrue(out.contains("Version: 1.0.0"), out);
        // Opening the shop before any arena exists still works, and its click is cancelled.
        assertTrue(out.contains("click Steve 0 left: cancelled"), out);
    }

    @Test
    void disableEndsRunningGamesAndSavesTheirStats() throws Exception {
        arena("Steve");
        run("Steve /geometrydash", "tick 5");
        assertTrue(plugin.gameManager().isPlaying(player("Steve").getUniqueId()));
        // Disabling mid-run must record the attempt in stats.yml and return Steve to survival.
        console.disable();
        String stats = Files.readString(root.resolve("plugins/WelbeVik/stats.yml"));
        assertTrue(stats.contains("attempts: 1"), stats);
        assertEquals("SURVIVAL", player("Steve").getGameMode().name());
    }

    @Test
    void helpAndGuideShowAdminLinesOnlyToAdmins() {
        String player = run("join Alex", "Alex /ghelp", "Alex /geometrydash nonsense", "Alex /gguide");
        // Both /ghelp and an unknown subcommand print the help header, so it appears twice;
        // /gguide supplies the shop line.
        assertEquals(2, player.split("Alex: WelbeVik 1.0.0").length - 1, player);
        assertFalse(player.contains("admin coin tools"), player);
        assertTrue(player.contains("Shop: left-click buys upgrades, right-click sells one level for a refund."), player);
        String admin = run("join Steve", "op Steve", "Steve /geometrydash help", "/ghelp");
        // Admin lines reach ops and the console only.
        assertTrue(admin.contains("Steve: /gmoney add <player> <amount> - admin coin tools"), admin);
        assertTrue(admin.contains("CONSOLE: /geometrydash del - delete arena"), admin);
    }

    @Test
    void reloadStatusAndSettingsReadTheLiveConfig() throws Exception {
        arena("Steve");
        Path config = root.resolve("plugins/WelbeVik/config.yml");
        // The file is edited on disk, so only a reload can pick up the new start speed of 0.3.
        Files.writeString(config, Files.readString(config).replace("start-speed: 0.18", "start-speed: 0.3"));
        String reloaded = run("join Alex", "Alex /greload", "Steve /greload", "Steve /gsettings", "Alex /gstatus");
        assertTrue(reloaded.contains("Alex: You do not have permission.\nSteve: WelbeVik config reloaded."), reloaded);
        // Settings reflect the reloaded speed, the 18-tick first delay and the difficulty
        // thresholds.
        assertTrue(reloaded.contains("Speed: 0.3 -> 0.55") && reloaded.contains("first delay 18 ticks")
                && reloaded.contains("- Very Hard from level 11"), reloaded);
        assertTrue(reloaded.contains("Arena: ready\nAlex: Run active: no\nAlex: Rooms: 4"), reloaded);
        String busy = run("Alex /g", "Steve /geometrydash reload", "Steve /geometrydash status");
        // Reload is refused while Alex's run is active, and status reports the run.
        assertTrue(busy.contains("Stop the active run before reloading WelbeVik.") && busy.contains("Run active: yes"), busy);
    }

    @Test
    void tabCompletionAndCommandsFollowTheLabelRouting() {
        run("join Alex", "join Steve", "op Steve");
        // The subcommand list for a non-op leaves out admin entries such as reload.
        assertEquals("help, guide, practice, leave, me, top, season, quests, achievements, cosmetics, shop, buy, stats, status, settings, spawn, remove\n",
                run("tab Alex /g "));
        assertEquals("remove, reload\n", run("tab Steve /geometrydash re"));
        String out = run("tab Alex /gbuy h", "tab Alex /gpractice v", "tab Alex /gtrails buy li", "tab Alex /welbevik:gparty i",
                "tab Alex /gduel invite ", "tab Steve /gmoney a", "tab Alex /gmoney a", "tab Alex /gstats St", "tab Alex /gset ",
                "tab Alex /geometrydash party kick ", "tab Alex /geometrydash cosmetics u");
        // Each line answers one tab request in order; empty lines are requests with no
        // suggestions, such as /gmoney and /gset for a non-op and the party kick target.
        assertEquals("heart\nveryhard\nlime\ninvite\nSteve\nadd\n\nSteve\n\n\nuse\n", out);
        String routed = run("Alex /WelbeVik:GTOP", "Alex /welbevik:gbuy", "Alex /gdaily");
        // Labels match case-insensitively, with or without the welbevik: namespace.
        assertTrue(routed.contains("GeometryDash Top 10") && routed.contains("Usage: /geometrydash buy") && routed.contains("Daily GeometryDash quests"), routed);
    }
}
