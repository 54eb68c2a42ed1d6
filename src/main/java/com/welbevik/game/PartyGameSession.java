/*
 * Runs one cooperative obstacle run for a group of players who share a single score, level, speed
 * and obstacle stream. The constructor reads tuning values from the plugin config and builds a
 * RunnerState per player from their shop upgrades. start() places and equips the players, and each
 * call to tick() advances the run by one step, returning true once the session has ended. A step
 * runs the countdown first, then moves obstacles, applies green launches and blue or duck hits,
 * scores passed obstacles, spawns beat obstacles on a schedule and refreshes the displays.
 * forceEnd is the one exit path: it tears down obstacles, records stats and rewards per runner,
 * and can restore each player's saved state. handleDashPress is driven from outside and implements
 * the double-tap slide dash.
 */
package com.welbevik.game;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.arena.ArenaRegion;
import com.welbevik.cosmetic.CosmeticTrail;
import com.welbevik.player.PlayerStateManager;
import com.welbevik.shop.ShopUpgrade;
import com.welbevik.stats.StatsManager;
import com.welbevik.util.BlockDisplayUtil;
import com.welbevik.util.MessageUtil;

import java.util.ArrayList;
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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class PartyGameSession {

    private final GeometryDashPlugin plugin;
    private final ArenaRegion region;
    private final PlayerStateManager stateManager;
    private final StatsManager statsManager;
    private final ObstacleManager obstacleManager;
    /**
     * Insertion order is kept, so onlinePlayers lists players in join order and players.get(0) is
     * the earliest-joined player still online. The map's size is the expected head count, and
     * tick() ends the whole session when fewer runners are online.
     */
    private final Map<UUID, RunnerState> runners = new LinkedHashMap<>();
    /**
     * Obstacles currently moving through the arena. Each leaves this list only through remove()
     * plus Iterator.remove, or through the bulk clear in forceEnd.
     */
    private final List<Obstacle> activeObstacles = new ArrayList<>();
    /**
     * Follow-up patterns queued by spawnBeat, each counting down to its own spawn.
     */
    private final List<PendingSpawn> pendingSpawns = new ArrayList<>();
    private final long startTimeMillis;
    /**
     * A value of zero or less turns off winning by score.
     */
    private final int maxScoreToWin;

    /**
     * Floor for beatInterval as it shrinks on each level-up.
     */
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
    private final Sound newBestSound;
    private final Sound[] rhythmSounds;
    private final int firstObstacleDelayTicks;
    private final int countdownStartTicks;
    private final boolean scoreDisplayEnabled;
    private final int slideDashWindowTicks;
    private final int slideDashCooldownTicks;
    private final double slideDashPower;
    private final double slideDashY;
    private final int trailEveryTicks;

    /**
     * Shared obstacle speed for every runner. It starts at the configured value, may be lowered
     * once by Focus Drive, then rises on each level-up up to maxSpeed.
     */
    private double speed;
    /**
     * Ticks between beat obstacles. It drops by 1 to 3 per level-up depending on the tier, and
     * never goes below minBeatInterval.
     */
    private int beatInterval;
    /**
     * While this is positive, tick() only runs the countdown and skips obstacles and timers.
     */
    private int countdownTicksRemaining;
    private int score;
    /**
     * Goes up by one on every fifth point, so score 5 gives level 2 and score 10 gives level 3.
     */
    private int level = 1;
    /**
     * Value of tick at which the next beat fires. It is set again when the countdown finishes.
     */
    private int nextBeatTick;
    /**
     * Counts steps that got past the quit and bounds checks, including countdown steps.
     */
    private int tick;
    /**
     * Shared counter that keeps the "Good!!" action bar up for 14 status updates after a pass.
     */
    private int goodTicks;
    private int rhythmIndex;
    /**
     * Throttles the floating score text so it is rewritten every fifth step.
     */
    private int scoreDisplayTick;
    private boolean ended;
    private TextDisplay scoreDisplay;
    /**
     * Read by showEndFeedback to choose the out-of-bounds or game-over title.
     */
    private GameSession.EndReason endReason = GameSession.EndReason.FAIL;
    private DifficultyTier currentTier = DifficultyTier.EASY;

    /**
     * Every config value is read once here. The only values read again later are the green boost
     * rates, tier names and the cosmetics toggle. Lower bounds keep the amplifier at 0 or more,
     * the first delay at 1 or more, the dash window at 2 or more, the dash cooldown at 1 or more,
     * dash power at 0.20 or more, and the trail interval at 1 or more.
     */
    public PartyGameSession(
            GeometryDashPlugin plugin,
            ArenaRegion region,
            PlayerStateManager stateManager,
            StatsManager statsManager,
            ObstacleManager obstacleManager,
            List<Player> players
    ) {
        this.plugin = plugin;
        this.region = region;
        this.stateManager = stateManager;
        this.statsManager = statsManager;
        this.obstacleManager = obstacleManager;
        this.startTimeMillis = System.currentTimeMillis();
        this.speed = plugin.getConfig().getDouble("settings.start-speed", 0.18D);
        this.maxSpeed = plugin.getConfig().getDouble("settings.max-speed", 0.55D);
        this.speedIncreasePerLevel = plugin.getConfig().getDouble("settings.speed-increase-per-level", 0.025D);
        this.beatInterval = plugin.getConfig().getInt("settings.beat-interval-ticks", 32);
        this.minBeatInterval = plugin.getConfig().getInt("settings.min-beat-interval-ticks", 16);
        this.damagePerHit = plugin.getConfig().getDouble("settings.damage-per-hit", 2.0D);
        this.invulnerabilityTicksAfterHit = plugin.getConfig().getInt("settings.invulnerability-ticks-after-hit", 12);
        this.maxScoreToWin = plugin.getConfig().getInt("settings.max-score-to-win", 100);
        this.greenLaunchY = plugin.getConfig().getDouble("settings.green-launch-y", 0.92D);
        this.greenLaunchZ = plugin.getConfig().getDouble("settings.green-launch-z", 0.26D);
        this.hitKnockbackY = plugin.getConfig().getDouble("settings.hit-knockback-y", 0.18D);
        this.hitKnockbackZ = plugin.getConfig().getDouble("settings.hit-knockback-z", -0.48D);
        this.jumpBoostEnabled = plugin.getConfig().getBoolean("settings.jump-boost-enabled", true);
        this.jumpBoostAmplifier = Math.max(0, plugin.getConfig().getInt("settings.jump-boost-amplifier", 0));
        this.speedBoostEnabled = plugin.getConfig().getBoolean("settings.speed-boost-enabled", true);
        this.movementSpeedMultiplier = (float) plugin.getConfig().getDouble("settings.movement-speed-multiplier", 1.5D);
        this.maxWalkSpeed = (float) plugin.getConfig().getDouble("settings.max-walk-speed", 0.30D);
        this.soundVolume = (float) plugin.getConfig().getDouble("settings.sound-volume", 0.80D);
        this.passSound = sound("sounds.pass", Sound.BLOCK_ANVIL_LAND);
        this.failSound = sound("sounds.fail", Sound.BLOCK_ANVIL_DESTROY);
        this.jumpSound = sound("sounds.jump", Sound.ENTITY_SLIME_JUMP);
        this.newBestSound = sound("sounds.new-best", Sound.ENTITY_PLAYER_LEVELUP);
        this.rhythmSounds = new Sound[]{
                sound("sounds.beat", Sound.BLOCK_NOTE_BLOCK_BASEDRUM),
                Sound.BLOCK_NOTE_BLOCK_BASS,
                Sound.BLOCK_NOTE_BLOCK_HAT
        };
        this.firstObstacleDelayTicks = Math.max(1, plugin.getConfig().getInt("settings.first-obstacle-delay-ticks", 18));
        // Countdown length in ticks at 20 per second, so the default 3 seconds gives 60. When the
        // countdown is turned off the length is 0, and tick() goes straight to play.
        this.countdownStartTicks = plugin.getConfig().getBoolean("settings.countdown-enabled", true)
                ? Math.max(0, plugin.getConfig().getInt("settings.start-countdown-seconds", 3)) * 20
                : 0;
        this.countdownTicksRemaining = this.countdownStartTicks;
        this.nextBeatTick = this.firstObstacleDelayTicks;
        this.scoreDisplayEnabled = plugin.getConfig().getBoolean("settings.floating-score-display", true);
        this.slideDashWindowTicks = Math.max(2, plugin.getConfig().getInt("shop.effects.slide-dash-double-tap-window-ticks", 8));
        this.slideDashCooldownTicks = Math.max(1, plugin.getConfig().getInt("shop.effects.slide-dash-cooldown-ticks", 65));
        this.slideDashPower = Math.max(0.20D, plugin.getConfig().getDouble("shop.effects.slide-dash-power", 1.25D));
        this.slideDashY = plugin.getConfig().getDouble("shop.effects.slide-dash-y", 0.05D);
        this.trailEveryTicks = Math.max(1, plugin.getConfig().getInt("cosmetics.trail-every-ticks", 4));

        // A player listed twice keeps a single runner entry, because put replaces the entry under
        // the same UUID.
        for (Player player : players) {
            runners.put(player.getUniqueId(), RunnerState.from(player.getUniqueId(), statsManager));
        }

        // The highest Focus Drive level among all runners slows the shared start speed, with the
        // multiplier floored at 0.76. With the default 0.04 per level, level 2 gives 0.92, so 0.18
        // becomes 0.1656. Level 10 would give 0.60, which is clamped to 0.76.
        int maxFocus = runners.values().stream().mapToInt(runner -> runner.focusDriveLevel).max().orElse(0);
        if (maxFocus > 0) {
            double focusMultiplier = Math.max(0.76D, 1.0D - maxFocus * plugin.getConfig().getDouble("shop.effects.focus-speed-reduction-per-level", 0.04D));
            this.speed *= focusMultiplier;
        }
    }

    /**
     * Returns a copy, so callers can't change the runner set.
     */
    public List<UUID> playerUuids() {
        return List.copyOf(runners.keySet());
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Only online players are prepared, and their position in that list decides where each stands
     * on the start line. The floating score text is spawned only when enabled, so scoreDisplay
     * stays null otherwise.
     */
    public void start() {
        List<Player> players = onlinePlayers();
        for (int index = 0; index < players.size(); index++) {
            preparePlayer(players.get(index), index, players.size());
        }

        if (scoreDisplayEnabled) {
            scoreDisplay = BlockDisplayUtil.spawnText(
                    region.relative(0.5D, 4.0D, 2.5D),
                    Component.text(
                            "Party Score: 0\nLevel 1 - " + DifficultyTier.EASY.displayName(plugin.getConfig()),
                            NamedTextColor.AQUA
                    )
            );
        }

        broadcastTitle(
                MessageUtil.format(plugin, "party.start-title", "&bParty Run"),
                MessageUtil.format(plugin, "party.start-subtitle", "&aTeam score enabled"),
                5, 30, 5
        );
    }

    /**
     * Order matters here. The quit and bounds checks run before tick++, so a step that ends the
     * run doesn't advance time. Pending spawns run before movement, so a follow-up that appears
     * this step also moves this step. moveAndCheckObstacles can end the run through lethal damage,
     * which is why ended is checked again before the rest of the step.
     */
    public boolean tick() {
        if (ended) {
            return true;
        }

        List<Player> players = onlinePlayers();
        // One missing runner ends the run for everyone with QUIT. The cause passed on is the first
        // player still online, or null if none are. forceEnd then records stats only for the
        // players it can still resolve.
        if (players.size() != runners.size()) {
            Player online = players.isEmpty() ? null : players.get(0);
            return forceEnd(online, false, GameSession.EndReason.QUIT, true);
        }

        for (Player player : players) {
            // Standing outside the region, or falling more than 5 blocks below its origin Y, ends
            // the run with LEFT_ARENA for the whole group.
            if (!region.contains(player.getLocation()) || player.getLocation().getY() < region.originY() - 5.0D) {
                return forceEnd(player, false, GameSession.EndReason.LEFT_ARENA, true);
            }
        }

        tick++;

        if (countdownTicksRemaining > 0) {
            handleCountdown(players);
            return false;
        }

        // Per-runner timers only tick down once play has started, so invulnerability and dash
        // cooldown don't drain during the countdown.
        for (RunnerState runner : runners.values()) {
            if (runner.invulnerabilityTicks > 0) {
                runner.invulnerabilityTicks--;
            }
            if (runner.hitTicks > 0) {
                runner.hitTicks--;
            }
            if (runner.slideDashCooldownRemaining > 0) {
                runner.slideDashCooldownRemaining--;
            }
        }

        processPendingSpawns();
        moveAndCheckObstacles(players);
        if (ended) {
            return true;
        }
        players.forEach(this::spawnCosmeticTrail);

        // Example with defaults: the countdown ends at tick 60, so the first beat fires at tick 78
        // and the next at 78 + 32 = 110.
        if (tick >= nextBeatTick) {
            spawnBeat(players);
            nextBeatTick = tick + beatInterval;
        }

        // The pre-increment makes the text refresh on every fifth step. Its colour follows the
        // current tier.
        if (scoreDisplay != null && ++scoreDisplayTick >= 5) {
            scoreDisplayTick = 0;
            DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), level);
            scoreDisplay.text(Component.text(
                    "Party Score: " + score + "\nLevel " + level + " - " + tier.displayName(plugin.getConfig()),
                    tier.textColor()
            ));
        }

        sendStatus(players);

        // Reaching the threshold wins only below the IMPOSSIBLE tier. Once the level reaches that
        // tier, score alone never ends the run, which matches the "Free Mode" title.
        if (maxScoreToWin > 0 && score >= maxScoreToWin
                && DifficultyTier.fromLevel(plugin.getConfig(), level) != DifficultyTier.IMPOSSIBLE) {
            return forceEnd(players.get(0), true, GameSession.EndReason.WIN, true);
        }

        return false;
    }

    /**
     * Always returns true, and repeated calls do nothing after the first. cause stands in for a
     * runner whose UUID Bukkit.getPlayer no longer resolves. Every recorded runner gets the same
     * shared score, level and win flag, but their own hitsTaken.
     */
    public boolean forceEnd(Player cause, boolean win, GameSession.EndReason reason, boolean restore) {
        if (ended) {
            return true;
        }

        ended = true;
        endReason = reason;
        for (Obstacle obstacle : activeObstacles) {
            obstacle.remove();
        }
        activeObstacles.clear();
        pendingSpawns.clear();

        if (scoreDisplay != null) {
            scoreDisplay.remove();
            scoreDisplay = null;
        }

        // Whole seconds, truncated. Math.max keeps the value from going negative if the system
        // clock steps backwards.
        long playedSeconds = Math.max(0L, (System.currentTimeMillis() - startTimeMillis) / 1000L);
        for (UUID uuid : runners.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null && cause != null && cause.getUniqueId().equals(uuid)) {
                player = cause;
            }
            if (player == null) {
                continue;
            }

            // The old best has to be read before recordGameDetailed stores this game, or the
            // new-best check would compare the score with itself.
            int previousBest = statsManager.find(uuid).map(StatsManager.PlayerStats::bestScore).orElse(0);
            StatsManager.ProgressRewardResult rewards = statsManager.recordGameDetailed(
                    player,
                    score,
                    level,
                    playedSeconds,
                    win,
                    runners.get(uuid).hitsTaken,
                    "party"
            );
            showEndFeedback(player, win, score > previousBest, rewards.totalCoins());
            sendProgressRewards(player, rewards);

            if (restore) {
                stateManager.restore(player);
            }
        }

        return true;
    }

    /**
     * Returns true when the press was used, whether it armed the window, hit the cooldown or
     * dashed. Returns false when it was ignored: the session has ended, the countdown is running,
     * the player isn't a runner, or the player has no Slide Dash level. Example with an 8-tick
     * window: a press at tick 100 arms it, a press at 105 (gap 5) dashes, and a press at 109
     * instead (gap 9) would only arm it again.
     */
    public boolean handleDashPress(Player player) {
        RunnerState runner = runners.get(player.getUniqueId());
        if (ended || countdownTicksRemaining > 0 || runner == null || runner.slideDashLevel <= 0) {
            return false;
        }

        // First press arms the double-tap window; a second press inside it triggers the dash.
        if (tick - runner.lastDashPressTick > slideDashWindowTicks) {
            runner.lastDashPressTick = tick;
            return true;
        }

        // Resetting to a far-past tick means the next press can only arm a new window, never chain
        // a second dash off this one. Halving MIN_VALUE keeps "tick - lastDashPressTick" from
        // overflowing.
        runner.lastDashPressTick = Integer.MIN_VALUE / 2;
        // A second tap during the cooldown still uses up the window. For example, 65 ticks
        // remaining shows as "3.3s".
        if (runner.slideDashCooldownRemaining > 0) {
            player.sendActionBar(Component.text(
                    "Slide Dash cooldown: " + String.format("%.1f", runner.slideDashCooldownRemaining / 20.0D) + "s",
                    NamedTextColor.RED
            ));
            return true;
        }

        triggerSlideDash(player, runner);
        return true;
    }

    /**
     * Spreads players across the X axis and wipes the inventory, armour and off-hand before
     * handing out a Run Shield to those with the upgrade. All potion effects are removed first, so
     * the infinite Jump Boost, added with its ambient, particle and icon flags off, is the only
     * effect left. Health setup comes last, so the max-health change takes effect before the
     * player is healed to full.
     */
    private void preparePlayer(Player player, int index, int size) {
        Location start = region.startLocation();
        start.setX(region.originX() + startOffset(index, size));
        player.teleport(start);
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        RunnerState runner = runners.get(player.getUniqueId());
        if (runner.shieldLevel > 0) {
            player.getInventory().setItemInOffHand(RunShield.create(plugin, runner.shieldLevel));
        }
        player.getInventory().setHeldItemSlot(0);
        player.setGameMode(GameMode.ADVENTURE);
        player.setAllowFlight(runner.slideDashLevel > 0);
        player.setFlying(false);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        if (jumpBoostEnabled) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, Integer.MAX_VALUE, jumpBoostAmplifier, false, false, false));
        }
        if (speedBoostEnabled) {
            // Example: a walk speed of 0.2 times 1.5 gives 0.30, which is exactly the default cap.
            player.setWalkSpeed(clampWalkSpeed(player.getWalkSpeed() * movementSpeedMultiplier));
        }
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
        applyRunHealth(player, runner.extraHeartLevel);
        player.updateInventory();
    }

    /**
     * Centres the players on the region origin, with spacing capped at 1.4 blocks and the whole
     * line capped at 4.8 blocks wide. The final +0.5 puts each player on a block centre. Three
     * players get spacing 1.4 and offsets -0.9, 0.5 and 1.9. Six players get spacing 0.96 and
     * offsets from -1.9 to 2.9.
     */
    private double startOffset(int index, int size) {
        if (size <= 1) {
            return 0.5D;
        }

        double spacing = Math.min(1.4D, 4.8D / Math.max(1, size - 1));
        double first = -((size - 1) * spacing) / 2.0D;
        return first + index * spacing + 0.5D;
    }

    /**
     * The seconds value rounds up, so 60 remaining shows 3, 41 shows 3 and 40 shows 2. The title
     * and click sound fire only on whole seconds (60, 40, 20), while the action bar updates every
     * step.
     */
    private void handleCountdown(List<Player> players) {
        int seconds = Math.max(1, (countdownTicksRemaining + 19) / 20);
        Map<String, Object> placeholders = Map.of("seconds", seconds, "mode", "Party");

        if (countdownTicksRemaining % 20 == 0) {
            for (Player player : players) {
                player.sendTitle(
                        MessageUtil.format(plugin, "messages.countdown-title", "&e{seconds}", placeholders),
                        MessageUtil.format(plugin, "messages.countdown-subtitle", "&7Get ready", placeholders),
                        0,
                        20,
                        0
                );
                play(player, Sound.BLOCK_NOTE_BLOCK_HAT, soundVolume, 1.2F);
            }
        }

        for (Player player : players) {
            player.sendActionBar(MessageUtil.component(plugin, "messages.countdown-actionbar", "&eStarting in {seconds}...", placeholders));
        }

        countdownTicksRemaining--;
        if (countdownTicksRemaining == 0) {
            // The tick counter kept running during the countdown, so the first beat has to be
            // rescheduled from now. Without this, the beat set for tick 18 would fire on the very
            // first step of play.
            nextBeatTick = tick + firstObstacleDelayTicks;
            broadcastTitle(
                    MessageUtil.format(plugin, "messages.go-title", "&aGO!"),
                    MessageUtil.format(plugin, "party.go-subtitle", "&7Survive together"),
                    0, 18, 4
            );
            players.forEach(player -> play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.6F));
        }
    }

    /**
     * Each entry loses one tick per step and spawns once it reaches zero or below, so a delay of 0
     * or 1 spawns on the next step. Iterator.remove lets the list shrink while it is being walked.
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

    /**
     * Every obstacle moves by the shared speed and is then tested against every player. A player
     * overlapping green is launched on each step they overlap. Blue or duck overlap calls
     * damagePlayer, which handles invulnerability and shields itself.
     */
    private void moveAndCheckObstacles(List<Player> players) {
        Iterator<Obstacle> iterator = activeObstacles.iterator();
        while (iterator.hasNext()) {
            Obstacle obstacle = iterator.next();
            obstacle.move(speed);

            for (Player player : players) {
                if (obstacle.intersectsGreen(player)) {
                    launchPlayer(player, runners.get(player.getUniqueId()));
                }
                if (obstacle.intersectsBlue(player) || obstacle.intersectsDuck(player)) {
                    damagePlayer(player, runners.get(player.getUniqueId()));
                    // A lethal hit has already run forceEnd, which cleared activeObstacles. Going
                    // on with this ArrayList iterator would throw ConcurrentModificationException.
                    if (ended) {
                        return;
                    }
                }
            }

            // markScored makes each obstacle count once for the whole group, not once per player.
            if (obstacle.shouldScore()) {
                obstacle.markScored();
                score++;
                handleObstaclePassed(players);
            }

            // Checked after scoring, so one obstacle can score and be removed in the same step.
            if (obstacle.shouldRemove()) {
                obstacle.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Cycles through the three rhythm sounds in turn, so beats 0, 3, 6 use the configured beat
     * sound. The pattern is chosen by the current level, and its follow-up, if any, is queued with
     * its own delay.
     */
    private void spawnBeat(List<Player> players) {
        for (Player player : players) {
            play(player, rhythmSounds[rhythmIndex % rhythmSounds.length], soundVolume, 1.0F);
        }
        rhythmIndex++;

        ObstaclePattern pattern = obstacleManager.choosePattern(level, plugin.getConfig());
        activeObstacles.add(obstacleManager.spawn(region, pattern, plugin.getConfig()));

        if (pattern.hasFollowUp()) {
            pendingSpawns.add(new PendingSpawn(pattern.followUp(), pattern.followUpDelayTicks()));
        }
    }

    /**
     * Every fifth point raises the level. The speed and beat-interval changes use the tier after
     * the level-up. Example with defaults in EASY: speed goes from 0.18 to 0.205 and the beat
     * interval from 32 to 31. The tier title and fireworks appear only when the tier actually
     * changes.
     */
    private void handleObstaclePassed(List<Player> players) {
        goodTicks = 14;
        for (Player player : players) {
            play(player, passSound, 0.80F, 1.2F);
        }

        if (score % 5 == 0) {
            DifficultyTier before = DifficultyTier.fromLevel(plugin.getConfig(), level);
            level++;
            DifficultyTier after = DifficultyTier.fromLevel(plugin.getConfig(), level);
            speed = Math.min(maxSpeed, speed + speedIncreaseFor(after));
            beatInterval = Math.max(minBeatInterval, beatInterval - beatDropFor(after));

            for (Player player : players) {
                play(player, newBestSound, 0.60F, 1.5F);
            }

            if (after != before) {
                currentTier = after;
                broadcastTitle(
                        after == DifficultyTier.IMPOSSIBLE ? after.chatColor() + after.displayName(plugin.getConfig()) + " Free Mode" : after.chatColor() + after.displayName(plugin.getConfig()),
                        after == DifficultyTier.IMPOSSIBLE
                                ? MessageUtil.format(plugin, "messages.free-mode-subtitle", "&7No finish line. Survive.")
                                : ChatColor.GRAY + "Level " + level + " | Speed " + String.format("%.2f", speed),
                        5,
                        after == DifficultyTier.IMPOSSIBLE ? 55 : 35,
                        8
                );
                for (Player player : players) {
                    player.spawnParticle(Particle.FIREWORK, player.getLocation().add(0, 1.2D, 0), 24, 0.35D, 0.4D, 0.35D, 0.04D);
                }
            }
        }
    }

    /**
     * Keeps 40% of the sideways X velocity and replaces Y and Z outright. Green Booster adds at
     * least 0.18 Y per level, so level 2 with defaults gives 0.92 + 0.36 = 1.28.
     */
    private void launchPlayer(Player player, RunnerState runner) {
        Vector current = player.getVelocity();
        double boostPerLevel = Math.max(0.18D, plugin.getConfig().getDouble("shop.effects.green-boost-y-per-level", 0.18D));
        double launchY = greenLaunchY + runner.greenBoosterLevel * boostPerLevel;
        double launchZ = greenLaunchZ + runner.greenBoosterLevel * plugin.getConfig().getDouble("shop.effects.green-boost-z-per-level", 0.0D);
        player.setVelocity(new Vector(current.getX() * 0.40D, launchY, launchZ));
        play(player, jumpSound, soundVolume, 1.0F);
        play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.4F);
        player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 0.35D, 0), 18, 0.45D, 0.15D, 0.45D, 0.04D);
    }

    /**
     * The cooldown starts before the velocity change. Flattening the look direction leaves almost
     * nothing when the player looks straight up or down, so the dash then falls back to +Z.
     * Normalising makes the horizontal strength equal slideDashPower regardless of pitch.
     */
    private void triggerSlideDash(Player player, RunnerState runner) {
        runner.slideDashCooldownRemaining = slideDashCooldownTicks;
        Vector direction = player.getLocation().getDirection();
        direction.setY(0.0D);
        if (direction.lengthSquared() < 0.001D) {
            direction = new Vector(0.0D, 0.0D, 1.0D);
        }
        player.setVelocity(direction.normalize().multiply(slideDashPower).setY(slideDashY));
        play(player, Sound.ENTITY_PLAYER_ATTACK_SWEEP, soundVolume, 1.35F);
        player.spawnParticle(Particle.CLOUD, player.getLocation().add(0, 0.15D, 0), 18, 0.35D, 0.05D, 0.35D, 0.02D);
        player.sendActionBar(Component.text("Slide Dash!", NamedTextColor.AQUA));
    }

    /**
     * Invulnerability is set before the shield check, so a blocked hit also grants immunity
     * frames, and hitTicks drives the "Hit!" action bar. A shield block costs a charge, uses
     * reduced knockback and doesn't count toward hitsTaken. Otherwise absorption soaks damage
     * first. Example: 2 damage against 1 absorption leaves 1 damage to health, so 20 becomes 19.
     */
    private void damagePlayer(Player player, RunnerState runner) {
        if (runner.invulnerabilityTicks > 0) {
            return;
        }

        runner.invulnerabilityTicks = invulnerabilityTicksAfterHit;
        runner.hitTicks = 16;
        World world = player.getWorld();
        world.spawnParticle(
                Particle.CRIT,
                player.getLocation().add(0, 1.0D, 0),
                14,
                0.25D,
                0.35D,
                0.25D,
                0.02D
        );
        world.spawnParticle(
                Particle.DAMAGE_INDICATOR,
                player.getLocation().add(0, 1.0D, 0),
                8,
                0.20D,
                0.35D,
                0.20D,
                0.01D
        );

        if (runner.shieldCharges > 0 && RunShield.isBlockingWithRunShield(plugin, player)) {
            runner.shieldCharges--;
            RunShield.consume(plugin, player, runner.shieldCharges, runner.shieldLevel);
            play(player, Sound.BLOCK_ANVIL_LAND, soundVolume, 1.8F);
            player.spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0D, 0), 18, 0.35D, 0.45D, 0.35D, 0.02D);
            player.setVelocity(new Vector(0.0D, hitKnockbackY * 0.5D, hitKnockbackZ * 0.45D));
            player.sendActionBar(Component.text("Shield saved you! " + runner.shieldCharges + " left", NamedTextColor.AQUA));
            return;
        }

        runner.hitsTaken++;
        double remainingDamage = damagePerHit;

        double absorption = player.getAbsorptionAmount();
        if (absorption > 0.0D) {
            double absorbed = Math.min(absorption, remainingDamage);
            player.setAbsorptionAmount(absorption - absorbed);
            remainingDamage -= absorbed;
        }

        play(player, Sound.ENTITY_PLAYER_HURT, soundVolume, 1.0F);
        // Knockback applies even when absorption took the whole hit.
        player.setVelocity(new Vector(0.0D, hitKnockbackY, hitKnockbackZ));

        if (remainingDamage <= 0.0D) {
            return;
        }

        double newHealth = player.getHealth() - remainingDamage;
        // Health is pinned at 1 rather than reaching 0, and the run then ends as FAIL for every
        // runner.
        if (newHealth <= 0.0D) {
            player.setHealth(1.0D);
            forceEnd(player, false, GameSession.EndReason.FAIL, true);
            return;
        }

        player.setHealth(Math.max(1.0D, newHealth));
    }

    /**
     * Priority per player is the hit message, then "Good!!", then the status line. Each player's
     * best score is looked up on every call. goodTicks drops once per call, after all players have
     * been handled, so the whole group shares one countdown.
     */
    private void sendStatus(List<Player> players) {
        DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), level);
        for (Player player : players) {
            RunnerState runner = runners.get(player.getUniqueId());
            int best = statsManager.find(player.getUniqueId()).map(StatsManager.PlayerStats::bestScore).orElse(0);
            if (runner.hitTicks > 0) {
                player.sendActionBar(MessageUtil.component(
                        plugin,
                        "messages.hit-actionbar",
                        "&cHit! - {hearts} hearts",
                        Map.of("hearts", formatHearts(damagePerHit))
                ));
            } else if (goodTicks > 0) {
                player.sendActionBar(MessageUtil.component(plugin, "messages.good-actionbar", "&dGood!!"));
            } else {
                player.sendActionBar(MessageUtil.component(
                        plugin,
                        "party.status-actionbar",
                        "&bParty Score: {score} &7| &fLvl {level} {difficulty} &7| &bBest: {best}",
                        Map.of(
                                "score", score,
                                "level", level,
                                "difficulty", tier.chatColor() + tier.displayName(plugin.getConfig()),
                                "best", best,
                                "mode", "Party"
                        )
                ));
            }
        }

        if (goodTicks > 0) {
            goodTicks--;
        }
    }

    /**
     * A new best takes priority over the win title, so a winning run that also sets a record shows
     * only "New Best!". The coin line appears only when coins were earned.
     */
    private void showEndFeedback(Player player, boolean win, boolean newBest, int earnedCoins) {
        Map<String, Object> placeholders = Map.of("score", score, "level", level, "mode", "Party");

        if (newBest) {
            play(player, newBestSound, 0.80F, 1.4F);
            player.sendTitle(
                    MessageUtil.format(plugin, "messages.new-best-title", "&dNew Best!"),
                    MessageUtil.format(plugin, "messages.new-best-subtitle", "&f{score}", placeholders),
                    5,
                    45,
                    10
            );
        } else if (win) {
            play(player, newBestSound, 0.80F, 1.4F);
            player.sendTitle(
                    MessageUtil.format(plugin, "messages.win-title", "&aYou Win!"),
                    MessageUtil.format(plugin, "messages.win-subtitle", "&7Score: {score} | Level: {level}", placeholders),
                    5,
                    45,
                    10
            );
        } else {
            play(player, Sound.ENTITY_WITHER_DEATH, 0.25F, 1.0F);
            play(player, failSound, soundVolume, 0.90F);
            String titlePath = endReason == GameSession.EndReason.LEFT_ARENA ? "messages.out-of-bounds-title" : "messages.game-over-title";
            String titleFallback = endReason == GameSession.EndReason.LEFT_ARENA ? "&cOut of bounds..." : "&cGame Over...";
            player.sendTitle(
                    MessageUtil.format(plugin, titlePath, titleFallback, placeholders),
                    MessageUtil.format(plugin, "party.game-over-subtitle", "&7Party Score: {score} | Level: {level}", placeholders),
                    5,
                    45,
                    10
            );
        }

        if (earnedCoins > 0) {
            player.sendMessage(ChatColor.GOLD + "+" + earnedCoins + " Geometry Coins " + ChatColor.GRAY + "(balance: " + ChatColor.WHITE + statsManager.coins(player.getUniqueId()) + ChatColor.GRAY + ")");
        }
    }

    /**
     * Prints each reward message, then a bonus line when either daily or achievement coins are
     * above zero.
     */
    private void sendProgressRewards(Player player, StatsManager.ProgressRewardResult rewards) {
        for (String message : rewards.rewardMessages()) {
            player.sendMessage(message);
        }
        if (rewards.questCoins() > 0 || rewards.achievementCoins() > 0) {
            player.sendMessage(ChatColor.GRAY + "Bonus coins: " + ChatColor.AQUA + rewards.questCoins() + ChatColor.GRAY + " daily" + ChatColor.DARK_GRAY + " / " + ChatColor.LIGHT_PURPLE + rewards.achievementCoins() + ChatColor.GRAY + " achievements");
        }
    }

    /**
     * Particles appear only when cosmetics are enabled, the trail is visible, and the step count
     * is a multiple of trailEveryTicks, which is every fourth step by default.
     */
    private void spawnCosmeticTrail(Player player) {
        RunnerState runner = runners.get(player.getUniqueId());
        if (runner == null
                || !plugin.getConfig().getBoolean("cosmetics.enabled", true)
                || !runner.cosmeticTrail.visible()
                || tick % trailEveryTicks != 0) {
            return;
        }
        player.getWorld().spawnParticle(runner.cosmeticTrail.particle(), player.getLocation().add(0, 0.25D, 0), 3, 0.18D, 0.08D, 0.18D, 0.01D);
    }

    /**
     * Resolves runners in map order and drops anyone Bukkit can't find or who isn't online.
     */
    private List<Player> onlinePlayers() {
        List<Player> players = new ArrayList<>();
        for (UUID uuid : runners.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Looks up online players afresh, so it reaches the same group even when called outside
     * tick().
     */
    private void broadcastTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : onlinePlayers()) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Later tiers add a fixed bonus to the configured step. With the default 0.025, EXTREME adds
     * 0.040 per level.
     */
    private double speedIncreaseFor(DifficultyTier tier) {
        return switch (tier) {
            case EASY, MEDIUM -> speedIncreasePerLevel;
            case HARD -> speedIncreasePerLevel + 0.005D;
            case VERY_HARD -> speedIncreasePerLevel + 0.010D;
            case EXTREME -> speedIncreasePerLevel + 0.015D;
            case IMPOSSIBLE -> speedIncreasePerLevel + 0.020D;
        };
    }

    /**
     * Ticks removed from beatInterval per level-up. The drop is clamped in handleObstaclePassed.
     */
    private int beatDropFor(DifficultyTier tier) {
        return switch (tier) {
            case EASY, MEDIUM, HARD -> 1;
            case VERY_HARD, EXTREME -> 2;
            case IMPOSSIBLE -> 3;
        };
    }

    /**
     * Health points are shown as hearts, without a decimal when whole: 2.0 shows "1" and 3.0 shows
     * "1.5".
     */
    private String formatHearts(double healthPoints) {
        double hearts = healthPoints / 2.0D;
        if (Math.abs(hearts - Math.rint(hearts)) < 0.001D) {
            return String.valueOf((int) Math.rint(hearts));
        }
        return String.format("%.1f", hearts);
    }

    private void play(Player player, Sound sound, float volume, float pitch) {
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * Caps the speed at maxWalkSpeed, then keeps it inside 0 to 1, within the -1 to 1 range
     * Bukkit's setWalkSpeed accepts.
     */
    private float clampWalkSpeed(float value) {
        float capped = Math.min(maxWalkSpeed, value);
        return Math.max(0.0F, Math.min(1.0F, capped));
    }

    /**
     * Raises the base max health by extraHeartLevel times the configured per-level amount (2.0 by
     * default), never going below 1. The player is then healed to the full value, modifiers
     * included. Example: base 20 with level 3 gives 26. Absorption is cleared so every runner
     * starts without extra buffer.
     */
    private void applyRunHealth(Player player, int extraHeartLevel) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        double extraHealth = extraHeartLevel * plugin.getConfig().getDouble("shop.effects.extra-heart-health-per-level", 2.0D);
        if (maxHealth != null) {
            maxHealth.setBaseValue(Math.max(1.0D, maxHealth.getBaseValue() + extraHealth));
            player.setHealth(Math.max(1.0D, maxHealth.getValue()));
        } else {
            player.setHealth(player.getMaxHealth());
        }
        player.setAbsorptionAmount(0.0D);
    }

    /**
     * An unknown sound name in the config falls back to the given default instead of throwing.
     */
    private Sound sound(String path, Sound fallback) {
        String configured = plugin.getConfig().getString(path, fallback.name());
        try {
            return Sound.valueOf(configured);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Per-player snapshot of shop upgrade levels taken when the session is created, plus counters
     * that change during the run. shieldCharges starts equal to shieldLevel and only goes down.
     */
    private static final class RunnerState {

        private final int extraHeartLevel;
        private int shieldCharges;
        private final int shieldLevel;
        private final int greenBoosterLevel;
        private final int focusDriveLevel;
        private final int slideDashLevel;
        private final CosmeticTrail cosmeticTrail;
        private int invulnerabilityTicks;
        private int hitTicks;
        private int hitsTaken;
        /**
         * Starts at MIN_VALUE / 2 so the first press always arms the window; the halving keeps
         * "tick - lastDashPressTick" within int range, which a full MIN_VALUE would overflow.
         */
        private int lastDashPressTick = Integer.MIN_VALUE / 2;
        private int slideDashCooldownRemaining;

        private RunnerState(int extraHeartLevel, int shieldLevel, int greenBoosterLevel, int focusDriveLevel, int slideDashLevel, CosmeticTrail cosmeticTrail) {
            this.extraHeartLevel = extraHeartLevel;
            this.shieldLevel = shieldLevel;
            this.shieldCharges = shieldLevel;
            this.greenBoosterLevel = greenBoosterLevel;
            this.focusDriveLevel = focusDriveLevel;
            this.slideDashLevel = slideDashLevel;
            this.cosmeticTrail = cosmeticTrail;
        }

        /**
         * A trail key that CosmeticTrail.fromKey doesn't recognise becomes NONE.
         */
        private static RunnerState from(UUID uuid, StatsManager statsManager) {
            return new RunnerState(
                    statsManager.upgradeLevel(uuid, ShopUpgrade.EXTRA_HEART),
                    statsManager.upgradeLevel(uuid, ShopUpgrade.IMPACT_SHIELD),
                    statsManager.upgradeLevel(uuid, ShopUpgrade.GREEN_BOOSTER),
                    statsManager.upgradeLevel(uuid, ShopUpgrade.FOCUS_DRIVE),
                    statsManager.upgradeLevel(uuid, ShopUpgrade.SLIDE_DASH),
                    CosmeticTrail.fromKey(statsManager.selectedTrail(uuid)).orElse(CosmeticTrail.NONE)
            );
        }
    }

    /**
     * A follow-up obstacle pattern waiting in pendingSpawns, with its ticksRemaining counted down
     * by processPendingSpawns.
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
