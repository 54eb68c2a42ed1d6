/*
 * Runs a two-player, best-of-three obstacle duel inside one arena region, advanced by repeated
 * calls to tick(), which returns true once the session has finished. start() must come first: it
 * creates the boss bars and opens round one. Each round shows a countdown, then spawns obstacles
 * on a beat. Passed obstacles raise the live score of every runner still standing. The first
 * elimination ends the round and zeroes that runner's score, which is then appended to each
 * runner's history. After a transition delay the next round begins, and after the third round the
 * average scores decide a winner or a draw. Per-player state lives in DuelRunner entries keyed by
 * UUID, round-wide state lives in the session fields, and the externally called useDuelStrike and
 * handleDashPress check the same phase flags that tick maintains.
 */
package com.welbevik.game;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.arena.ArenaRegion;
import com.welbevik.player.PlayerStateManager;
import com.welbevik.util.BlockDisplayUtil;
import com.welbevik.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * The code reads playerUuids at indexes 0 and 1 and pairs each player with the other through
 * opponent(), so a session needs a list of two players.
 */
public final class DuelGameSession {
    /**
     * Rounds are numbered from 1. endRound increments the counter before the transition, so after
     * the third round it reads 4, and that is the value tick checks against this limit to finish
     * the duel.
     */
    private static final int MAX_ROUNDS = 3;

    private final GeometryDashPlugin plugin;
    private final ArenaRegion region;
    private final PlayerStateManager stateManager;
    private final ObstacleManager obstacleManager;
    /**
     * Fixed player order taken from the constructor list. Index 0 is the "first" name in every
     * score line and gets the left start spot, and onlinePlayers returns players in this order.
     */
    private final List<UUID> playerUuids;
    /**
     * Names are captured at construction, so results and boss bars can still show a player who
     * later goes offline.
     */
    private final Map<UUID, String> names = new LinkedHashMap<>();
    private final Map<UUID, DuelRunner> runners = new HashMap<>();
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * Obstacles currently in the arena, moved and collision-checked once per active tick and
     * removed when they report shouldRemove.
     */
    private final List<Obstacle> activeObstacles = new ArrayList<>();
    /**
     * Follow-up obstacles queued by spawnBeat, each counting down its own delay before it joins
     * activeObstacles.
     */
    private final List<PendingSpawn> pendingSpawns = new ArrayList<>();
    private final DuelUpgradeProfile upgrades;
    /**
     * These settings are read from the config once, at construction. Speed and beat interval are
     * different: startRound re-reads them each round because play changes them.
     */
    private final int betweenRoundTicks;
    private final int minBeatInterval;
    private final double maxSpeed;
    private final double speedIncreasePerLevel;
    private final double damagePerHit;
    private final int invulnerabilityTicksAfterHit;
    private final double greenLaunchY;
    private final double greenLaunchZ;
    private final double hitKnockbackY;
    private final double hitKnockbackZ;
    private final boolean jumpBoostEnabled;
    private final int jumpBoostAmplifier;
    private final boolean speedBoostEnabled;
    private final float movementSpeedMultiplier;
    private final float maxWalkSpeed;
    private final float soundVolume;
    private final Sound passSound;
    private final Sound failSound;
    private final Sound jumpSound;
    private final Sound levelSound;
    private final Sound[] rhythmSounds;
    private final int firstObstacleDelayTicks;
    private final int countdownStartTicks;
    private final int strikeChargesPerRound;
    private final double strikeKnockbackY;
    private final double strikeKnockbackZ;
    private final int strikeCooldownTicks;
    private final int slideDashWindowTicks;
    private final int slideDashCooldownTicks;
    private final double slideDashPower;
    private final double slideDashY;

    private int round = 1;
    /**
     * Per-round tick counter, reset by startRound. It also advances during the countdown, which is
     * why the first beat is rescheduled relative to it when the countdown ends.
     */
    private int tick;
    /**
     * Tick at which spawnBeat next fires. After each beat it moves ahead by the current
     * beatInterval.
     */
    private int nextBeatTick;
    private int beatInterval;
    private int countdownTicksRemaining;
    /**
     * Remaining ticks of the pause between rounds. While it is above zero, tick only counts it
     * down and refreshes the boss bars.
     */
    private int transitionTicks;
    private int level;
    private int passedObstacles;
    private int rhythmIndex;
    private int scoreDisplayTick;
    private double speed;
    /**
     * Set once the whole duel is over, by forceEnd or finishDuel. After that tick returns true
     * immediately.
     */
    private boolean ended;
    /**
     * True from the first elimination of a round until the next startRound. It blocks further
     * eliminations, strikes and dashes for that round.
     */
    private boolean roundEnding;
    /**
     * Floating score text spawned in the first round and kept across rounds. cleanupRuntimeObjects
     * removes it.
     */
    private TextDisplay scoreDisplay;

