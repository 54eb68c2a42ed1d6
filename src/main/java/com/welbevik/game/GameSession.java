/*
 * Runs one player's rhythm obstacle run inside an arena region, with time counted in calls to
 * tick() and 20 of them treated as one second in the countdown and cooldown text. The constructor
 * reads config values and shop upgrade levels into final fields, then fast-forwards speed and beat
 * interval to the start level. start() prepares the player and the optional floating score text,
 * after which each tick() runs the countdown, moves obstacles, spawns one pattern per beat and
 * checks for a win, a quit or leaving the arena. Apart from start() finding the player offline,
 * every run ends through forceEnd, which removes obstacles, records stats when allowed, shows end
 * feedback and can restore the player. handleDashPress is called separately and shares the tick
 * counter to detect double taps.
 */
package com.welbevik.game;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.arena.ArenaRegion;
import com.welbevik.cosmetic.CosmeticTrail;
import com.welbevik.player.PlayerState;
import com.welbevik.player.PlayerStateManager;
import com.welbevik.shop.ShopUpgrade;
import com.welbevik.stats.StatsManager;
import com.welbevik.util.BlockDisplayUtil;
import com.welbevik.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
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

public final class GameSession {
    private final GeometryDashPlugin plugin;
    private final ArenaRegion region;
    private final PlayerStateManager stateManager;
    private final StatsManager statsManager;
    private final ObstacleManager obstacleManager;
    /**
     * The player is looked up by this UUID on every call instead of keeping a Player reference, so
     * a player who has logged out shows up as null and ends the run as QUIT.
     */
    private final UUID playerUuid;
    private final PlayerState savedState;
    /**
     * Read before applyRunHealth resets health to the run's maximum, so it holds the value from
     * before the run.
     */
    private final double healthAtStart;
    /**
     * Wall-clock start, used only to work out the whole seconds played when the run ends.
     */
    private final long startTimeMillis;

    /**
     * Obstacles currently moving; an entry leaves the list when its shouldRemove() is true, or all
     * are removed at once in forceEnd.
     */
    private final List<Obstacle> activeObstacles = new ArrayList<>();
    /**
     * Follow-up patterns waiting to spawn, each with its own delay counted down once per
     * non-countdown tick.
     */
    private final List<PendingSpawn> pendingSpawns = new ArrayList<>();

    private final double maxSpeed;
    private final double speedIncreasePerLevel;
    /**
     * Lower bound for beatInterval; each level-up lowers the interval but never below this.
     */
    private final int minBeatInterval;
    private final double damagePerHit;
    private final int invulnerabilityTicksAfterHit;
    /**
     * A value of zero or less turns the score win off; a run that has reached the IMPOSSIBLE tier
     * also can never win on score.
     */
    private final int maxScoreToWin;
    private final float soundVolume;
    private final Sound configuredBeatSound;
    private final Sound passSound;
    private final Sound failSound;
    private final Sound jumpSound;
    private final Sound newBestSound;
    /**
     * Cycled by rhythmIndex, so consecutive beats play the configured beat sound, then bass, then
     * hat, and repeat.
     */
    private final Sound[] rhythmSounds;
    private final boolean practice;
    private final boolean savePracticeStats;
    private final boolean scoreDisplayEnabled;
    /**
     * Kept at 1 or more, so the first beat always comes at least one tick after the countdown
     * ends.
     */
    private final int firstObstacleDelayTicks;
    private final double greenLaunchY;
    private final double greenLaunchZ;
    private final double hitKnockbackY;
    private final double hitKnockbackZ;
    private final boolean jumpBoostEnabled;
    private final int jumpBoostAmplifier;
    private final boolean speedBoostEnabled;
    private final float movementSpeedMultiplier;
    private final float maxWalkSpeed;
    private final boolean warningsEnabled;
    private final boolean warningTextEnabled;
    private final boolean warningTitles;
    private final boolean warningActionbar;
    private final boolean warningParticles;
    /**
     * Passed to each obstacle's shouldWarn to decide how far ahead the one-time warning fires.
     */
    private final double warningRelativeZ;
    private final int extraHeartLevel;
    private final int shieldLevel;
    private final int greenBoosterLevel;
    private final int focusDriveLevel;
    private final int slideDashLevel;
    /**
     * Double-tap window in ticks, kept at 2 or more by the constructor.
     */
    private final int slideDashWindowTicks;
    private final int slideDashCooldownTicks;
    private final double slideDashPower;
    private final double slideDashY;
    private final CosmeticTrail cosmeticTrail;
    /**
     * Kept at 1 or more because spawnCosmeticTrail uses it as a modulo divisor.
     */
    private final int trailEveryTicks;

