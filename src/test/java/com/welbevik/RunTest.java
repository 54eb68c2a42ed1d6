/*
 * Plays solo runs through console lines and checks titles, action bars, obstacle movement,
 * stats.yml, the room queue, practice mode, the slide dash and the state handed back afterwards.
 * Tests build the arena with arena(), change config on the live plugin between commands, and
 * compare state() snapshots taken before a run with those after it. Commands go in under several
 * aliases such as /g, /gplay, /gdash and /gme. Tick counts and teleports are chosen so that each
 * message the test needs appears within a bounded number of ticks.
 */
package com.welbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RunTest extends PluginTest {
    @Test
    void soloRunCountsDownScoresEndsByGameOverAndRestoresThePlayer() throws Exception {
        arena("Steve");
        // Steve starts away from the arena with one heart bought, so the snapshot taken next must
        // bring back both his spot and his 22 maximum health.
        run("tp Steve 0.5 64 -20.5", "/gmoney set Steve 150", "Steve /gbuy heart");
        // A diamond in slot 3 checks that the run hands back the player's own inventory.
        player("Steve").getInventory().setItem(3, new ItemStack(Material.DIAMOND));
        String before = state("Steve");
        // Set after the snapshot; 100 damage is more than the 22 health, so the first hit ends the
        // run.
        plugin.getConfig().set("settings.damage-per-hit", 100.0);

        String start = run("Steve /geometrydash", "tick", "entities", "player Steve");
        assertTrue(start.contains("Steve [title] Geometry Dash | Level 1 - Easy"), start);
        assertTrue(start.contains("Steve [actionbar] Starting in 3..."), start);
        assertTrue(start.contains("text Score: 0/Level 1 - Easy"), start);
        // During the countdown he stands at 0.50 65.00 4.50 in ADVENTURE, with 22 health from the
        // heart, walk speed 0.30 and jump boost at level 0.
        assertTrue(start.contains("location: 0.50 65.00 4.50") && start.contains("ADVENTURE health 22.0/22.0 food 20 walk 0.30")
                && start.contains("effects: JUMP_BOOST 0"), start);

        // 90 ticks carry the run past the three-second countdown to GO!
        String go = run("tick 90");
        assertTrue(go.contains("Steve [title] GO! | Survive the rhythm\nSteve [actionbar] Score: 0 | Lvl 1 Easy | Best: 0"), go);
        double spawned = firstObstacleZ();
        run("tick 5");
        // Obstacles move toward -Z by 0.18 per tick: after 5 ticks the first is 0.9 lower in Z,
        // within 0.02.
        assertEquals(spawned - 5 * 0.18, firstObstacleZ(), 0.02);

        // A lethal hit ends the run; the title says New Best! instead when the run scored.
        String end = tickUntil("Geometry Coins (balance: ", 4000);
        // The end is found by waiting up to 4000 ticks for the coin balance line.
        assertTrue(end.contains("[title] Game Over... | Score: 0") || end.contains("[title] New Best! | "), end);
        assertTrue(end.contains("Achievement unlocked: First Run +25 coins"), end);
        String stats = Files.readString(root.resolve("plugins/WelbeVik/stats.yml"));
        // One attempt, one fail and the first-run flag are written to stats.yml.
        assertTrue(stats.contains("attempts: 1") && stats.contains("fails: 1") && stats.contains("first-run: true"), stats);
        // A matching snapshot shows location, game mode, health, walk speed, effects and the
        // diamond all came back.
        assertEquals(before, state("Steve"));
        // No BlockDisplay obstacle is left behind.
        assertFalse(run("entities").contains("BlockDisplay"));
    }

    @Test
    void aRunIsWonAtTheConfiguredScore() throws Exception {
        arena("Steve");
        // A single point wins, and with the countdown off, scoring can start at once.
        plugin.getConfig().set("settings.max-score-to-win", 1);
        plugin.getConfig().set("settings.countdown-enabled", false);
        // Steve is moved to 6.5 65 4.5 before ticking, the spot the party test also uses to score.
        run("Steve /g", "tp Steve 6.5 65 4.5");
        String end = tickUntil("New Best!", 400);
        // A win shows New Best! with the score and grants First Clear.
        assertTrue(end.contains("Steve [title] New Best! | 1"), end);
        assertTrue(end.contains("Achievement unlocked: First Clear +120 coins"), end);
        assertTrue(Files.readString(root.resolve("plugins/WelbeVik/stats.yml")).contains("wins: 1"));
    }

    @Test
    void theGreenBoosterPicksTheRoomAndABusyRoomQueuesUntilItFrees() {
        arena("Steve");
        // Only Alex buys the jump upgrade; Bob buys nothing.
        run("join Alex", "join Bob", "/gmoney set Alex 180", "Alex /gbuy jump");
        run("Steve /g", "Alex /gstart");
        // Alex's upgrade sends him to the room at x 24.50 while Steve holds the one at 0.50.
        assertTrue(run("player Alex").contains("location: 24.50 65.00 4.50"));
        String queued = run("Bob /gplay", "Bob /gdash", "Steve /gstatus");
        // Bob has no upgrade, so his room is Steve's; /gplay queues him at position 1, /gdash is
        // refused as a duplicate, and the queue stays at 1.
        assertTrue(queued.contains("Bob: [WelbeVik] Your jump room is busy. You joined the queue at position 1."), queued);
        assertTrue(queued.contains("You are already in the GeometryDash queue.") && queued.contains("Queue: 1"), queued);
        // A second start while already playing is refused.
        assertTrue(run("Steve /g").contains("You are already playing GeometryDash."));

        String freed = run("Steve /gleave", "player Bob");
        assertTrue(freed.contains("Steve: You left GeometryDash safely."), freed);
        // Steve's leave frees the room, and the head of the queue starts at once at the 0.50 spot.
        assertTrue(freed.contains("Bob: [WelbeVik] Your GeometryDash room is ready. Starting now.") && freed.contains("Bob location: 0.50 65.00 4.50"), freed);
        // Leaving twice is reported, not ignored.
        assertTrue(run("Steve /gleave").contains("You are not playing GeometryDash."));
    }

    @Test
    void leavingTheQueueAndPlayingWithoutAnArena() {
        // Before any arena exists, a start is refused with the setup hint.
        assertTrue(run("join Bob", "Bob /g").contains("GeometryDash arena is not set. Use /setgeometrydash first."));
        arena("Steve");
        // Steve holds the room, so Bob is queued.
        run("Steve /g", "Bob /g");
        assertTrue(run("Bob /geometrydash leave").contains("You left the GeometryDash queue."));
        // The leave subcommand removes Bob, leaving the queue empty.
        assertEquals(0, plugin.gameManager().queueSize());
    }

    @Test
    void practiceStartsAtTheTierAndSavesStatsOnlyWhenSet() {
        arena("Steve");
        // An unknown tier gets the usage line listing the six tiers.
        assertTrue(run("Steve /gpractice nope").contains("Usage: /geometrydash practice <easy|medium|hard|veryhard|extreme|impossible>"));
        // Very_Hard is accepted and maps to Very Hard at level 11; leaving at once ends on
        // Practice Over with score 0.
        String start = run("Steve /gpractice Very_Hard", "Steve /gleave", "Steve /gme");
        assertTrue(start.contains("Steve [title] Geometry Dash | Practice Mode | Very Hard level 11"), start);
        assertTrue(start.contains("Steve [title] Practice Over | Score: 0 | Level: 11"), start);
        // By default practice writes no stats, so /gme finds none.
        assertTrue(start.contains("No GeometryDash stats found for Steve."), start);

        plugin.getConfig().set("practice.save-stats", true);
        // Without a tier, practice starts at Easy level 1, and with save-stats on, the attempt is
        // counted.
        String saved = run("Steve /geometrydash practice", "Steve /gleave", "Steve /gme");
        assertTrue(saved.contains("Practice Mode | Easy level 1") && saved.contains("Attempts: 1"), saved);
        plugin.getConfig().set("practice.enabled", false);
        // Disabling practice refuses it outright.
        assertTrue(run("Steve /gpractice").contains("Practice mode is disabled on this server."));
    }

    @Test
    void theDoubleJumpSlideDashesAndThenCoolsDown() {
        arena("Steve");
        plugin.getConfig().set("settings.countdown-enabled", false);
        // The slide is bought before the run, and one tick after the start, flight is allowed.
        run("/gmoney set Steve 1000", "Steve /gbuy slide", "Steve /g", "tick");
        assertTrue(run("player Steve").contains("allowFlight true"));
        // Two jumps with no tick between them trigger the dash along +Z at 1.25.
        String dash = run("jump Steve", "jump Steve", "player Steve");
        assertTrue(dash.contains("Steve [actionbar] Slide Dash!") && dash.contains("velocity: 0.00 0.05 1.25"), dash);
        // Two more jumps right after hit the cooldown, shown with one decimal as 3.3s.
        assertTrue(run("jump Steve", "jump Steve").contains("Slide Dash cooldown: 3.3s"));
    }

    @Test
    void quittingEndsTheRunAndASavedStateReturnsOnJoin() throws Exception {
        arena("Steve");
        // Alex quits 5 ticks into his run.
        run("join Alex", "Alex /g", "tick 5", "quit Alex");
        // The quit releases the arena.
        assertFalse(plugin.gameManager().isPlaying(player("Steve").getUniqueId()) || plugin.gameManager().isArenaInUse());
        // The quit still records Alex's attempt under his name.
        assertTrue(Files.readString(root.resolve("plugins/WelbeVik/stats.yml")).contains("name: Alex"));

        // Steve's state is saved directly and his walk speed changed afterwards, so quitting and
        // rejoining must bring back the saved 0.2 rather than 0.5.
        plugin.playerStateManager().save(player("Steve"));
        player("Steve").setWalkSpeed(0.5F);
        run("quit Steve", "join Steve");
        assertEquals(0.2F, player("Steve").getWalkSpeed());
        run("join Alex");
        // Alex, who quit during his run, comes back in SURVIVAL rather than the ADVENTURE mode
        // runs use.
        assertEquals("SURVIVAL", player("Alex").getGameMode().name());
    }
}