    public DuelGameSession(GeometryDashPlugin plugin, ArenaRegion region, PlayerStateManager stateManager, ObstacleManager obstacleManager, List<Player> players, DuelUpgradeProfile upgrades) {
        this.plugin = plugin;
        this.region = region;
        this.stateManager = stateManager;
        this.obstacleManager = obstacleManager;
        this.upgrades = upgrades;
        // The mapped list from toList() is unmodifiable, and it fixes the player order used
        // everywhere else.
        this.playerUuids = players.stream().map(OfflinePlayer::getUniqueId).toList();
        for (Player player : players) {
            names.put(player.getUniqueId(), player.getName());
            runners.put(player.getUniqueId(), new DuelRunner());
        }

        // The pause between rounds is never shorter than 20 ticks, whatever the config says.
        this.betweenRoundTicks = Math.max(20, plugin.getConfig().getInt("duel.between-round-ticks", 80));
        this.speed = plugin.getConfig().getDouble("settings.start-speed", 0.18);
        this.maxSpeed = plugin.getConfig().getDouble("settings.max-speed", 0.55);
        this.speedIncreasePerLevel = plugin.getConfig().getDouble("settings.speed-increase-per-level", 0.025);
        this.beatInterval = plugin.getConfig().getInt("settings.beat-interval-ticks", 32);
        this.minBeatInterval = plugin.getConfig().getInt("settings.min-beat-interval-ticks", 16);
        this.damagePerHit = plugin.getConfig().getDouble("settings.damage-per-hit", 2.0);
        this.invulnerabilityTicksAfterHit = plugin.getConfig().getInt("settings.invulnerability-ticks-after-hit", 12);
        this.greenLaunchY = plugin.getConfig().getDouble("settings.green-launch-y", 0.92);
        this.greenLaunchZ = plugin.getConfig().getDouble("settings.green-launch-z", 0.26);
        this.hitKnockbackY = plugin.getConfig().getDouble("settings.hit-knockback-y", 0.18);
        this.hitKnockbackZ = plugin.getConfig().getDouble("settings.hit-knockback-z", -0.48);
        this.jumpBoostEnabled = plugin.getConfig().getBoolean("settings.jump-boost-enabled", true);
        this.jumpBoostAmplifier = Math.max(0, plugin.getConfig().getInt("settings.jump-boost-amplifier", 0));
        this.speedBoostEnabled = plugin.getConfig().getBoolean("settings.speed-boost-enabled", true);
        this.movementSpeedMultiplier = (float) plugin.getConfig().getDouble("settings.movement-speed-multiplier", 1.5);
        this.maxWalkSpeed = (float) plugin.getConfig().getDouble("settings.max-walk-speed", 0.30);
        this.soundVolume = (float) plugin.getConfig().getDouble("settings.sound-volume", 0.8);
        this.passSound = sound("sounds.pass", Sound.BLOCK_ANVIL_LAND);
        this.failSound = sound("sounds.fail", Sound.BLOCK_ANVIL_DESTROY);
        this.jumpSound = sound("sounds.jump", Sound.ENTITY_SLIME_JUMP);
        this.levelSound = sound("sounds.new-best", Sound.ENTITY_PLAYER_LEVELUP);
        // Only the first rhythm sound comes from the config. The bass and hat sounds are fixed,
        // and spawnBeat cycles through all three in order.
        this.rhythmSounds = new Sound[] {sound("sounds.beat", Sound.BLOCK_NOTE_BLOCK_BASEDRUM), Sound.BLOCK_NOTE_BLOCK_BASS, Sound.BLOCK_NOTE_BLOCK_HAT};
        this.firstObstacleDelayTicks = Math.max(1, plugin.getConfig().getInt("settings.first-obstacle-delay-ticks", 18));
        // The countdown is stored in ticks: the default 3 seconds gives 60 ticks. With the
        // countdown disabled, or set to 0 seconds, the round starts with no countdown at all.
        this.countdownStartTicks = plugin.getConfig().getBoolean("settings.countdown-enabled", true) ? Math.max(0, plugin.getConfig().getInt("settings.start-countdown-seconds", 3)) * 20 : 0;

        this.strikeChargesPerRound = Math.max(1, plugin.getConfig().getInt("duel.strike-charges-per-round", 1));
        this.strikeKnockbackY = plugin.getConfig().getDouble("duel.strike-knockback-y", 0.25);
        this.strikeKnockbackZ = plugin.getConfig().getDouble("duel.strike-knockback-z", -0.65);
        this.strikeCooldownTicks = Math.max(0, plugin.getConfig().getInt("duel.strike-cooldown-ticks", 40));
        // The double-tap window is at least 2 ticks and the dash cooldown at least 1 tick, so a
        // bad config value cannot turn the dash into a single-tap or spammable action.
        this.slideDashWindowTicks = Math.max(2, plugin.getConfig().getInt("shop.effects.slide-dash-double-tap-window-ticks", 8));
        this.slideDashCooldownTicks = Math.max(1, plugin.getConfig().getInt("shop.effects.slide-dash-cooldown-ticks", 65));
        this.slideDashPower = Math.max(0.2, plugin.getConfig().getDouble("shop.effects.slide-dash-power", 1.25));
        this.slideDashY = plugin.getConfig().getDouble("shop.effects.slide-dash-y", 0.05);
    }

    public List<UUID> playerUuids() {
        // Returns a copy, so callers cannot change the session's player list.
        return List.copyOf(playerUuids);
    }

    public void start() {
        // Boss bars must exist before startRound runs, because updateBossBars skips players who
        // have no bar.
        createBossBars();
        startRound();
    }

    /**
     * Returns true when the session is over and false while it should keep being ticked. The order
     * of phases matters: presence check, then between-round pause, then arena bounds, then
     * countdown, then timers, obstacles, beat, displays and round end.
     */
    public boolean tick() {
        if (ended) {
            return true;
        }

        List<Player> players = onlinePlayers();
        // If any duel player is offline, the whole duel ends with QUIT. The remaining online
        // player, if there is one, is passed as the cause.
        if (players.size() != playerUuids.size()) {
            forceEnd(players.isEmpty() ? null : players.get(0), GameSession.EndReason.QUIT, true);
            return true;
        }

        // During the between-round pause there are no bounds checks and no obstacles. With the
        // default of 80, this branch runs 80 times before the next round starts or the duel
        // finishes.
        if (transitionTicks > 0) {
            transitionTicks--;
            updateBossBars();
            if (transitionTicks == 0) {
                if (round > MAX_ROUNDS) {
                    finishDuel();
                    return true;
                }
                startRound();
            }
            return false;
        }

        // Bounds are checked before the countdown branch, so leaving the arena during the
        // countdown also eliminates a player. Dropping more than 5 blocks below the region origin
        // counts as leaving.
        for (Player player : players) {
            DuelRunner runner = runners.get(player.getUniqueId());
            if (runner.eliminated) {
                confineSpectator(player);
                continue;
            }
            if (!region.contains(player.getLocation()) || player.getLocation().getY() < region.originY() - 5.0) {
                eliminate(player, GameSession.EndReason.LEFT_ARENA);
            }
        }
        // An elimination from leaving the arena closes the round before tick is advanced, so no
        // obstacle moves or beat spawns in that tick.
        if (anyEliminated()) {
            endRound();
            return false;
        }

        tick++;

        if (countdownTicksRemaining > 0) {
            handleCountdown(players);
            updateBossBars();
            return false;
        }

        // Every runner's timers tick down here, including an eliminated runner's. This happens
        // only after the countdown, so timers freeze during it.
        for (DuelRunner runner : runners.values()) {
            if (runner.invulnerabilityTicks > 0) {
                runner.invulnerabilityTicks--;
            }
            if (runner.hitTicks > 0) {
                runner.hitTicks--;
            }
            if (runner.strikeCooldownTicks > 0) {
                runner.strikeCooldownTicks--;
            }
            if (runner.slideDashCooldownRemaining > 0) {
                runner.slideDashCooldownRemaining--;
            }
        }

        // Follow-ups are spawned before the move pass, so a follow-up that becomes due this tick
        // moves in this same tick. Obstacles from spawnBeat first move on the next tick.
        processPendingSpawns();
        moveAndCheckObstacles(players);

        // No new beat is spawned once an obstacle has eliminated someone in this tick.
        if (!anyEliminated() && tick >= nextBeatTick) {
            spawnBeat(players);
            nextBeatTick = tick + beatInterval;
        }

        updateDisplays();
        sendStatus(players);
        updateBossBars();

        // The round is closed only after the displays and boss bars have shown this tick's live
        // scores. endRound then records those scores and zeroes them.
        if (anyEliminated()) {
            endRound();
        }
        return false;
    }