    /**
     * Raised by one for each obstacle whose shouldScore() first turns true; every fifth point
     * raises level.
     */
    private int score;
    /**
     * Starts at max(1, startLevel) and goes up by one on every multiple of 5 in score.
     */
    private int level = 1;
    /**
     * Counts every tick() that passes the online and arena checks, countdown ticks included, so
     * beat times and dash timing share one clock.
     */
    private int tick;
    /**
     * Tick at or after which the next beat spawns an obstacle; set again after each beat and when
     * the countdown finishes.
     */
    private int nextBeatTick;
    private int beatInterval;
    /**
     * While above zero, tick() only runs the countdown, and handleDashPress ignores presses.
     */
    private int countdownTicksRemaining;
    private int invulnerabilityTicks;
    /**
     * Ticks left to show the "Good!!" action bar; the hit message in hitTicks takes priority over
     * it.
     */
    private int goodTicks;
    private int hitTicks;
    /**
     * One charge per Impact Shield level; each hit blocked while holding up the run shield uses
     * one.
     */
    private int shieldCharges;
    // Far in the past, so the next press never counts as the second tap of a double tap
    private int lastDashPressTick = Integer.MIN_VALUE / 2;
    private int slideDashCooldownRemaining;
    private int rhythmIndex;
    private int scoreDisplayTick;
    /**
     * Counts hits that got past the shield, even when absorption soaks up all the damage; passed
     * to the stats record.
     */
    private int hitsTaken;
    private double speed;
    private boolean ended;
    /**
     * Null when the floating display is disabled or after forceEnd removes it.
     */
    private TextDisplay scoreDisplay;
    /**
     * Overwritten by forceEnd before the end feedback is shown; only LEFT_ARENA changes which
     * game-over title is used.
     */
    private EndReason endReason = EndReason.FAIL;
    /**
     * Read by the practice start subtitle and updated when a level-up crosses into a new tier.
     */
    private DifficultyTier currentTier = DifficultyTier.EASY;

