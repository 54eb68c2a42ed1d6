package com.welbevik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Enables the plugin on the stand-in server as its console start does, from plugin.yml in the
 * built classes, and drives it with console lines.
 */
abstract class PluginTest {
    /**
     * Group 1 is the display's world Z and group 2 its translation Z; their sum is where the block
     * shows, e.g. 30 and -2 give 28.
     */
    private static final Pattern OBSTACLE = Pattern.compile("BlockDisplay at \\S+ \\S+ (\\S+) translation \\S+ \\S+ (\\S+)");

    @TempDir
    Path root;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Console console;
    GeometryDashPlugin plugin;

    @BeforeEach
    void enable() throws Exception {
        console = new Console(root.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (GeometryDashPlugin) console.load(new File("target/classes"));
    }

    @AfterEach
    void disable() {
        console.disable();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        // Cleared per call so each result holds only its own lines; tickUntil joins several calls
        // itself.
        out.reset();
        for (String line : lines) {
            console.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /** The console's player lines but the velocity, which only physics would bring back to rest. */
    String state(String name) {
        // The name is read as a regex, and the velocity line is removed only with its trailing
        // newline.
        return run("player " + name).replaceAll(name + " velocity.*\n", "");
    }

    /** Where the first obstacle block stands now, in world Z. */
    double firstObstacleZ() {
        Matcher matcher = OBSTACLE.matcher(run("entities"));
        assertTrue(matcher.find(), "no obstacle");
        return Double.parseDouble(matcher.group(1)) + Double.parseDouble(matcher.group(2));
    }

    static void assertPrints(String out, String... lines) {
        for (String line : lines) {
            // Containment only: order and repeats are not checked.
            assertTrue(out.contains(line), "missing \"" + line + "\" in\n" + out);
        }
    }

    /** An operator builds the arena at 0 64 0. */
    void arena(String admin) {
        run("join " + admin, "op " + admin, admin + " /setgeometrydash");
    }

    /** Ticks until the output holds the text, at most the given ticks; returns all that was printed. */
    String tickUntil(String text, int maxTicks) {
        StringBuilder printed = new StringBuilder();
        // Reaching maxTicks without the text does not fail here; the caller's assertion reports
        // it.
        for (int i = 0; i < maxTicks && printed.indexOf(text) < 0; i++) {
            printed.append(run("tick"));
        }
        return printed.toString();
    }
}