    /**
     * Can be called more than once: after the first call it just returns true. Runtime objects are
     * removed before players are messaged and, if restore is set, handed back to the state
     * manager.
     */
    public boolean forceEnd(Player cause, GameSession.EndReason reason, boolean restore) {
        if (ended) {
            return true;
        }
        ended = true;
        cleanupRuntimeObjects();

        for (UUID uuid : playerUuids) {
            Player player = Bukkit.getPlayer(uuid);
            // When Bukkit.getPlayer cannot find a player by UUID, the Player passed as cause is
            // used, so that player still gets the title and the restore.
            if (player == null && cause != null && cause.getUniqueId().equals(uuid)) {
                player = cause;
            }
            if (player != null) {
                player.sendTitle(ChatColor.RED + "Duel ended", ChatColor.GRAY + reason.name(), 5, 35, 8);
                if (restore) {
                    stateManager.restore(player);
                }
            }
        }

        removeBossBars();
        return true;
    }

    private void startRound() {
        // Obstacles and pending follow-ups from the previous round are cleared before the round
        // state is reset.
        cleanupRoundObjects();
        roundEnding = false;
        tick = 0;
        level = 1;
        passedObstacles = 0;
        // Speed goes back to the start speed every round, so speed gains from earlier rounds do
        // not carry over.
        speed = plugin.getConfig().getDouble("settings.start-speed", 0.18);
        if (upgrades.focusDriveLevel() > 0) {
            // Example: Focus Drive level 3 at the default 0.04 gives 1 - 0.12 = 0.88, so the start
            // speed 0.18 becomes 0.1584. The floor of 0.76 caps the reduction from level 6 upward
            // at the default rate.
            double focusMultiplier = Math.max(0.76, 1.0 - (upgrades.focusDriveLevel() * plugin.getConfig().getDouble("shop.effects.focus-speed-reduction-per-level", 0.04)));
            speed *= focusMultiplier;
        }
        beatInterval = plugin.getConfig().getInt("settings.beat-interval-ticks", 32);
        // This is only the first-beat time when there is no countdown. Otherwise handleCountdown
        // resets it once the countdown reaches zero.
        nextBeatTick = firstObstacleDelayTicks;
        countdownTicksRemaining = countdownStartTicks;

        for (DuelRunner runner : runners.values()) {
            runner.roundScore = 0;
            runner.eliminated = false;
            runner.invulnerabilityTicks = 0;
            runner.hitTicks = 0;
            // Shield charges are refilled to the shield level each round. Strike charges are
            // refilled to the configured count only when the strike upgrade is owned.
            runner.shieldCharges = upgrades.shieldLevel();
            runner.strikeCharges = upgrades.duelStrikeLevel() > 0 ? strikeChargesPerRound : 0;
            runner.strikeCooldownTicks = 0;
            // Half of Integer.MIN_VALUE keeps "tick - lastDashPressTick" from overflowing while
            // still being far larger than any dash window. So the first press of a round only
            // records a tick and never counts as the second tap of a double tap.
            runner.lastDashPressTick = Integer.MIN_VALUE / 2;
            runner.slideDashCooldownRemaining = 0;
        }

        List<Player> players = onlinePlayers();
        // The index decides the start spot: index 0 goes left of the origin, and any other index
        // goes to the right.
        for (int i = 0; i < players.size(); i++) {
            preparePlayer(players.get(i), i);
        }

        // The score text is spawned only when it is missing, so it is created once and reused with
        // updated text in later rounds.
        if (scoreDisplay == null) {
            scoreDisplay = BlockDisplayUtil.spawnText(region.relative(0.5, 4.0, 2.5), Component.text("Duel Round " + round, NamedTextColor.AQUA));
        }

        for (Player player : players) {
            player.sendTitle(ChatColor.AQUA + "Duel Round " + round, ChatColor.GRAY + "Best of " + MAX_ROUNDS, 5, 35, 8);
            play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.5f);
        }
    }

    private void preparePlayer(Player player, int index) {
        Location start = region.startLocation();
        // Example: with region originX 100, the first player stands at X 99 and the second at X
        // 102.
        start.setX(region.originX() + (index == 0 ? -1.0 : 2.0));
        player.teleport(start);

        // The inventory, armor and off hand are emptied so that only the duel items granted below
        // are held. The strike item goes in hotbar slot 0, which is also selected.
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        if (upgrades.shieldLevel() > 0) {
            player.getInventory().setItemInOffHand(RunShield.create(plugin, upgrades.shieldLevel()));
        }
        if (upgrades.duelStrikeLevel() > 0) {
            player.getInventory().setItem(0, RunDuelStrike.create(plugin, strikeChargesPerRound));
        }
        player.getInventory().setHeldItemSlot(0);
        player.setGameMode(GameMode.ADVENTURE);
        // Flight is allowed only when Slide Dash is owned. setFlying(false) still keeps the player
        // on the ground at the start.
        player.setAllowFlight(upgrades.slideDashLevel() > 0);
        player.setFlying(false);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        if (jumpBoostEnabled) {
            // The duration of Integer.MAX_VALUE keeps jump boost on for the whole round. The three
            // false flags make the effect non-ambient and hide its particles and icon.
            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, Integer.MAX_VALUE, jumpBoostAmplifier, false, false, false));
        }
        if (speedBoostEnabled) {
            // Walk speed is scaled from the player's current value, then clamped. Example: 0.2
            // times 1.5 gives 0.3, which equals the default cap of 0.30.
            player.setWalkSpeed(clampWalkSpeed(player.getWalkSpeed() * movementSpeedMultiplier));
        }
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
        applyRunHealth(player);
        player.updateInventory();
    }

    private void handleCountdown(List<Player> players) {
        // Rounds up to whole seconds: 60 remaining ticks gives (60 + 19) / 20 = 3, and 40 gives 2.
        // The title fires only on multiples of 20, so it shows 3, 2 and 1.
        int seconds = Math.max(1, (countdownTicksRemaining + 19) / 20);
        if (countdownTicksRemaining % 20 == 0) {
            for (Player player : players) {
                player.sendTitle(ChatColor.YELLOW + String.valueOf(seconds), ChatColor.GRAY + "Duel starts", 0, 20, 0);
                play(player, Sound.BLOCK_NOTE_BLOCK_HAT, soundVolume, 1.2f);
            }
        }
        countdownTicksRemaining--;
        if (countdownTicksRemaining == 0) {
            // The first obstacle is scheduled relative to the tick at which the countdown ends.
            // Without this, the round's ticks would already have passed the start-of-round
            // nextBeatTick.
            nextBeatTick = tick + firstObstacleDelayTicks;
            for (Player player : players) {
                player.sendTitle(ChatColor.GREEN + "GO!", ChatColor.GRAY + "Outscore your opponent", 0, 18, 4);
                play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.6f);
            }
        }
    }

    /**
     * Each follow-up is decremented first and spawned once it reaches zero or below. A delay of 1,
     * 0 or a negative number therefore spawns on the first call after it was queued.
     */
    private void processPendingSpawns() {
        Iterator<PendingSpawn> iterator = pendingSpawns.iterator();
        while (iterator.hasNext()) {
            PendingSpawn pendingSpawn = iterator.next();
            pendingSpawn.ticksRemaining--;
            if (pendingSpawn.ticksRemaining <= 0) {
                activeObstacles.add(obstacleManager.spawn(region, pendingSpawn.pattern, plugin.getConfig()));
                iterator.remove();
            }
        }
    }

    private void moveAndCheckObstacles(List<Player> players) {
        Iterator<Obstacle> iterator = activeObstacles.iterator();
        while (iterator.hasNext()) {
            Obstacle obstacle = iterator.next();
            // Each obstacle moves by the round's current speed before collisions are checked, so
            // hits are tested against the new position.
            obstacle.move(speed);

            for (Player player : players) {
                DuelRunner runner = runners.get(player.getUniqueId());
                if (runner.eliminated) {
                    continue;
                }
                // A green hit and a damage hit are checked independently, so one obstacle can both
                // launch and damage a player in the same tick.
                if (obstacle.intersectsGreen(player)) {
                    launchPlayer(player);
                }
                if (obstacle.intersectsBlue(player) || obstacle.intersectsDuck(player)) {
                    damagePlayer(player, runner);
                    // Once a hit eliminates someone, the pass stops at once. Later obstacles
                    // neither move nor score, and this obstacle is not scored or removed in this
                    // tick.
                    if (roundEnding) {
                        return;
                    }
                }
            }

            // Every runner still in the round scores for each passed obstacle, so both players'
            // scores rise together until someone is eliminated and loses the round's score.
            if (obstacle.shouldScore()) {
                // markScored keeps the same obstacle from scoring again on later ticks.
                obstacle.markScored();
                passedObstacles++;
                for (DuelRunner runner : runners.values()) {
                    if (!runner.eliminated) {
                        runner.roundScore++;
                    }
                }
                handleObstaclePassed(players);
            }

            // Removal is separate from scoring, so an obstacle can stay in the list after it has
            // scored until it reports shouldRemove.
            if (obstacle.shouldRemove()) {
                obstacle.remove();
                iterator.remove();
            }
        }
    }

    private void spawnBeat(List<Player> players) {
        for (Player player : players) {
            // rhythmIndex is never reset between rounds, so the three sounds keep cycling across
            // the whole duel.
            play(player, rhythmSounds[rhythmIndex % rhythmSounds.length], soundVolume, 1.0f);
        }
        rhythmIndex++;

        // The pattern depends on the current level. A follow-up pattern is queued with its own
        // delay rather than being spawned now.
        ObstaclePattern pattern = obstacleManager.choosePattern(level, plugin.getConfig());
        activeObstacles.add(obstacleManager.spawn(region, pattern, plugin.getConfig()));
        if (pattern.hasFollowUp()) {
            pendingSpawns.add(new PendingSpawn(pattern.followUp(), pattern.followUpDelayTicks()));
        }
    }

    private void handleObstaclePassed(List<Player> players) {
        for (Player player : players) {
            DuelRunner runner = runners.get(player.getUniqueId());
            if (!runner.eliminated) {
                play(player, passSound, 0.8f, 1.2f);
            }
        }

        // Every fifth passed obstacle of the round raises the level. Example in the EASY tier at
        // defaults: speed 0.18 becomes 0.205, capped at maxSpeed, and the beat interval drops from
        // 32 to 31, never below minBeatInterval.
        if (passedObstacles % 5 == 0) {
            DifficultyTier before = DifficultyTier.fromLevel(plugin.getConfig(), level);
            level++;
            DifficultyTier after = DifficultyTier.fromLevel(plugin.getConfig(), level);
            speed = Math.min(maxSpeed, speed + speedIncreaseFor(after));
            beatInterval = Math.max(minBeatInterval, beatInterval - beatDropFor(after));
            for (Player player : players) {
                if (runners.get(player.getUniqueId()).eliminated) {
                    continue;
                }
                play(player, levelSound, 0.6f, 1.5f);
                // The tier title is shown only when the new level crosses into a different tier,
                // while the level sound plays on every level-up.
                if (after != before) {
                    player.sendTitle(after.chatColor() + after.displayName(plugin.getConfig()), ChatColor.GRAY + "Duel level " + level, 5, 28, 8);
                }
            }
        }
    }

    private void launchPlayer(Player player) {
        Vector velocity = player.getVelocity();
        // Each Green Booster level adds at least 0.18 upward. Example: level 2 at defaults gives
        // 0.92 + 0.36 = 1.28 Y, and Z stays 0.26 because the per-level Z default is 0.0.
        double boostPerLevel = Math.max(0.18, plugin.getConfig().getDouble("shop.effects.green-boost-y-per-level", 0.18));
        double launchY = greenLaunchY + (upgrades.greenBoosterLevel() * boostPerLevel);
        double launchZ = greenLaunchZ + (upgrades.greenBoosterLevel() * plugin.getConfig().getDouble("shop.effects.green-boost-z-per-level", 0.0));
        // Keeps 40% of the player's sideways X velocity and replaces Y and Z with the launch
        // values.
        player.setVelocity(new Vector(velocity.getX() * 0.4, launchY, launchZ));
        play(player, jumpSound, soundVolume, 1.0f);
        play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.4f);
        player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0.0, 0.35, 0.0), 18, 0.45, 0.15, 0.45, 0.04);
    }

    /**
     * Returns true in every branch. Checks run in a fixed order: phase, caster, charges, cooldown,
     * then target. A charge is spent only after all of them pass.
     */
    public boolean useDuelStrike(Player player, Player target) {
        if (ended || transitionTicks > 0 || countdownTicksRemaining > 0) {
            player.sendActionBar(Component.text("Duel Strike is not ready yet.", NamedTextColor.RED));
            return true;
        }
        // A strike during a round that is ending is ignored without any message.
        if (roundEnding) {
            return true;
        }
        DuelRunner runner = runners.get(player.getUniqueId());
        if (runner == null || runner.eliminated) {
            return true;
        }
        if (runner.strikeCharges <= 0) {
            player.sendActionBar(Component.text("No Duel Strike charges left.", NamedTextColor.RED));
            return true;
        }
        if (runner.strikeCooldownTicks > 0) {
            player.sendActionBar(Component.text("Duel Strike cooldown: " + String.format("%.1f", runner.strikeCooldownTicks / 20.0) + "s", NamedTextColor.RED));
            return true;
        }

        UUID opponentUuid = opponent(player.getUniqueId());
        // The target must be the caster's own duel opponent. A null target or any other player
        // gets the same refusal.
        if (target == null || !target.getUniqueId().equals(opponentUuid)) {
            player.sendActionBar(Component.text("Duel Strike only works on your duel opponent.", NamedTextColor.RED));
            return true;
        }
        if (!target.isOnline() || runners.get(target.getUniqueId()).eliminated) {
            player.sendActionBar(Component.text("No active opponent to strike.", NamedTextColor.RED));
            return true;
        }

        runner.strikeCharges--;
        runner.strikeCooldownTicks = strikeCooldownTicks;
        // Keeps the held item in step with the charges left. It is removed at zero, replaced when
        // the held item is not the strike item, and otherwise updated in place.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (runner.strikeCharges <= 0) {
            player.getInventory().setItemInMainHand(null);
        } else if (!RunDuelStrike.isDuelStrike(plugin, item)) {
            player.getInventory().setItemInMainHand(RunDuelStrike.create(plugin, runner.strikeCharges));
        } else {
            RunDuelStrike.update(plugin, item, runner.strikeCharges);
        }
        player.updateInventory();

        target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation().add(0.0, 1.0, 0.0), 24, 0.35, 0.45, 0.35, 0.08);
        play(player, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.35f, 1.7f);
        play(target, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, soundVolume, 0.9f);
        target.setVelocity(strikeVector(player, target));
        target.sendActionBar(Component.text(player.getName() + " used Duel Strike knockback!", NamedTextColor.RED));
        player.sendActionBar(Component.text("Duel Strike pushed " + target.getName() + "!", NamedTextColor.GREEN));
        return true;
    }

    /**
     * Returns false when Slide Dash does not apply in the current phase or for this player, and
     * true when the press was handled as part of a double tap.
     */
    public boolean handleDashPress(Player player) {
        if (ended || transitionTicks > 0 || countdownTicksRemaining > 0 || roundEnding || upgrades.slideDashLevel() <= 0) {
            return false;
        }
        DuelRunner runner = runners.get(player.getUniqueId());
        if (runner == null || runner.eliminated) {
            return false;
        }
        // Example with a window of 8: a press at tick 100 is recorded. A press at tick 106 (6 ≤ 8)
        // is the second tap, while a press at tick 109 (9 > 8) just records a new first tap.
        if (tick - runner.lastDashPressTick > slideDashWindowTicks) {
            runner.lastDashPressTick = tick;
            return true;
        }
        // Resetting after the second tap makes a third tap start a new pair. The cooldown check
        // comes after the reset, so a double tap blocked by cooldown still uses up the pair.
        runner.lastDashPressTick = Integer.MIN_VALUE / 2;
        if (runner.slideDashCooldownRemaining > 0) {
            player.sendActionBar(Component.text("Slide Dash cooldown: " + String.format("%.1f", runner.slideDashCooldownRemaining / 20.0) + "s", NamedTextColor.RED));
            return true;
        }
        triggerSlideDash(player, runner);
        return true;
    }

    private void triggerSlideDash(Player player, DuelRunner runner) {
        runner.slideDashCooldownRemaining = slideDashCooldownTicks;
        // Only the horizontal look direction is used. When the player looks almost straight up or
        // down it is near zero, and +Z is used instead.
        Vector direction = player.getLocation().getDirection();
        direction.setY(0.0);
        if (direction.lengthSquared() < 0.001) {
            direction = new Vector(0.0, 0.0, 1.0);
        }
        // Example at defaults: the unit direction is scaled to a horizontal speed of 1.25 with a
        // small upward Y of 0.05.
        direction.normalize().multiply(slideDashPower).setY(slideDashY);
        player.setVelocity(direction);
        play(player, Sound.ENTITY_PLAYER_ATTACK_SWEEP, soundVolume, 1.35f);
        player.spawnParticle(Particle.CLOUD, player.getLocation().add(0.0, 0.15, 0.0), 18, 0.35, 0.05, 0.35, 0.02);
        player.sendActionBar(Component.text("Slide Dash!", NamedTextColor.AQUA));
    }

    private void damagePlayer(Player player, DuelRunner runner) {
        // After a hit, further hits are ignored until invulnerabilityTicks runs out. hitTicks
        // keeps the hit message in the action bar for 16 ticks.
        if (runner.invulnerabilityTicks > 0 || runner.eliminated) {
            return;
        }
        runner.invulnerabilityTicks = invulnerabilityTicksAfterHit;
        runner.hitTicks = 16;
        World world = player.getWorld();
        // The particles spawn for every hit that gets past the invulnerability check, even one the
        // shield then blocks.
        world.spawnParticle(Particle.CRIT, player.getLocation().add(0.0, 1.0, 0.0), 14, 0.25, 0.35, 0.25, 0.02);
        world.spawnParticle(Particle.DAMAGE_INDICATOR, player.getLocation().add(0.0, 1.0, 0.0), 8, 0.2, 0.35, 0.2, 0.01);

        // A shield block needs both a charge and the player actively blocking with the run shield.
        // It costs one charge, deals no damage and gives a softer knockback of 50% up and 45%
        // back.
        if (runner.shieldCharges > 0 && RunShield.isBlockingWithRunShield(plugin, player)) {
            runner.shieldCharges--;
            RunShield.consume(plugin, player, runner.shieldCharges, upgrades.shieldLevel());
            play(player, Sound.BLOCK_ANVIL_LAND, soundVolume, 1.8f);
            player.setVelocity(new Vector(0.0, hitKnockbackY * 0.5, hitKnockbackZ * 0.45));
            return;
        }

        play(player, Sound.ENTITY_PLAYER_HURT, soundVolume, 1.0f);
        player.setVelocity(new Vector(0.0, hitKnockbackY, hitKnockbackZ));
        double newHealth = player.getHealth() - damagePerHit;
        // Health is never allowed to reach zero. Example: at 4 health a 2-point hit leaves 2, and
        // at 2 health the same hit would leave 0, so the player is set to 1 and eliminated instead
        // of dying.
        if (newHealth <= 0.0) {
            player.setHealth(1.0);
            eliminate(player, GameSession.EndReason.FAIL);
            return;
        }
        player.setHealth(Math.max(1.0, newHealth));
    }

    private void eliminate(Player player, GameSession.EndReason reason) {
        DuelRunner runner = runners.get(player.getUniqueId());
        // The roundEnding guard allows only one elimination per round. If both players are hit in
        // the same tick, only the first one processed loses the round and its score counts 0, and
        // the other keeps their score.
        if (runner == null || runner.eliminated || roundEnding || transitionTicks > 0) {
            return;
        }
        // The eliminated runner loses the round's score, and roundEnding stops other eliminations,
        // strikes and dashes until the next round.
        runner.eliminated = true;
        runner.roundScore = 0;
        roundEnding = true;
        setupSpectator(player);
        play(player, failSound, soundVolume, 0.9f);
        player.sendTitle(ChatColor.RED + "Eliminated", ChatColor.GRAY + "Next round starts soon", 5, 35, 8);
        player.sendMessage(ChatColor.RED + "You were eliminated from round " + round + " (" + reason.name() + ").");

        Player opponent = Bukkit.getPlayer(opponent(player.getUniqueId()));
        if (opponent != null && opponent.isOnline()) {
            opponent.sendTitle(ChatColor.GREEN + "Round won!", ChatColor.GRAY + player.getName() + " was eliminated", 5, 35, 8);
            opponent.sendMessage(ChatColor.GREEN + player.getName() + " was eliminated. You won round " + round + ".");
        }
    }

    private void setupSpectator(Player player) {
        // The eliminated player keeps adventure mode but loses items and effects, and is put
        // flying at the spectator point above the track.
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        player.setGameMode(GameMode.ADVENTURE);
        player.setAllowFlight(true);
        player.setFlying(true);
        player.teleport(spectatorLocation());
    }

    private void confineSpectator(Player player) {
        Location location = player.getLocation();
        double relX = location.getX() - region.originX();
        double relY = location.getY() - region.originY();
        double relZ = location.getZ() - region.originZ();
        // The allowed box, measured from the region origin, is X from -3.5 to 3.5, Z from 0 to
        // 16.8 and Y from 1 to 12. Outside it the player is sent back to the spectator point.
        if (relX < -3.5 || relX > 3.5 || relZ < 0.0 || relZ > 16.8 || relY < 1.0 || relY > 12.0) {
            player.teleport(spectatorLocation());
            player.setFlying(true);
        }
    }

    private Location spectatorLocation() {
        return region.relative(0.5, 6.4, 12.5);
    }

    private void endRound() {
        // Guards against recording a round twice: once the transition has started, further calls
        // do nothing.
        if (transitionTicks > 0) {
            return;
        }
        // Appends one entry per player for every finished round, so both histories always have the
        // same length.
        for (UUID uuid : playerUuids) {
            DuelRunner runner = runners.get(uuid);
            runner.roundScores.add(runner.roundScore);
        }

        List<Player> players = onlinePlayers();
        String firstName = names.get(playerUuids.get(0));
        String secondName = names.get(playerUuids.get(1));
        int first = runners.get(playerUuids.get(0)).roundScore;
        int second = runners.get(playerUuids.get(1)).roundScore;
        for (Player player : players) {
            player.sendMessage(ChatColor.AQUA + "Round " + round + ": " + ChatColor.WHITE + first + "/" + second);
            player.sendMessage(ChatColor.GRAY + firstName + " vs " + secondName);
            play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.25f);
        }

        // The live scores are recorded now, so between rounds the boss bars show the recorded
        // rounds only.
        runners.values().forEach(runner -> runner.roundScore = 0);
        cleanupRoundObjects();
        // Advances the round counter before the pause, so tick sees the next round's number when
        // the pause ends.
        round++;
        transitionTicks = betweenRoundTicks;
    }

    private Vector strikeVector(Player attacker, Player opponent) {
        // Pushes the opponent horizontally away from the attacker. If the two stand on the same
        // spot it falls back to the attacker's facing, and if that is vertical it falls back to
        // -Z.
        Vector vector = opponent.getLocation().toVector().subtract(attacker.getLocation().toVector());
        vector.setY(0.0);
        if (vector.lengthSquared() < 0.001) {
            vector = attacker.getLocation().getDirection().setY(0.0);
        }
        if (vector.lengthSquared() < 0.001) {
            vector = new Vector(0.0, 0.0, -1.0);
        }
        // The horizontal strength is the size of the Z setting, at least 0.1. At defaults that is
        // 0.65 sideways with 0.25 upward.
        double strength = Math.max(0.1, Math.abs(strikeKnockbackZ));
        return vector.normalize().multiply(strength).setY(strikeKnockbackY);
    }

    private void finishDuel() {
        ended = true;
        cleanupRuntimeObjects();

        UUID firstUuid = playerUuids.get(0);
        UUID secondUuid = playerUuids.get(1);
        double firstAverage = averageScore(firstUuid);
        double secondAverage = averageScore(secondUuid);
        // Both histories hold three entries here, so comparing averages ranks the players the same
        // way as comparing totals. Example: 12, 0, 7 (about 6.33) beats 5, 9, 3 (about 5.67), and
        // exactly equal averages give a draw with a null winner.
        UUID winner = firstAverage == secondAverage ? null : (firstAverage > secondAverage ? firstUuid : secondUuid);

        for (UUID uuid : playerUuids) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                continue;
            }
            sendFinalResults(player, firstAverage, secondAverage, winner);
            if (winner == null) {
                // On a draw both averages are equal, so showing the first player's average is
                // correct for either player.
                player.sendTitle(ChatColor.YELLOW + "Draw!", ChatColor.GRAY + "Average: " + format(firstAverage), 5, 55, 10);
            } else if (winner.equals(uuid)) {
                player.sendTitle(ChatColor.GREEN + "You won!", ChatColor.GRAY + "Average: " + format(winner.equals(firstUuid) ? firstAverage : secondAverage), 5, 55, 10);
                play(player, Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.0f);
            } else {
                player.sendTitle(ChatColor.RED + "You lost!", ChatColor.GRAY + "Average: " + format(uuid.equals(firstUuid) ? firstAverage : secondAverage), 5, 55, 10);
                play(player, Sound.BLOCK_ANVIL_DESTROY, 0.6f, 0.9f);
            }
            stateManager.restore(player);
        }
        removeBossBars();
    }

    private void sendFinalResults(Player player, double firstAverage, double secondAverage, UUID winner) {
        UUID firstUuid = playerUuids.get(0);
        UUID secondUuid = playerUuids.get(1);
        String firstName = names.get(firstUuid);
        String secondName = names.get(secondUuid);
        player.sendMessage(ChatColor.AQUA + "Duel Results");
        // Any round without a recorded score prints as 0, via scoreAt.
        for (int roundIndex = 0; roundIndex < MAX_ROUNDS; roundIndex++) {
            int first = scoreAt(firstUuid, roundIndex);
            int second = scoreAt(secondUuid, roundIndex);
            player.sendMessage(ChatColor.GRAY + "Round " + (roundIndex + 1) + ": " + ChatColor.WHITE + first + "/" + second);
            if (roundIndex == 0) {
                player.sendMessage(ChatColor.GRAY + firstName + " vs " + secondName);
            }
        }
        player.sendMessage(ChatColor.GRAY + "Average: " + ChatColor.WHITE + format(firstAverage) + "/" + format(secondAverage));
        player.sendMessage(ChatColor.GRAY + "Winner: " + ChatColor.WHITE + (winner == null ? "Draw" : names.get(winner)));
    }

    private void updateDisplays() {
        // Refreshes the floating text only on every fifth call that reaches it. It runs only
        // during active ticks, so the text stays unchanged through the countdown.
        if (scoreDisplay == null || ++scoreDisplayTick < 5) {
            return;
        }
        scoreDisplayTick = 0;
        UUID first = playerUuids.get(0);
        UUID second = playerUuids.get(1);
        scoreDisplay.text(Component.text("Duel Round " + round + "\n" + names.get(first) + ": " + runners.get(first).roundScore
                + " | " + names.get(second) + ": " + runners.get(second).roundScore, NamedTextColor.AQUA));
    }

    private void sendStatus(List<Player> players) {
        DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), level);
        for (Player player : players) {
            DuelRunner runner = runners.get(player.getUniqueId());
            if (runner.eliminated) {
                player.sendActionBar(Component.text("Spectating | Round " + round + " | Score " + runner.roundScore, NamedTextColor.GRAY));
                continue;
            }
            if (runner.hitTicks > 0) {
                // While hitTicks is above zero, the hit message replaces the normal status. The
                // hearts shown are the damage per hit, halved: 2.0 health shows as 1.
                player.sendActionBar(MessageUtil.component(plugin, "messages.hit-actionbar", "&cHit! - {hearts} hearts", Map.of("hearts", formatHearts(damagePerHit))));
                continue;
            }
            UUID opponent = opponent(player.getUniqueId());
            // The normal status shows the round, both live scores, the level and the tier name for
            // that level.
            player.sendActionBar(Component.text("Round " + round + " | You " + runner.roundScore + " | "
                    + names.get(opponent) + " " + runners.get(opponent).roundScore + " | Lvl "
                    + level + " " + tier.displayName(plugin.getConfig()), NamedTextColor.AQUA));
        }
    }

    private void createBossBars() {
        for (UUID uuid : playerUuids) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                continue;
            }
            BossBar bossBar = Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SOLID);
            bossBar.addPlayer(player);
            bossBar.setVisible(true);
            bossBars.put(uuid, bossBar);
        }
    }

    private void updateBossBars() {
        for (UUID uuid : playerUuids) {
            BossBar bossBar = bossBars.get(uuid);
            if (bossBar == null) {
                continue;
            }
            UUID opponent = opponent(uuid);
            // Totals combine the recorded rounds with the live round. Example: own 10 and other 5
            // give a sum of 15, a green bar and progress 10/15 ≈ 0.67. For the other player the
            // bar is red at the same 0.67.
            int own = totalScore(uuid) + runners.get(uuid).roundScore;
            int other = totalScore(opponent) + runners.get(opponent).roundScore;
            double progress;
            int sum = own + other;
            // A tie, including 0 to 0, shows a yellow bar at the midpoint, which also avoids
            // dividing by a zero sum.
            if (sum <= 0 || own == other) {
                bossBar.setColor(BarColor.YELLOW);
                progress = 0.5;
            } else if (own > other) {
                bossBar.setColor(BarColor.GREEN);
                progress = (double) own / sum;
            } else {
                bossBar.setColor(BarColor.RED);
                progress = (double) other / sum;
            }
            bossBar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
            bossBar.setTitle(names.get(uuid) + " " + own + " vs " + names.get(opponent) + " " + other + " | Round " + round + "/" + MAX_ROUNDS);
        }
    }

    private void removeBossBars() {
        for (BossBar bossBar : bossBars.values()) {
            bossBar.removeAll();
        }
        bossBars.clear();
    }

    private void cleanupRuntimeObjects() {
        // cleanupRoundObjects clears only round-scoped obstacles. This method also removes the
        // persistent score text, so it is used only when the duel ends.
        cleanupRoundObjects();
        if (scoreDisplay != null) {
            scoreDisplay.remove();
            scoreDisplay = null;
        }
    }

    private void cleanupRoundObjects() {
        for (Obstacle obstacle : activeObstacles) {
            obstacle.remove();
        }
        activeObstacles.clear();
        pendingSpawns.clear();
    }

    private boolean anyEliminated() {
        // True as soon as any runner is marked eliminated, which is what ends the round in tick.
        return runners.values().stream().anyMatch(runner -> runner.eliminated);
    }

    private List<Player> onlinePlayers() {
        List<Player> players = new ArrayList<>();
        for (UUID uuid : playerUuids) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    private UUID opponent(UUID uuid) {
        // Any UUID other than index 0 maps to index 0.
        return playerUuids.get(0).equals(uuid) ? playerUuids.get(1) : playerUuids.get(0);
    }

    private double averageScore(UUID uuid) {
        DuelRunner runner = runners.get(uuid);
        // With no recorded rounds the average falls back to 0.0.
        return runner.roundScores.stream().mapToInt(Integer::intValue).average().orElse(0.0);
    }

    private int totalScore(UUID uuid) {
        return runners.get(uuid).roundScores.stream().mapToInt(Integer::intValue).sum();
    }

    private int scoreAt(UUID uuid, int index) {
        List<Integer> scores = runners.get(uuid).roundScores;
        return index < scores.size() ? scores.get(index) : 0;
    }

    private String format(double value) {
        // Whole numbers print without decimals and everything else with one decimal: 3.0 becomes
        // "3" and 6.333 becomes "6.3".
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return String.valueOf((int) Math.rint(value));
        }
        return String.format("%.1f", value);
    }

    private double speedIncreaseFor(DifficultyTier tier) {
        // Harder tiers add a fixed bonus on top of the per-level increase. Example: HARD at the
        // default gives 0.025 + 0.005 = 0.03.
        return switch (tier) {
            case EASY, MEDIUM -> speedIncreasePerLevel;
            case HARD -> speedIncreasePerLevel + 0.005;
            case VERY_HARD -> speedIncreasePerLevel + 0.010;
            case EXTREME -> speedIncreasePerLevel + 0.015;
            case IMPOSSIBLE -> speedIncreasePerLevel + 0.020;
        };
    }

    private int beatDropFor(DifficultyTier tier) {
        // Number of ticks taken off the beat interval at each level-up in the given tier. Higher
        // tiers bring beats closer together faster.
        return switch (tier) {
            case EASY, MEDIUM, HARD -> 1;
            case VERY_HARD, EXTREME -> 2;
            case IMPOSSIBLE -> 3;
        };
    }

    private String formatHearts(double healthPoints) {
        // Health points are halved to hearts: 2.0 shows as "1" and 3.0 as "1.5".
        double hearts = healthPoints / 2.0;
        if (Math.abs(hearts - Math.rint(hearts)) < 0.001) {
            return String.valueOf((int) Math.rint(hearts));
        }
        return String.format("%.1f", hearts);
    }

    private void applyRunHealth(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // Example: two Extra Heart levels at the default 2.0 per level add 4 health, which is two
        // hearts.
        double extraHealth = upgrades.extraHeartLevel() * plugin.getConfig().getDouble("shop.effects.extra-heart-health-per-level", 2.0);
        if (maxHealth != null) {
            // Extra heart upgrades are added on top of the base max health the player had before
            // the duel, kept in round 1, and the player is then healed to full. The base value
            // never drops below 1.
            DuelRunner runner = runners.get(player.getUniqueId());
            if (round == 1) {
                runner.maxHealthBase = maxHealth.getBaseValue();
            }
            maxHealth.setBaseValue(Math.max(1.0, runner.maxHealthBase + extraHealth));
            player.setHealth(Math.max(1.0, maxHealth.getValue()));
        } else {
            // Without a max-health attribute the player is just healed to the reported maximum,
            // with no extra hearts.
            player.setHealth(player.getMaxHealth());
        }
        // Absorption is cleared so that only normal health counts toward elimination.
        player.setAbsorptionAmount(0.0);
    }

    private Sound sound(String path, Sound fallback) {
        // The config holds a Sound constant name. An unknown name makes valueOf throw, and the
        // fallback is used instead.
        String configured = plugin.getConfig().getString(path, fallback.name());
        try {
            return Sound.valueOf(configured);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    private void play(Player player, Sound sound, float volume, float pitch) {
        // Played at the player's own location through that player's playSound, so only that player
        // hears it.
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private float clampWalkSpeed(float value) {
        // Clamps the value to the range from 0 up to the smaller of maxWalkSpeed and 1.
        return Math.max(0.0f, Math.min(1.0f, Math.min(maxWalkSpeed, value)));
    }

    /**
     * Per-player duel state. roundScores gets one entry per finished round, and the other fields
     * are reset by startRound.
     */
    private static final class DuelRunner {
        private final List<Integer> roundScores = new ArrayList<>();
        private int roundScore;
        private double maxHealthBase;
        private int shieldCharges;
        private int strikeCharges;
        private int strikeCooldownTicks;
        /**
         * Same sentinel startRound uses, so even the first press of the first round counts as a
         * first tap.
         */
        private int lastDashPressTick = Integer.MIN_VALUE / 2;
        private int slideDashCooldownRemaining;
        private int invulnerabilityTicks;
        private int hitTicks;
        private boolean eliminated;
    }

    /**
     * A follow-up obstacle waiting to spawn. ticksRemaining is counted down by
     * processPendingSpawns.
     */
    private static final class PendingSpawn {
        private final ObstaclePattern pattern;
        private int ticksRemaining;

        private PendingSpawn(ObstaclePattern pattern, int ticksRemaining) {
            this.pattern = pattern;
            this.ticksRemaining = ticksRemaining;
        }
    }
}
