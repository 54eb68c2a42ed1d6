// Stand-in for the Paper server's start and console: loads the plugin jar named by the first
// argument the way the server does (plugin.yml, its own class loader, onEnable), then reads
// lines from standard input until "stop" or end of input, and disables the plugin. The lines
// are listed in the README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    private final Server server;
    private JavaPlugin plugin;

    public Console(File root, PrintStream out) {
        this.server = new Server(root, out);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), System.out);
        console.load(new File(args[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            try {
                console.run(line.trim());
            } catch (RuntimeException exception) {
                exception.printStackTrace();
                console.server.print("error: " + exception);
            }
        }
        console.disable();
    }

    /** Loads a plugin jar (or classes folder) from its plugin.yml and enables it. */
    @SuppressWarnings({"unchecked", "resource"})
    public JavaPlugin load(File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, Console.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        // Nothing in plugin.yml is checked here; Paper rejects a description missing its name,
        // version or main with an error.
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile((String) description.get("name"), String.valueOf(description.get("version")), description));
        // Paper calls onLoad before onEnable; this loader only calls onEnable.
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin, then drops its listeners and tasks as the server does. */
    public void disable() {
        plugin.onDisable();
        server.getPluginManager().unregisterAll(plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void run(String line) {
        String[] words = line.split(" +");
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatch(server.console(), line);
            return;
        }
        if (words.length > 1 && words[1].startsWith("/")) {
            server.dispatch(player(words[0]), line.substring(line.indexOf('/')));
            return;
        }
        World world = server.getWorlds().get(0);
        switch (words[0]) {
            case "join" -> server.getPluginManager().callEvent(new PlayerJoinEvent(server.join(words[1])));
            case "quit" -> {
                Player player = player(words[1]);
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
            }
            case "op" -> player(words[1]).setOp(true);
            case "tab" -> server.print(String.join(", ", server.complete(player(words[1]), line.substring(line.indexOf('/')))));
            case "tick" -> {
                for (int i = 0; i < (words.length > 1 ? Integer.parseInt(words[1]) : 1); i++) {
                    server.tick();
                }
            }
            case "tp" -> player(words[1]).teleport(new Location(world, number(words[2]), number(words[3]), number(words[4])));
            case "sneak" -> player(words[1]).setSneaking(words[2].equals("on"));
            case "shield" -> player(words[1]).setBlocking(words[2].equals("on"));
            case "jump" -> fire(line, new PlayerToggleFlightEvent(player(words[1])));
            // An allowed hit changes no health here; Paper applies the event's damage.
            case "hit" -> fire(line, new EntityDamageByEntityEvent(player(words[1]), player(words[2])));
            case "click" -> {
                Player player = player(words[1]);
                fire(line, new InventoryClickEvent(player, player.getOpenInventory(), Integer.parseInt(words[2]), words[3].equals("right")));
            }
            case "break" -> {
                Block block = world.getBlockAt((int) number(words[2]), (int) number(words[3]), (int) number(words[4]));
                // On Paper a survival break also drops the block's items and experience; here the
                // block only becomes air.
                if (fire(line, new BlockBreakEvent(block, player(words[1])))) {
                    block.setType(Material.AIR, true);
                }
            }
            case "place" -> {
                Block block = world.getBlockAt((int) number(words[2]), (int) number(words[3]), (int) number(words[4]));
                // Handlers see the block before its new type is set; on Paper the placed block
                // already has it when the event fires, and cancelling reverts it.
                if (fire(line, new BlockPlaceEvent(block, player(words[1])))) {
                    block.setType(Material.valueOf(words[5]), true);
                }
            }
            case "event" -> playerEvent(line, player(words[1]), words[2]);
            case "mob" -> {
                Monster mob = new Monster(new Location(world, number(words[1]), number(words[2]), number(words[3])));
                if (fire(line, new CreatureSpawnEvent(mob))) {
                    world.addEntity(mob);
                }
            }
            case "setblock" -> world.getBlockAt((int) number(words[1]), (int) number(words[2]), (int) number(words[3])).setType(Material.valueOf(words[4]), false);
            case "block" -> server.print(world.getBlockAt((int) number(words[1]), (int) number(words[2]), (int) number(words[3])).getBlockData().getAsString());
            case "entities" -> world.getEntities().forEach(entity -> server.print(describe(entity)));
            case "player" -> printPlayer(player(words[1]));
            default -> server.print("Unknown console line: " + line);
        }
    }

    private void playerEvent(String line, Player player, String kind) {
        Event event = switch (kind) {
            case "drop" -> new PlayerDropItemEvent(player);
            case "pickup" -> new EntityPickupItemEvent(player);
            case "swap" -> new PlayerSwapHandItemsEvent(player);
            // Always the block below the player's feet and the main-hand item; Paper's event also
            // carries the action, the hand and the clicked face.
            case "interact" -> new PlayerInteractEvent(player, player.getInventory().getItemInMainHand(),
                    player.getWorld().getBlockAt(player.getLocation().getBlockX(), player.getLocation().getBlockY() - 1, player.getLocation().getBlockZ()));
            case "damage" -> new EntityDamageEvent(player);
            case "regain" -> new EntityRegainHealthEvent(player);
            case "food" -> new FoodLevelChangeEvent(player, player.getFoodLevel() - 1);
            default -> throw new IllegalArgumentException("Unknown event " + kind);
        };
        // Only the food event's outcome is applied; allowed damage, regain, drop, pickup and swap
        // events change nothing here, unlike on Paper.
        if (fire(line, event) && event instanceof FoodLevelChangeEvent food) {
            player.setFoodLevel(food.getFoodLevel());
        }
    }

    /** Calls the event, prints whether it was cancelled, and tells whether it goes ahead. */
    private boolean fire(String line, Event event) {
        server.getPluginManager().callEvent(event);
        server.print(line + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
        return !event.isCancelled();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private String describe(Entity entity) {
        StringBuilder line = new StringBuilder(entity.getClass().getSimpleName()).append(" at ").append(entity.getLocation());
        if (entity instanceof Display display) {
            var translation = display.getTransformation().getTranslation();
            line.append(String.format(" translation %.2f %.2f %.2f", translation.x, translation.y, translation.z));
        }
        if (entity instanceof BlockDisplay blockDisplay && blockDisplay.getBlock() != null) {
            line.append(" block ").append(blockDisplay.getBlock().getAsString());
        }
        line.append(" tags ").append(entity.getScoreboardTags());
        if (entity instanceof TextDisplay text) {
            line.append(" text ").append(ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(text.text())).replace('\n', '/'));
        }
        return line.toString();
    }

    private void printPlayer(Player player) {
        String name = player.getName();
        server.print(name + " location: " + player.getLocation() + " " + player.getWorld().getName());
        server.print(String.format("%s state: %s health %.1f/%.1f food %d walk %.2f allowFlight %s flying %s",
                name, player.getGameMode(), player.getHealth(), player.getMaxHealth(), player.getFoodLevel(), player.getWalkSpeed(), player.getAllowFlight(), player.isFlying()));
        server.print(name + " velocity: " + player.getVelocity());
        server.print(name + " effects: " + player.getActivePotionEffects().stream().map(effect -> effect.getType().name() + " " + effect.getAmplifier()).collect(Collectors.joining(", ")));
        ItemStack[] contents = player.getInventory().getContents();
        server.print(ChatColor.stripColor(name + " inventory: " + IntStream.range(0, contents.length).filter(slot -> contents[slot] != null)
                .mapToObj(slot -> slot + "=" + contents[slot]).collect(Collectors.joining(", "))
                + " | armor " + Arrays.stream(player.getInventory().getArmorContents()).filter(Objects::nonNull).toList()
                + " | offhand " + player.getInventory().getItemInOffHand() + " | held " + player.getInventory().getHeldItemSlot()));
    }
}