    /**
     * Upgrade levels are read once here, so shop purchases made during a run do not change it.
     * Example for speed with defaults: 0.18, practice multiplies by 0.82 to 0.1476, and Focus
     * Drive level 3 with 0.04 per level multiplies by 0.88 to about 0.130. The focus multiplier
     * bottoms out at 0.76, which the default reaches at level 6.
     */
    public GameSession(
            GeometryDashPlugin plugin,
            ArenaRegion region,
            PlayerStateManager stateManager,
            StatsManager statsManager,
            ObstacleManager obstacleManager,
            Player player,
            PlayerState savedState,
            boolean practice,
            int startLevel
    ) {
        this.plugin = plugin;
        this.region = region;
        this.stateManager = stateManager;
        this.statsManager = statsManager;
        this.obstacleManager = obstacleManager;
        this.playerUuid = player.getUniqueId();
        this.savedState = savedState;
        this.practice = practice;
        this.healthAtStart = player.getHealth();
        this.startTimeMillis = System.currentTimeMillis();
        this.extraHeartLevel = statsManager.upgradeLevel(player.getUniqueId(), ShopUpgrade.EXTRA_HEART);
        this.shieldLevel = statsManager.upgradeLevel(player.getUniqueId(), ShopUpgrade.IMPACT_SHIELD);
        this.greenBoosterLevel = statsManager.upgradeLevel(player.getUniqueId(), ShopUpgrade.GREEN_BOOSTER);
        this.focusDriveLevel = statsManager.upgradeLevel(player.getUniqueId(), ShopUpgrade.FOCUS_DRIVE);
        this.slideDashLevel = statsManager.upgradeLevel(player.getUniqueId(), ShopUpgrade.SLIDE_DASH);
        // Charges start full at one per Impact Shield level.
        this.shieldCharges = this.shieldLevel;
        this.speed = plugin.getConfig().getDouble("settings.start-speed", 0.18);
        if (practice) {
            this.speed *= plugin.getConfig().getDouble("practice.speed-multiplier", 0.82);
        }
        if (this.focusDriveLevel > 0) {
            double focusMultiplier = Math.max(0.76D, 1.0D
                    - (this.focusDriveLevel * plugin.getConfig().getDouble("shop.effects.focus-speed-reduction-per-level", 0.04D)));
            this.speed *= focusMultiplier;
        }
        this.maxSpeed = plugin.getConfig().getDouble("settings.max-speed", 0.55);
        this.speedIncreasePerLevel = plugin.getConfig().getDouble("settings.speed-increase-per-level", 0.025);
        this.beatInterval = plugin.getConfig().getInt("settings.beat-interval-ticks", 32);
        this.minBeatInterval = plugin.getConfig().getInt("settings.min-beat-interval-ticks", 16);
        this.damagePerHit = practice
                ? plugin.getConfig().getDouble("practice.damage-per-hit", 1.0)
                : plugin.getConfig().getDouble("settings.damage-per-hit", 2.0);
        this.invulnerabilityTicksAfterHit = plugin.getConfig().getInt("settings.invulnerability-ticks-after-hit", 12);
        this.maxScoreToWin = plugin.getConfig().getInt("settings.max-score-to-win", 100);
        this.soundVolume = (float) plugin.getConfig().getDouble("settings.sound-volume", 0.8);
        this.savePracticeStats = plugin.getConfig().getBoolean("practice.save-stats", false);
        this.scoreDisplayEnabled = plugin.getConfig().getBoolean("settings.floating-score-display", true);
        this.firstObstacleDelayTicks = Math.max(1, plugin.getConfig().getInt("settings.first-obstacle-delay-ticks", 18));
        this.greenLaunchY = plugin.getConfig().getDouble("settings.green-launch-y", 0.92);
        this.greenLaunchZ = plugin.getConfig().getDouble("settings.green-launch-z", 0.26);
        this.hitKnockbackY = plugin.getConfig().getDouble("settings.hit-knockback-y", 0.18);
        this.hitKnockbackZ = plugin.getConfig().getDouble("settings.hit-knockback-z", -0.48);
        this.jumpBoostEnabled = plugin.getConfig().getBoolean("settings.jump-boost-enabled", true);
        this.jumpBoostAmplifier = Math.max(0, plugin.getConfig().getInt("settings.jump-boost-amplifier", 0));
        this.speedBoostEnabled = plugin.getConfig().getBoolean("settings.speed-boost-enabled", true);
        this.movementSpeedMultiplier = (float) plugin.getConfig().getDouble("settings.movement-speed-multiplier", 1.5);
        this.maxWalkSpeed = (float) plugin.getConfig().getDouble("settings.max-walk-speed", 0.30);
        this.warningsEnabled = plugin.getConfig().getBoolean("warnings.enabled", true);
        this.warningTextEnabled = plugin.getConfig().getBoolean("warnings.text-enabled", false);
        this.warningTitles = plugin.getConfig().getBoolean("warnings.titles", false);
        this.warningActionbar = plugin.getConfig().getBoolean("warnings.actionbar", false);
        this.warningParticles = plugin.getConfig().getBoolean("warnings.particles", true);
        this.warningRelativeZ = plugin.getConfig().getDouble("warnings.relative-z", 28.0);
        this.slideDashWindowTicks = Math.max(2, plugin.getConfig().getInt("shop.effects.slide-dash-double-tap-window-ticks", 8));
        this.slideDashCooldownTicks = Math.max(1, plugin.getConfig().getInt("shop.effects.slide-dash-cooldown-ticks", 65));
        this.slideDashPower = Math.max(0.2D, plugin.getConfig().getDouble("shop.effects.slide-dash-power", 1.25D));
        this.slideDashY = plugin.getConfig().getDouble("shop.effects.slide-dash-y", 0.05D);
        this.cosmeticTrail = CosmeticTrail.fromKey(statsManager.selectedTrail(player.getUniqueId())).orElse(CosmeticTrail.NONE);
        this.trailEveryTicks = Math.max(1, plugin.getConfig().getInt("cosmetics.trail-every-ticks", 4));
        this.configuredBeatSound = sound("sounds.beat", Sound.BLOCK_NOTE_BLOCK_BASEDRUM);
        this.passSound = sound("sounds.pass", Sound.BLOCK_ANVIL_LAND);
        this.failSound = sound("sounds.fail", Sound.BLOCK_ANVIL_DESTROY);
        this.jumpSound = sound("sounds.jump", Sound.ENTITY_SLIME_JUMP);
        this.newBestSound = sound("sounds.new-best", Sound.ENTITY_PLAYER_LEVELUP);
        this.rhythmSounds = new Sound[]{
                this.configuredBeatSound,
                Sound.BLOCK_NOTE_BLOCK_BASS,
                Sound.BLOCK_NOTE_BLOCK_HAT
        };
        // Level must be set before the tier lookup and applyStartingDifficulty, which both read
        // it.
        this.level = Math.max(1, startLevel);
        this.currentTier = DifficultyTier.fromLevel(plugin.getConfig(), this.level);
        applyStartingDifficulty();
        // This first beat time only matters when the countdown is disabled; otherwise
        // handleCountdown replaces it when the countdown reaches zero.
        this.nextBeatTick = firstObstacleDelayTicks;
        // Seconds become ticks at 20 per second, so the default 3 gives 60 countdown ticks;
        // negative settings become 0.
        this.countdownTicksRemaining = plugin.getConfig().getBoolean("settings.countdown-enabled", true)
                ? Math.max(0, plugin.getConfig().getInt("settings.start-countdown-seconds", 3)) * 20
                : 0;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public int score() {
        return score;
    }

    public int level() {
        return level;
    }

    public double healthAtStart() {
        return healthAtStart;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * If the player is already offline the session is marked ended directly, without recording
     * stats or restoring state, because forceEnd is not called.
     */
    public void start() {
        Player player = Bukkit.getPlayer(playerUuid);
        if (player == null) {
            ended = true;
            return;
        }

        player.teleport(region.startLocation());
        player.getInventory().clear();
        // A fresh array of four nulls clears every armor slot.
        player.getInventory().setArmorContents(new ItemStack[4]);
        // The offhand is always cleared first, so the run shield is the only offhand item and only
        // when the upgrade is owned.
        player.getInventory().setItemInOffHand(null);
        if (shieldLevel > 0) {
            player.getInventory().setItemInOffHand(RunShield.create(plugin, shieldLevel));
        }
        player.getInventory().setHeldItemSlot(0);
        player.setGameMode(GameMode.ADVENTURE);
        // Flight is allowed only when Slide Dash is owned; setFlying(false) keeps the player on
        // the ground at the start.
        player.setAllowFlight(slideDashLevel > 0);
        player.setFlying(false);

        // Every existing effect is removed first, so the run begins with only the jump boost added
        // below, which lasts the maximum duration and shows no particles or icon.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        if (jumpBoostEnabled) {
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.JUMP_BOOST,
                    Integer.MAX_VALUE,
                    jumpBoostAmplifier,
                    false,
                    false,
                    false
            ));
        }
        if (speedBoostEnabled) {
            // Example: a walk speed of 0.2 times 1.5 gives 0.3, which the default cap of 0.30
            // leaves as it is.
            player.setWalkSpeed(clampWalkSpeed(player.getWalkSpeed() * movementSpeedMultiplier));
        }
        player.setFoodLevel(20);
        player.setSaturation(20);
        applyRunHealth(player, extraHeartLevel);
        player.updateInventory();

