/*
 * Exercises arena building, deletion, backups, top holograms and protection through the PluginTest
 * harness. Each test feeds script lines to run, such as joins, op, commands, ticks and block or
 * entity dumps, then checks the printed transcript, tagged entities in the first world, the live
 * config and files under plugins/WelbeVik.
 */
package com.welbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class ArenaTest extends PluginTest {

    /**
     * Counts entities in the first world whose tags include the exact string, so "welbevik" and
     * "welbevik.top" are counted apart.
     */
    private long entitiesTagged(String tag) {
        return Bukkit.getWorlds().get(0).getEntities().stream().filter(entity -> entity.getScoreboardTags().contains(tag)).count();
    }

    @Test
    void buildIsForAdminsOnceAndBacksUpWhatItOverwrites() {
        // Steve is not op yet, so the build is refused; the obsidian placed first is what the
        // later build must overwrite and back up.
        String refused = run("join Steve", "setblock 2 66 10 OBSIDIAN", "Steve /gset");
        assertTrue(refused.contains("You do not have permission."), refused);
        String built = run("op Steve", "Steve /setgeometrydash", "block 1 64 2", "block 0 70 2", "block 2 66 10", "entities");
        assertTrue(built.contains("Safety backup saved."), built);
        // The three dumps print in order: glass at 1 64 2, a level-12 light at 0 70 2, and air
        // where the obsidian at 2 66 10 stood.
        assertTrue(built.contains("minecraft:light_gray_stained_glass\nminecraft:light[level=12]\nminecraft:air"), built);
        assertTrue(built.contains("text Room 4 | Green Booster 3/3"), built);
        assertTrue(Files.exists(root.resolve("plugins/WelbeVik/arena-backup.bin.gz")));
        assertTrue(plugin.getConfig().getBoolean("arena.exists", false));
        // A second build is refused once arena.exists is true.
        assertTrue(run("Steve /gsetgeometrydash").contains("A GeometryDash arena already exists."));
    }

    @Test
    void deleteStopsRunsRemovesEntitiesAndRestoresTheBlocks() {
        // Alex plays for 100 ticks, so deletion has an active run to stop.
        run("join Steve", "op Steve", "setblock 2 66 10 OBSIDIAN", "Steve /setgeometrydash", "join Alex", "Alex /g", "tick 100");
        String out = run("Steve /gdel", "block 2 66 10", "block 1 64 2");
        // Deletion puts the obsidian back and leaves air at the glass position, then removes the
        // backup file and every tagged entity.
        assertTrue(out.contains("Previous blocks restored from backup.\nminecraft:obsidian\nminecraft:air"), out);
        assertEquals(0, entitiesTagged("welbevik"));
        assertFalse(plugin.gameManager().isPlaying(player("Alex").getUniqueId()));
        assertEquals("SURVIVAL", player("Alex").getGameMode().name());
        assertFalse(Files.exists(root.resolve("plugins/WelbeVik/arena-backup.bin.gz")));
        assertTrue(run("Alex /geometrydash del").contains("You do not have permission."));
    }

    @Test
    void withoutABackupDeleteOnlyClearsTheArea() {
        // With restore on delete turned off, the build warns that no backup was saved and delete
        // can only clear, so the obsidian is lost.
        plugin.getConfig().set("arena.restore-backup-on-delete", false);
        run("join Steve", "op Steve", "setblock 2 66 10 OBSIDIAN");
        String out = run("Steve /setgeometrydash", "Steve /gdel", "block 2 66 10", "block 1 64 2");
        assertTrue(out.contains("Warning: arena backup was not saved."), out);
        assertTrue(out.contains("No restore backup was found, so the arena area was cleared.\nminecraft:air\nminecraft:air"), out);
    }

    @Test
    void aBackupIsRefusedAtAnotherOrigin() {
        arena("Steve");
        // Moving the saved origin and reloading makes the stored backup unusable; delete refuses
        // it and keeps the file.
        plugin.getConfig().set("arena.origin.x", 200);
        plugin.saveConfig();
        String out = run("Steve /greload", "Steve /gdel");
        assertTrue(out.contains("the restore backup could not be used"), out);
        assertTrue(Files.exists(root.resolve("plugins/WelbeVik/arena-backup.bin.gz")));
    }

    @Test
    void topHologramsAreSpawnedRefreshedSavedAndSpawnedAgain() throws Exception {
        run("join Steve", "op Steve", "tp Steve 10 64 -30");
        assertTrue(run("Steve /gspawn top").contains("GeometryDash top hologram spawned."));
        String entities = run("entities");
        // Spawned from y 64, the text sits at 65.70 and shows the empty-board line until a score
        // exists.
        assertTrue(entities.contains("TextDisplay at 10.00 65.70 -30.00") && entities.contains("No scores yet"), entities);
        plugin.statsManager().recordGame(player("Steve"), 42, 9, 30, false);
        // Forty ticks let the hologram refresh with the newly recorded run.
        assertTrue(run("tick 40", "entities").contains("1. Steve | Lvl 9 Hard | Score 42"));
        assertEquals(1, plugin.getConfig().getList("leaderboards.top-holograms", null).size());

        // Disabling removes the hologram and loading again respawns it from
        // leaderboards.top-holograms; removing it afterwards empties that list in config.yml.
        console.disable();
        assertEquals(0, entitiesTagged("welbevik.top"));
        console.load(new File("target/classes"));
        assertEquals(1, entitiesTagged("welbevik.top"));
        assertTrue(run("Steve /gremove top").contains("Removed 1 GeometryDash top hologram(s)."));
        assertEquals(0, entitiesTagged("welbevik.top"));
        assertTrue(Files.readString(root.resolve("plugins/WelbeVik/config.yml")).contains("top-holograms: []"));
        assertTrue(run("join Alex", "Alex /gspawn top").contains("You do not have permission."));
    }

    @Test
    void arenaBlocksMobsAndPlayingPlayersAreProtected() {
        arena("Steve");
        // Alex is not playing: changes inside the arena and a mob at 10 65 10 are cancelled, while
        // a break at x 300, a mob at 500 65 500 and ordinary events pass.
        String outside = run("join Alex", "tp Alex 0.5 64 -40", "break Alex 1 64 2", "place Alex 1 66 2 OBSIDIAN",
                "break Alex 300 64 2", "event Alex interact", "event Alex drop", "mob 10 65 10", "mob 500 65 500", "click Alex 0 left");
        assertTrue(outside.contains("break Alex 1 64 2: cancelled\nplace Alex 1 66 2 OBSIDIAN: cancelled\nbreak Alex 300 64 2: allowed\n"
                + "event Alex interact: allowed\nevent Alex drop: allowed\nmob 10 65 10: cancelled\nmob 500 65 500: allowed\nclick Alex 0 left: allowed\n"), outside);

        run("Alex /g", "tick 5");
        // Once Alex is in a run, each of these events is cancelled and the food level stays at 20.
        for (String event : new String[] {"drop", "pickup", "swap", "damage", "regain", "food", "interact"}) {
            assertTrue(run("event Alex " + event).contains(": cancelled"), event);
        }
        assertEquals("click Alex 0 left: cancelled\n", run("click Alex 0 left"));
        assertEquals(20, player("Alex").getFoodLevel());
        // Ordinary commands, including a namespaced label, still run during a play.
        String commands = run("Alex /spawn", "Alex /welbevik:gtop", "Alex /gme");
        assertFalse(commands.contains("Unknown command"), commands);
        assertTrue(commands.contains("GeometryDash Top 10") && commands.contains("No GeometryDash stats found for Alex."), commands);
    }
}
