// Stand-in for the Paper server: one world, the players who joined, the scheduler, the plugin's
// commands from plugin.yml, permission defaults and a sink for everything a player is sent.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File root;
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender("CONSOLE", true);

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public File root() {
        return root;
    }

    public void print(String line) {
        out.println(line);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender console() {
        return console;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    /** Joins a player, or brings an earlier one back online with the state it left with. */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(), key -> new Player(this, name, new Location(world, 0.5, 64, 0.5)));
        player.setOnline(true);
        return player;
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Entity getEntity(UUID uuid) {
        return world.getEntities().stream().filter(entity -> entity.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public void tick() {
        scheduler.tick();
    }

    public void registerPermission(String permission, String byDefault) {
        permissionDefaults.put(permission, String.valueOf(byDefault).toLowerCase());
    }

    /** Follows plugin.yml's permission defaults; a permission it does not name is for operators. */
    public boolean hasPermission(CommandSender sender, String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only the spelling "not op" is negated here; Bukkit also reads forms such as notop
            // and !op, which fall to the operator default in this stub.
            case "not op" -> !sender.isOp();
            default -> sender.isOp();
        };
    }

    /** Registers the name and aliases, each also behind the plugin's namespace, as in "welbevik:gtop". */
    public void registerCommand(String namespace, PluginCommand command) {
        for (String label : command.getLabels()) {
            // A command's own name wins over another command's alias; an alias from an earlier load is replaced.
            for (String key : List.of(label, namespace + ":" + label)) {
                commands.merge(key, command, (old, fresh) -> old.getName().equals(label) && fresh.getAliases().contains(label) ? old : fresh);
            }
        }
    }

    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase());
    }

    /** A player's command passes PlayerCommandPreprocessEvent first; the console's does not. */
    public void dispatch(CommandSender sender, String line) {
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
        }
        String[] parts = line.substring(line.startsWith("/") ? 1 : 0).split(" ", -1);
        PluginCommand command = command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The executor's result is ignored; Bukkit sends the command's usage message when it
        // returns false.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.substring(line.startsWith("/") ? 1 : 0).split(" ", -1);
        PluginCommand command = command(parts[0]);
        if (command == null || parts.length < 2) {
            return new ArrayList<>();
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