        if (scoreDisplayEnabled) {
            // The text display is placed 4 blocks up and 2.5 blocks into the arena from the region
            // origin.
            DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), level);
            scoreDisplay = BlockDisplayUtil.spawnText(
                    region.relative(0.5D, 4.0D, 2.5D),
                    Component.text("Score: 0\nLevel " + level + " - " + tier.displayName(plugin.getConfig()), tier.textColor())
            );
        }

        // Practice shows the tier and starting level; a normal run uses the configured subtitle
        // whatever level it starts at.
        String subtitle = practice
                ? MessageUtil.format(plugin, "messages.start-subtitle-practice", "&aPractice Mode") + ChatColor.GRAY + " | "
                + currentTier.chatColor() + currentTier.displayName(plugin.getConfig()) + ChatColor.GRAY + " level " + level
                : MessageUtil.format(plugin, "messages.start-subtitle", "&aLevel 1 - Easy");
        // Fade-in 5, stay 25 and fade-out 5, all in ticks.
        player.sendTitle(
                MessageUtil.format(plugin, "messages.start-title", "&bGeometry Dash"),
                subtitle,
                5,
                25,
                5
        );
    }

    /**
     * Returns true once the session is over, whether it just ended or ended earlier. The offline
     * check comes before the arena check, and both run during the countdown, so leaving the region
     * or dropping more than 5 blocks below its origin ends the run even before it starts.
     */
    public boolean tick() {
        if (ended) {
            return true;
        }

        Player player = Bukkit.getPlayer(playerUuid);
        if (player == null || !player.isOnline()) {
            return forceEnd(null, false, EndReason.QUIT, true);
        }

        if (!region.contains(player.getLocation()) || player.getLocation().getY() < region.originY() - 5.0D) {
            return forceEnd(player, false, EndReason.LEFT_ARENA, true);
        }

        // The counter advances before the countdown branch, which is why handleCountdown sets
        // nextBeatTick relative to the current tick.
        tick++;
        if (countdownTicksRemaining > 0) {
            handleCountdown(player);
            return false;
        }

        // Invulnerability and dash cooldown count down only once the countdown has finished.
        if (invulnerabilityTicks > 0) {
            invulnerabilityTicks--;
        }
        if (slideDashCooldownRemaining > 0) {
            slideDashCooldownRemaining--;
        }

        // Pending spawns are handled first, so a follow-up that spawns this tick also moves and is
        // checked in the same tick.
        processPendingSpawns();
        moveAndCheckObstacles(player);
        // A lethal hit ends the session inside moveAndCheckObstacles; nothing may spawn or be sent
        // after forceEnd has cleared the obstacles and restored the player.
        if (ended) {
            return true;
        }
        spawnCosmeticTrail(player);

        // Example: with an interval of 32, a beat at tick 60 schedules the next one for tick 92;
        // lowering beatInterval on a level-up takes effect from the next beat.
        if (tick >= nextBeatTick) {
            spawnBeat(player);
            nextBeatTick = tick + beatInterval;
        }

        // The pre-increment means the floating text refreshes on every fifth tick rather than
        // every tick.
        if (scoreDisplay != null && ++scoreDisplayTick >= 5) {
            scoreDisplayTick = 0;
            DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), level);
            scoreDisplay.text(Component.text("Score: " + score + "\nLevel " + level + " - " + tier.displayName(plugin.getConfig()), tier.textColor()));
        }
        sendStatus(player);

        // Checked after the status is sent, so the winning point is shown on the action bar in the
        // same tick the run ends.
        if (maxScoreToWin > 0
                && score >= maxScoreToWin
                && DifficultyTier.fromLevel(plugin.getConfig(), level) != DifficultyTier.IMPOSSIBLE) {
            return forceEnd(player, true, EndReason.WIN, true);
        }

        return false;
    }

    /**
     * Returns false when the session does not handle dashes at the moment (ended, still counting
     * down, or no Slide Dash level), and true for any press it handles, including the first tap
     * and presses during cooldown. Example with a window of 8: a press at tick 100 is stored; a
     * press at tick 106 is within 6 ticks and dashes, while one at tick 109 would be a new first
     * tap.
     */
    public boolean handleDashPress(Player player) {
        if (ended || countdownTicksRemaining > 0 || slideDashLevel <= 0) {
            return false;
        }

        // A second press within slideDashWindowTicks of the first counts as a double tap.
        // Resetting lastDashPressTick afterwards means a third quick press starts a new tap pair
        // instead of chaining another dash.
        if (tick - lastDashPressTick <= slideDashWindowTicks) {
            // The same sentinel as the field initializer; halving MIN_VALUE keeps the subtraction
            // above from overflowing.
            lastDashPressTick = Integer.MIN_VALUE / 2;
            // The tap pair is used up even when on cooldown, so the player has to double tap again
            // after the cooldown ends. Example: 30 ticks left shows "1.5s".
            if (slideDashCooldownRemaining > 0) {
                player.sendActionBar(Component.text(
                        "Slide Dash cooldown: " + String.format("%.1f", slideDashCooldownRemaining / 20.0D) + "s",
                        NamedTextColor.RED
                ));
                return true;
            }
            triggerSlideDash(player);
            return true;
        }

        lastDashPressTick = tick;
        return true;
    }

    /**
     * The cooldown is set first, and the look direction is flattened to horizontal. Looking
     * straight up or down leaves a near-zero vector, which would not normalize, so +Z is used
     * instead. Example: facing along +X with power 1.25 gives a velocity of (1.25, slideDashY, 0).
     */
    private void triggerSlideDash(Player player) {
        slideDashCooldownRemaining = slideDashCooldownTicks;
        Vector direction = player.getLocation().getDirection();
        direction.setY(0);
        if (direction.lengthSquared() < 0.001D) {
            direction = new Vector(0, 0, 1);
        }
        player.setVelocity(direction.normalize().multiply(slideDashPower).setY(slideDashY));
        play(player, Sound.ENTITY_PLAYER_ATTACK_SWEEP, soundVolume, 1.35F);
        player.spawnParticle(Particle.CLOUD, player.getLocation().add(0, 0.15D, 0), 18, 0.35D, 0.05D, 0.35D, 0.02D);
        player.sendActionBar(Component.text("Slide Dash!", NamedTextColor.AQUA));
    }

    /**
     * Can be called more than once: after the first call it returns true at once without doing
     * anything. The previous best is read before recordGameDetailed runs, so the new-best check
     * compares against the old value. Stats, rewards and coins are skipped in practice unless
     * practice.save-stats is on. When the player cannot be found, obstacles and the display are
     * still cleaned up, but no stats are written and no state is restored.
     */
    public boolean forceEnd(Player player, boolean win, EndReason reason, boolean restore) {
        if (ended) {
            return true;
        }

        ended = true;
        endReason = reason;
        Player target = player != null ? player : Bukkit.getPlayer(playerUuid);
        // Obstacles and pending spawns are cleared here, which is why moveAndCheckObstacles and
        // tick() stop as soon as ended is set.
        for (Obstacle obstacle : activeObstacles) {
            obstacle.remove();
        }
        activeObstacles.clear();
        pendingSpawns.clear();

        if (scoreDisplay != null) {
            scoreDisplay.remove();
            scoreDisplay = null;
        }

        if (target != null) {
            // Integer division truncates, so a run of 59.9 seconds records 59.
            long playedSeconds = Math.max(0L, (System.currentTimeMillis() - startTimeMillis) / 1000L);
            int previousBest = statsManager.find(playerUuid)
                    .map(StatsManager.PlayerStats::bestScore)
                    .orElse(0);
            boolean saveStats = !practice || savePracticeStats;
            StatsManager.ProgressRewardResult rewards = null;
            int earnedCoins = 0;
            if (saveStats) {
                rewards = statsManager.recordGameDetailed(target, score, level, playedSeconds, win, hitsTaken, practice ? "practice" : "normal");
                earnedCoins = rewards.totalCoins();
            }
            showEndFeedback(target, win, saveStats && score > previousBest, earnedCoins);
            if (rewards != null) {
                sendProgressRewards(target, rewards);
            }
            if (restore) {
                stateManager.restore(target);
            }
        }

        return true;
    }

    /**
     * Seconds round up: 60 remaining ticks give 3, 41 give 3, 40 give 2 and 1 gives 1, with a
     * floor of 1. The title and hat sound fire only on whole-second marks (60, 40, 20), while the
     * action bar is resent every tick.
     */
    private void handleCountdown(Player player) {
        int seconds = Math.max(1, (countdownTicksRemaining + 19) / 20);
        Map<String, Object> placeholders = Map.of(
                "seconds", seconds,
                "mode", practice ? "Practice" : "Normal"
        );
        if (countdownTicksRemaining % 20 == 0) {
            player.sendTitle(
                    MessageUtil.format(plugin, "messages.countdown-title", "&e{seconds}", placeholders),
                    MessageUtil.format(plugin, "messages.countdown-subtitle", "&7Get ready", placeholders),
                    0,
                    20,
                    0
            );
            play(player, Sound.BLOCK_NOTE_BLOCK_HAT, soundVolume, 1.2F);
        }
        player.sendActionBar(MessageUtil.component(plugin, "messages.countdown-actionbar", "&eStarting in {seconds}...", placeholders));
        countdownTicksRemaining--;

        // The decrement comes before this check, so the GO title appears on the same tick the last
        // countdown tick is used, and the first beat is scheduled firstObstacleDelayTicks later.
        if (countdownTicksRemaining == 0) {
            nextBeatTick = tick + firstObstacleDelayTicks;
            player.sendTitle(
                    MessageUtil.format(plugin, "messages.go-title", "&aGO!"),
                    MessageUtil.format(plugin, "messages.go-subtitle", "&7Survive the rhythm"),
                    0,
                    18,
                    4
            );
            play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.6F);
        }
    }

    /**
     * The delay is decremented before it is tested, so a follow-up delay of 1 spawns on the very
     * next non-countdown tick, and a delay of zero or less spawns on the first pass.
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
     * Each obstacle moves by the current speed before its overlap checks, so the checks see this
     * tick's position.
     */
    private void moveAndCheckObstacles(Player player) {
        Iterator<Obstacle> iterator = activeObstacles.iterator();
        while (iterator.hasNext()) {
            Obstacle obstacle = iterator.next();
            obstacle.move(speed);

            // markWarningSent is called as soon as the warning fires, so each obstacle warns at
            // most once.
            if (warningsEnabled && obstacle.shouldWarn(warningRelativeZ)) {
                obstacle.markWarningSent();
                warnObstacle(player, obstacle.pattern());
            }

            // This runs on every tick the player overlaps the green part, setting the launch
            // velocity again each time.
            if (obstacle.intersectsGreen(player)) {
                launchPlayer(player);
            }

            if (obstacle.intersectsBlue(player)) {
                // A lethal hit calls forceEnd, which clears activeObstacles; moving on with this
                // iterator would then fail with ConcurrentModificationException, so the loop
                // returns at once.
                damagePlayer(player);
                if (ended) {
                    return;
                }
            }

            // If one obstacle overlaps the player in both its blue and duck parts, the
            // invulnerability set by the first hit normally blocks the second.
            if (obstacle.intersectsDuck(player)) {
                damagePlayer(player);
                if (ended) {
                    return;
                }
            }

            // markScored comes before the score change, so an obstacle that keeps reporting
            // shouldScore() is still counted only once.
            if (obstacle.shouldScore()) {
                obstacle.markScored();
                score++;
                handleObstaclePassed(player);
            }

            if (obstacle.shouldRemove()) {
                obstacle.remove();
                iterator.remove();
            }
        }
    }

    /**
     * The text warnings need both text-enabled and their own flag to be on. The particles appear
     * at a fixed point 14 blocks into the arena, not at the obstacle, and the sound plays whatever
     * the text and particle settings are.
     */
    private void warnObstacle(Player player, ObstaclePattern pattern) {
        Map<String, Object> placeholders = Map.of(
                "hint", pattern.hint(),
                "pattern", pattern.name(),
                "mode", practice ? "Practice" : "Normal"
        );
        if (warningTextEnabled && warningTitles) {
            player.sendTitle(
                    MessageUtil.format(plugin, "warnings.title", "&e{hint}", placeholders),
                    MessageUtil.format(plugin, "warnings.subtitle", "&7Incoming obstacle", placeholders),
                    0,
                    16,
                    4
            );
        }
        if (warningTextEnabled && warningActionbar) {
            player.sendActionBar(MessageUtil.component(plugin, "warnings.actionbar-message", "&e{hint} &8- &7{pattern}", placeholders));
        }
        if (warningParticles) {
            Particle particle = pattern.isGreenAssist() ? Particle.HAPPY_VILLAGER : Particle.END_ROD;
            player.getWorld().spawnParticle(
                    particle,
                    region.relative(0.5D, 2.2D, 14.0D),
                    18,
                    2.2D,
                    0.35D,
                    0.1D,
                    0.02D
            );
        }
        play(player, pattern.isGreenAssist() ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_HAT, soundVolume, pattern.isGreenAssist() ? 1.7F : 1.15F);
    }

    private void spawnBeat(Player player) {
        // The post-increment steps through rhythmSounds, so beats go base sound, bass, hat, then
        // start over.
        play(player, rhythmSounds[rhythmIndex++ % rhythmSounds.length], soundVolume, 1.0F);

        // The pattern is chosen from the current level, and any follow-up is queued with its own
        // delay instead of being spawned now.
        ObstaclePattern pattern = obstacleManager.choosePattern(level, plugin.getConfig());
        activeObstacles.add(obstacleManager.spawn(region, pattern, plugin.getConfig()));
        if (pattern.hasFollowUp()) {
            pendingSpawns.add(new PendingSpawn(pattern.followUp(), pattern.followUpDelayTicks()));
        }
    }

    /**
     * Runs after score has already gone up. Example: reaching score 5 raises level to 2; with the
     * default EASY settings speed goes from 0.18 to 0.205 (capped at maxSpeed) and the beat
     * interval from 32 to 31. The level-up sound plays on every level-up, but the title and
     * fireworks appear only when the tier changes.
     */
    private void handleObstaclePassed(Player player) {
        play(player, passSound, 0.80F, 1.20F);
        goodTicks = 14;

        if (score % 5 == 0) {
            DifficultyTier before = DifficultyTier.fromLevel(plugin.getConfig(), level);
            level++;
            DifficultyTier after = DifficultyTier.fromLevel(plugin.getConfig(), level);
            speed = Math.min(maxSpeed, speed + speedIncreaseFor(after));
            beatInterval = Math.max(minBeatInterval, beatInterval - beatDropFor(after));
            play(player, newBestSound, 0.60F, 1.50F);
            if (after != before) {
                currentTier = after;
                player.sendTitle(
                        after == DifficultyTier.IMPOSSIBLE ? after.chatColor() + after.displayName(plugin.getConfig()) + " Free Mode" : after.chatColor() + after.displayName(plugin.getConfig()),
                        after == DifficultyTier.IMPOSSIBLE
                                ? MessageUtil.format(plugin, "messages.free-mode-subtitle", "&7No finish line. Survive.")
                                : ChatColor.GRAY + "Level " + level + " | Speed " + String.format("%.2f", speed),
                        5,
                        after == DifficultyTier.IMPOSSIBLE ? 55 : 35,
                        8
                );
                player.spawnParticle(Particle.FIREWORK, player.getLocation().add(0, 1.2D, 0), 24, 0.35D, 0.4D, 0.35D, 0.04D);
            }
        }
    }

    private void launchPlayer(Player player) {
        Vector current = player.getVelocity();
        // Each Green Booster level adds at least 0.18 upward. Example with defaults at level 2:
        // 0.92 + 0.36 = 1.28. Sideways X speed is cut to 40%, and Z is replaced outright.
        double boostPerLevel = Math.max(0.18D, plugin.getConfig().getDouble("shop.effects.green-boost-y-per-level", 0.18D));
        double launchY = greenLaunchY + (greenBoosterLevel * boostPerLevel);
        double launchZ = greenLaunchZ + (greenBoosterLevel * plugin.getConfig().getDouble("shop.effects.green-boost-z-per-level", 0.0D));
        player.setVelocity(new Vector(current.getX() * 0.4D, launchY, launchZ));
        play(player, jumpSound, soundVolume, 1.0F);
        play(player, Sound.BLOCK_NOTE_BLOCK_PLING, soundVolume, 1.4F);
        player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 0.35D, 0), 18, 0.45D, 0.15D, 0.45D, 0.04D);
    }

    /**
     * Invulnerability and the hit particles are set before the shield check, so a blocked hit
     * still starts the invulnerability window. A shield block needs a charge left and the player
     * actively blocking with the run shield; it halves the upward knockback, cuts the backward
     * knockback to 45%, and does not count toward hitsTaken.
     */
    private void damagePlayer(Player player) {
        if (invulnerabilityTicks > 0) {
            return;
        }

        invulnerabilityTicks = invulnerabilityTicksAfterHit;
        hitTicks = 16;
        World world = player.getWorld();
        world.spawnParticle(Particle.CRIT, player.getLocation().add(0, 1.0D, 0), 14, 0.25D, 0.35D, 0.25D, 0.02D);
        world.spawnParticle(Particle.DAMAGE_INDICATOR, player.getLocation().add(0, 1.0D, 0), 8, 0.2D, 0.35D, 0.2D, 0.01D);

        if (shieldCharges > 0 && RunShield.isBlockingWithRunShield(plugin, player)) {
            shieldCharges--;
            RunShield.consume(plugin, player, shieldCharges, shieldLevel);
            play(player, Sound.BLOCK_ANVIL_LAND, soundVolume, 1.8F);
            player.spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0D, 0), 18, 0.35D, 0.45D, 0.35D, 0.02D);
            player.setVelocity(new Vector(0, hitKnockbackY * 0.5D, hitKnockbackZ * 0.45D));
            player.sendActionBar(Component.text("Shield saved you! " + shieldCharges + " left", NamedTextColor.AQUA));
            return;
        }

        hitsTaken++;
        // Absorption is used up first. Example: 2 damage against 1 absorption leaves 0 absorption
        // and 1 damage to health.
        double remainingDamage = damagePerHit;
        double absorption = player.getAbsorptionAmount();
        if (absorption > 0.0D) {
            double absorbed = Math.min(absorption, remainingDamage);
            player.setAbsorptionAmount(absorption - absorbed);
            remainingDamage -= absorbed;
        }

        play(player, Sound.ENTITY_PLAYER_HURT, soundVolume, 1.0F);
        player.setVelocity(new Vector(0, hitKnockbackY, hitKnockbackZ));

        // Knockback and the hurt sound are already applied, so a hit that absorption fully covers
        // still pushes the player back.
        if (remainingDamage <= 0.0D) {
            return;
        }

        double newHealth = player.getHealth() - remainingDamage;
        // Health is set to 1 instead of 0, so the player never actually dies; the run ends through
        // forceEnd as a FAIL instead.
        if (newHealth <= 0.0D) {
            player.setHealth(1.0D);
            forceEnd(player, false, EndReason.FAIL, true);
        } else {
            player.setHealth(Math.max(1.0D, newHealth));
        }
    }

    /**
     * Only one action bar is sent per tick, in order of priority: the hit message while hitTicks
     * lasts, then "Good!!" while goodTicks lasts, then the normal status. The best score is
     * fetched from stats on every call.
     */
    private void sendStatus(Player player) {
        int best = statsManager.find(playerUuid)
                .map(StatsManager.PlayerStats::bestScore)
                .orElse(0);
        DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), level);

        if (hitTicks > 0) {
            hitTicks--;
            player.sendActionBar(MessageUtil.component(
                    plugin,
                    "messages.hit-actionbar",
                    "&cHit! - {hearts} hearts",
                    Map.of("hearts", formatHearts(damagePerHit))
            ));
            return;
        }

        if (goodTicks > 0) {
            goodTicks--;
            player.sendActionBar(MessageUtil.component(
                    plugin,
                    "messages.good-actionbar",
                    "&dGood!!"
            ));
            return;
        }

        player.sendActionBar(MessageUtil.component(
                plugin,
                "messages.status-actionbar",
                "&bScore: {score} &7| &fLvl {level} {difficulty} &7| &bBest: {best}",
                Map.of(
                        "score", score,
                        "level", level,
                        "difficulty", tier.chatColor() + tier.displayName(plugin.getConfig()),
                        "best", best,
                        "mode", practice ? "Practice" : "Normal"
                )
        ));
    }

    /**
     * Higher tiers add a fixed extra on top of the base per-level increase, from 0 for EASY and
     * MEDIUM up to 0.020 for IMPOSSIBLE.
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
     * The number of ticks taken off beatInterval per level-up; level-ups above HARD shorten the
     * beat faster.
     */
    private int beatDropFor(DifficultyTier tier) {
        return switch (tier) {
            case EASY, MEDIUM, HARD -> 1;
            case VERY_HARD, EXTREME -> 2;
            case IMPOSSIBLE -> 3;
        };
    }

    /**
     * Replays each level-up from level 2 to the start level with that level's tier, so starting at
     * level 3 matches passing two level-ups. Example with EASY tiers and defaults: speed 0.18,
     * 0.205, 0.23 and interval 32, 31, 30.
     */
    private void applyStartingDifficulty() {
        for (int simulatedLevel = 2; simulatedLevel <= level; simulatedLevel++) {
            DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), simulatedLevel);
            speed = Math.min(maxSpeed, speed + speedIncreaseFor(tier));
            beatInterval = Math.max(minBeatInterval, beatInterval - beatDropFor(tier));
        }
    }

    /**
     * Health points are halved into hearts, and whole numbers are shown without decimals: 2.0
     * gives "1" and 3.0 gives "1.5". The 0.001 tolerance absorbs floating-point noise.
     */
    private String formatHearts(double healthPoints) {
        double hearts = healthPoints / 2.0D;
        if (Math.abs(hearts - Math.rint(hearts)) < 0.001D) {
            return String.valueOf((int) Math.rint(hearts));
        }
        return String.format("%.1f", hearts);
    }

    /**
     * Checked in order: practice first, then a new best, then a win, then the failure titles, so a
     * practice win still shows "Practice Over" and a new best replaces the win title. Every branch
     * ends with the coin message.
     */
    private void showEndFeedback(Player player, boolean win, boolean newBest, int earnedCoins) {
        Map<String, Object> placeholders = Map.of(
                "score", score,
                "level", level,
                "mode", practice ? "Practice" : "Normal"
        );
        if (practice) {
            play(player, failSound, soundVolume, 1.1F);
            player.sendTitle(
                    MessageUtil.format(plugin, "messages.practice-over-title", "&ePractice Over"),
                    MessageUtil.format(plugin, "messages.practice-over-subtitle", "&7Score: {score} | Level: {level}", placeholders),
                    5,
                    45,
                    10
            );
            sendCoinReward(player, earnedCoins);
            return;
        }

        if (newBest) {
            play(player, newBestSound, 0.80F, 1.40F);
            player.sendTitle(
                    MessageUtil.format(plugin, "messages.new-best-title", "&dNew Best!"),
                    MessageUtil.format(plugin, "messages.new-best-subtitle", "&f{score}", placeholders),
                    5,
                    45,
                    10
            );
            sendCoinReward(player, earnedCoins);
            return;
        }

        if (win) {
            play(player, newBestSound, 0.80F, 1.40F);
            player.sendTitle(
                    MessageUtil.format(plugin, "messages.win-title", "&aYou Win!"),
                    MessageUtil.format(plugin, "messages.win-subtitle", "&7Score: {score} | Level: {level}", placeholders),
                    5,
                    45,
                    10
            );
            sendCoinReward(player, earnedCoins);
            return;
        }

        play(player, Sound.ENTITY_WITHER_DEATH, 0.25F, 1.0F);
        play(player, failSound, soundVolume, 0.9F);
        // Only LEFT_ARENA gets its own title; QUIT and FAIL both use the game-over title.
        String titlePath = endReason == EndReason.LEFT_ARENA ? "messages.out-of-bounds-title" : "messages.game-over-title";
        String titleFallback = endReason == EndReason.LEFT_ARENA ? "&cOut of bounds..." : "&cGame Over...";
        player.sendTitle(
                MessageUtil.format(plugin, titlePath, titleFallback, placeholders),
                MessageUtil.format(plugin, "messages.game-over-subtitle", "&7Score: {score} | Level: {level}", placeholders),
                5,
                45,
                10
        );
        sendCoinReward(player, earnedCoins);
    }

    /**
     * Skipped when no coins were earned, which includes unsaved practice runs where earnedCoins
     * stays 0. The balance is read after recordGameDetailed has run.
     */
    private void sendCoinReward(Player player, int earnedCoins) {
        if (earnedCoins <= 0) {
            return;
        }
        player.sendMessage(ChatColor.GOLD + "+" + earnedCoins + " Geometry Coins "
                + ChatColor.GRAY + "(balance: " + ChatColor.WHITE + statsManager.coins(playerUuid) + ChatColor.GRAY + ")");
    }

    private void sendProgressRewards(Player player, StatsManager.ProgressRewardResult rewards) {
        for (String message : rewards.rewardMessages()) {
            player.sendMessage(message);
        }
        // The bonus line appears only when a daily quest or an achievement paid coins.
        if (rewards.questCoins() > 0 || rewards.achievementCoins() > 0) {
            player.sendMessage(ChatColor.GRAY + "Bonus coins: "
                    + ChatColor.AQUA + rewards.questCoins() + ChatColor.GRAY + " daily"
                    + ChatColor.DARK_GRAY + " / "
                    + ChatColor.LIGHT_PURPLE + rewards.achievementCoins() + ChatColor.GRAY + " achievements");
        }
    }

    /**
     * The enable flag is read from config on every call; the particles spawn only on ticks that
     * are a multiple of trailEveryTicks.
     */
    private void spawnCosmeticTrail(Player player) {
        if (!plugin.getConfig().getBoolean("cosmetics.enabled", true) || !cosmeticTrail.visible()) {
            return;
        }
        if (tick % trailEveryTicks != 0) {
            return;
        }
        player.getWorld().spawnParticle(
                cosmeticTrail.particle(),
                player.getLocation().add(0, 0.25D, 0),
                3,
                0.18D,
                0.08D,
                0.18D,
                0.01D
        );
    }

    private void play(Player player, Sound sound, float volume, float pitch) {
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * The value is capped at maxWalkSpeed first and then held within 0 to 1, so negative results
     * become 0.
     */
    private float clampWalkSpeed(float value) {
        float capped = Math.min(maxWalkSpeed, value);
        return Math.max(0.0F, Math.min(1.0F, capped));
    }

    /**
     * Extra Heart raises the base maximum health. Example: level 2 at 2.0 per level adds 4 health,
     * that is two hearts. Health is then filled to the new maximum and absorption is cleared, so
     * every run starts from the same full bar; when the attribute is missing, the player's current
     * maximum health is used instead.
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
     * A name that matches no Sound falls back to the given default instead of failing the whole
     * session setup.
     */
    private Sound sound(String path, Sound fallback) {
        String configured = plugin.getConfig().getString(path, fallback.name());
        try {
            return Sound.valueOf(configured);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    public enum EndReason {
        FAIL,
        WIN,
        QUIT,
        ADMIN_DELETE,
        LEFT_ARENA,
        PLUGIN_DISABLE,
        PLAYER_LEAVE
    }

    /**
     * Holds a follow-up pattern and a countdown that processPendingSpawns decrements in place.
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
