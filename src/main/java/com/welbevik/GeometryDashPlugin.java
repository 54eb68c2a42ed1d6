/*
 * Boots the GeometryDash minigame on a Bukkit server. On enable it merges config defaults, builds
 * the managers in dependency order, gives one shared command object to five commands, registers
 * the event listeners, and starts the game ticker and the hologram task. On disable it shuts down
 * the game and hologram managers and then saves stats. The accessors return the manager instances
 * built here, so each is null until onEnable has assigned it.
 */
package com.welbevik;

import com.welbevik.arena.ArenaManager;
import com.welbevik.command.GeometryDashCommand;
import com.welbevik.duel.DuelManager;
import com.welbevik.game.GameManager;
import com.welbevik.listener.ArenaProtectionListener;
import com.welbevik.listener.PlayerQuitListener;
import com.welbevik.party.PartyManager;
import com.welbevik.player.PlayerStateManager;
import com.welbevik.shop.ShopGuiManager;
import com.welbevik.stats.StatsManager;
import com.welbevik.stats.TopHologramManager;

import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class GeometryDashPlugin extends JavaPlugin {

    private ArenaManager arenaManager;
    private PlayerStateManager playerStateManager;
    private StatsManager statsManager;
    private TopHologramManager topHologramManager;
    private GameManager gameManager;
    private PartyManager partyManager;
    private DuelManager duelManager;
    private ShopGuiManager shopGuiManager;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when no file exists yet. Copying
        // defaults and saving afterwards adds any keys that are missing from an existing file.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();

        // Construction order follows the constructor arguments: stats comes before holograms and
        // the shop, arena, state and stats come before the game manager, and the game manager
        // comes before the party and duel managers.
        this.playerStateManager = new PlayerStateManager();
        this.statsManager = new StatsManager(this);
        this.topHologramManager = new TopHologramManager(this, statsManager);
        this.arenaManager = new ArenaManager(this);
        this.gameManager = new GameManager(this, arenaManager, playerStateManager, statsManager);
        this.partyManager = new PartyManager(this, gameManager);
        this.duelManager = new DuelManager(this, gameManager);
        this.shopGuiManager = new ShopGuiManager(this, statsManager);

        // One object handles execution and tab completion for all five commands, so any difference
        // between commands depends on what Bukkit passes to it.
        GeometryDashCommand command = new GeometryDashCommand(
                this,
                arenaManager,
                gameManager,
                statsManager,
                topHologramManager,
                partyManager,
                duelManager,
                shopGuiManager
        );
        // getCommand returns null for a command not declared in plugin.yml, and requireNonNull
        // turns that into an immediate failure during enable instead of a silent skip.
        Objects.requireNonNull(getCommand("setgeometrydash")).setExecutor(command);
        Objects.requireNonNull(getCommand("setgeometrydash")).setTabCompleter(command);
        Objects.requireNonNull(getCommand("geometrydash")).setExecutor(command);
        Objects.requireNonNull(getCommand("geometrydash")).setTabCompleter(command);
        Objects.requireNonNull(getCommand("gparty")).setExecutor(command);
        Objects.requireNonNull(getCommand("gparty")).setTabCompleter(command);
        Objects.requireNonNull(getCommand("gduel")).setExecutor(command);
        Objects.requireNonNull(getCommand("gduel")).setTabCompleter(command);
        Objects.requireNonNull(getCommand("gmoney")).setExecutor(command);
        Objects.requireNonNull(getCommand("gmoney")).setTabCompleter(command);

        getServer().getPluginManager().registerEvents(
                new ArenaProtectionListener(this, arenaManager, gameManager),
                this
        );
        getServer().getPluginManager().registerEvents(
                new PlayerQuitListener(gameManager, partyManager, duelManager),
                this
        );
        // The shop manager is itself the listener, so its GUI events reach it directly.
        getServer().getPluginManager().registerEvents(shopGuiManager, this);

        // Ticking and holograms start only after commands and listeners are registered.
        gameManager.startTicker();
        topHologramManager.start();
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows a failed or partial enable, where later
        // fields were never assigned.
        if (gameManager != null) {
            gameManager.shutdown();
        }
        if (topHologramManager != null) {
            topHologramManager.shutdown();
        }
        // Saving comes after both shutdowns, so the save includes any stats changes made while the
        // game manager shut down.
        if (statsManager != null) {
            statsManager.save();
        }
    }

    public ArenaManager arenaManager() {
        return arenaManager;
    }

    public PlayerStateManager playerStateManager() {
        return playerStateManager;
    }

    public StatsManager statsManager() {
        return statsManager;
    }

    public TopHologramManager topHologramManager() {
        return topHologramManager;
    }

    public GameManager gameManager() {
        return gameManager;
    }

    public PartyManager partyManager() {
        return partyManager;
    }

    public DuelManager duelManager() {
        return duelManager;
    }

    public ShopGuiManager shopGuiManager() {
        return shopGuiManager;
    }
}
