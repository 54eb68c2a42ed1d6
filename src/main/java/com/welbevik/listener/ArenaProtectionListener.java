/*
 * Cancels Bukkit events that would let anyone alter the arena region, and locks down players in a
 * run so they cannot change inventory, take damage, heal, lose hunger or run unrelated commands.
 * Two checks drive most handlers: arenaManager.contains for location and block protection, and
 * gameManager.isPlaying for per-player lockdown. Two inputs are redirected to game actions instead
 * of being simply blocked: flight toggles become dash presses, and player-on-player hits with a
 * duel strike item in the main hand become duel strike uses. The mob spawn settings are read from
 * the plugin config on every spawn event.
 */
package com.welbevik.listener;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.arena.ArenaManager;
import com.welbevik.game.GameManager;
import com.welbevik.game.RunDuelStrike;
import com.welbevik.game.RunShield;

import org.bukkit.block.Block;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;

public final class ArenaProtectionListener implements Listener {
    private final GeometryDashPlugin plugin;
    private final ArenaManager arenaManager;
    private final GameManager gameManager;

    public ArenaProtectionListener(GeometryDashPlugin plugin, ArenaManager arenaManager, GameManager gameManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.gameManager = gameManager;
    }

    /**
     * Breaking a block inside the arena is cancelled whether or not the player is in a run.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (isArenaBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Uses the placed block's position, so placing into the arena is cancelled even when the
     * player stands outside it.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isArenaBlock(event.getBlockPlaced())) {
            event.setCancelled(true);
        }
    }

    /**
     * The order of checks matters. For a player in a run, duel strike use is cancelled so the item
     * has no vanilla effect. Shield use returns early so the shield can be raised even inside the
     * arena. Any other interaction is cancelled when the player stands in the arena or clicks an
     * arena block.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // With no arena defined, interactions are never touched, including duel strike and shield
        // items.
        if (!arenaManager.hasArena()) {
            return;
        }
        if (gameManager.isPlaying(event.getPlayer().getUniqueId())) {
            if (RunDuelStrike.isDuelStrike(plugin, event.getItem())) {
                event.setCancelled(true);
                return;
            }
            if (RunShield.isRunShield(plugin, event.getItem())) {
                return;
            }
        }
        if (arenaManager.contains(event.getPlayer().getLocation()) || (event.getClickedBlock() != null && arenaManager.contains(event.getClickedBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Dropping is blocked for players in a run anywhere, and for anyone standing in the arena.
        if (isPlayingOrInArena(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && isPlayingOrInArena(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Every click in any inventory is cancelled while in a run, so the player's loadout cannot
        // be rearranged.
        if (event.getWhoClicked() instanceof Player player && gameManager.isPlaying(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player && gameManager.isPlaying(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // Blocking hand swaps keeps the run shield in the off hand, which is the only slot
        // isBlockingWithRunShield reads.
        if (gameManager.isPlaying(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at HIGHEST even on already-cancelled events, so it has the final say. Cancelling stops
     * real flight. When the game accepts the dash, flying is also forced off.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        if (gameManager.isPlaying(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            if (gameManager.handleDashPress(event.getPlayer())) {
                event.getPlayer().setFlying(false);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!gameManager.isPlaying(event.getPlayer().getUniqueId())) {
            return;
        }
        // Allowed commands are matched by lowercase prefix. For example, "/gparty invite x"
        // passes, while "/spawn" is cancelled unless it is a listed shortcut.
        String lower = event.getMessage().toLowerCase();
        if (!lower.startsWith("/geometrydash") && !lower.startsWith("/gparty") && !lower.startsWith("/gduel") && !lower.startsWith("/gmoney") && !isGeometryDashShortcut(lower)) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at LOWEST so it cancels the hit before other listeners see it. The strike only applies
     * when both players are in a run and the attacker holds a duel strike item in the main hand.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDuelStrikeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof Player target)) {
            return;
        }
        if (!gameManager.isPlaying(attacker.getUniqueId()) || !gameManager.isPlaying(target.getUniqueId())) {
            return;
        }
        if (!RunDuelStrike.isDuelStrike(plugin, attacker.getInventory().getItemInMainHand())) {
            return;
        }
        event.setCancelled(true);
        gameManager.useDuelStrike(attacker, target);
    }

    /**
     * Cancels all damage to players in a run, including entity hits that onDuelStrikeHit did not
     * cancel earlier.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && gameManager.isPlaying(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (event.getEntity() instanceof Player player && gameManager.isPlaying(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player player && gameManager.isPlaying(player.getUniqueId())) {
            event.setCancelled(true);
            event.setFoodLevel(20);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Protection defaults to on when the key is missing from the config.
        if (!plugin.getConfig().getBoolean("arena-protection.prevent-mob-spawns", true)) {
            return;
        }
        // Only Enemy mobs are blocked, so passive mobs still spawn near the arena.
        if (!(event.getEntity() instanceof Enemy)) {
            return;
        }
        // The padding defaults to 18 blocks around the arena when it is not configured.
        int padding = plugin.getConfig().getInt("arena-protection.mob-spawn-padding-blocks", 18);
        if (arenaManager.containsNearby(event.getLocation(), padding)) {
            event.setCancelled(true);
        }
    }

    private boolean isArenaBlock(Block block) {
        return arenaManager.contains(block);
    }

    private boolean isPlayingOrInArena(Player player) {
        return gameManager.isPlaying(player.getUniqueId()) || arenaManager.contains(player.getLocation());
    }

    private boolean isGeometryDashShortcut(String lowerCommand) {
        // Only the first whitespace-separated token is checked; for example, "/gdash now" yields
        // root "/gdash".
        String root = lowerCommand.split("\\s+", 2)[0];
        // Strip a "plugin:" namespace prefix so namespaced aliases are matched too
        int namespaceSep = root.indexOf(':');
        if (namespaceSep >= 0) {
            // For example, "/geometrydash:gme" becomes "/gme", keeping the leading slash so it
            // matches the case labels.
            root = "/" + root.substring(namespaceSep + 1);
        }
        // This is an exact match, unlike the prefix checks in onCommand, so "/gdashx" is not a
        // shortcut.
        return switch (root) {
            case "/g", "/gdash", "/gstart", "/gplay", "/ghelp", "/gguide", "/gpractice", "/gleave", "/gme", "/gtop",
                 "/gseason", "/gquests", "/gdaily", "/gachievements", "/gach", "/gcosmetics", "/gtrails", "/gshop",
                 "/gbuy", "/gstats", "/gstatus", "/gsettings", "/gspawn", "/gremove", "/greload", "/gdel",
                 "/gsetgeometrydash", "/gset" -> true;
            default -> false;
        };
    }
}
