/*
 * Keeps per-player GeometryDash progress in one YAML file in the plugin data folder, keyed under
 * "players.<uuid>", and hands it out as records. A finished run enters through recordGameDetailed,
 * which updates lifetime totals, today's quest counters and the current month's season counters,
 * then pays any newly earned quest and achievement bonuses and credits coins before one save.
 * Shop, cosmetic and admin coin methods read and write the same "coins" balance. Changes are made
 * to the in-memory configuration and reach disk only when save runs. Daily and season buckets are
 * keyed by the current local date and year-month, so they roll over at those boundaries.
 */
package com.welbevik.stats;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.cosmetic.CosmeticTrail;
import com.welbevik.shop.ShopUpgrade;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class StatsManager {
    private final GeometryDashPlugin plugin;
    private final File file;
    /**
     * Loaded once in the constructor. All reads and writes go through this in-memory tree, and
     * only save pushes it back to stats.yml.
     */
    private FileConfiguration stats;

    public StatsManager(GeometryDashPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "stats.yml");
        // The folder and an empty file are created first so loadConfiguration has a file to read.
        // A failed creation is only logged, and the manager goes on with whatever
        // loadConfiguration returns.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException exception) {
                plugin.getLogger().severe("Could not create stats.yml: " + exception.getMessage());
            }
        }
        this.stats = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Passes -1 hits and mode "run". The -1 is stored as 0 in lastHitsTaken, but the clean-run
     * achievements need exactly 0 hits, so they never unlock through this path. Only the total
     * coin figure is returned.
     */
    public int recordGame(Player player, int score, int level, long playedSeconds, boolean won) {
        return recordGameDetailed(player, score, level, playedSeconds, won, -1, "run").totalCoins();
    }

    /**
     * The order of steps matters. Lifetime counters are bumped first, so FIRST_RUN sees attempts
     * of at least 1. Daily counters are updated before quest rewards are checked, so this run
     * counts toward today's quests. With default config, no magnet upgrade, score 40, level 5 and
     * a loss, the result is 40*1.0 + 5*2 = 50 base coins.
     */
    public ProgressRewardResult recordGameDetailed(Player player, int score, int level, long playedSeconds, boolean won,
                                                   int hitsTaken, String mode) {
        String path = "players." + player.getUniqueId();
        // Base coins depend only on the run and the stored magnet upgrade level, so computing them
        // before the writes below gives the same value.
        int baseCoins = calculateCoinReward(player.getUniqueId(), score, level, won);

        stats.set(path + ".name", player.getName());
        // Best values keep the maximum ever seen, while attempts, wins, fails and totals are
        // running sums. Exactly one of wins or fails grows per call.
        stats.set(path + ".bestScore", Math.max(stats.getInt(path + ".bestScore", 0), score));
        stats.set(path + ".bestLevel", Math.max(stats.getInt(path + ".bestLevel", 0), level));
        stats.set(path + ".attempts", stats.getInt(path + ".attempts", 0) + 1);
        stats.set(path + ".wins", stats.getInt(path + ".wins", 0) + (won ? 1 : 0));
        stats.set(path + ".fails", stats.getInt(path + ".fails", 0) + (won ? 0 : 1));
        stats.set(path + ".totalScore", stats.getInt(path + ".totalScore", 0) + score);
        stats.set(path + ".totalPlayedSeconds", stats.getLong(path + ".totalPlayedSeconds", 0L) + playedSeconds);
        stats.set(path + ".lastPlayed", Instant.now().toString());
        stats.set(path + ".lastMode", mode);
        // Negative hit counts, such as the -1 from recordGame, are stored as 0.
        stats.set(path + ".lastHitsTaken", Math.max(0, hitsTaken));

        // Must come before processDailyQuestRewards, which reads the counters written here.
        updateDailyProgress(path, score, level, won);
        updateSeasonProgress(path, score, level, won);

        List<String> rewardMessages = new ArrayList<>();
        // Quest messages are added to the shared list before achievement messages, which fixes the
        // order the caller shows them in.
        int questCoins = processDailyQuestRewards(path, rewardMessages);
        int achievementCoins = processAchievementRewards(path, score, level, won, hitsTaken, rewardMessages);
        // The sum is clamped at 0 because the configured minimum reward could be negative and
        // would otherwise lower the balance.
        int totalCoins = Math.max(0, baseCoins + questCoins + achievementCoins);

        // Both the spendable balance and the lifetime total grow by the same amount.
        // lastBonusCoins keeps the quest and achievement part apart from the base part.
        stats.set(path + ".coins", Math.max(0, stats.getInt(path + ".coins", 0) + totalCoins));
        stats.set(path + ".lifetimeCoins", Math.max(0, stats.getInt(path + ".lifetimeCoins", 0) + totalCoins));
        stats.set(path + ".lastCoinsEarned", totalCoins);
        stats.set(path + ".lastBaseCoins", baseCoins);
        stats.set(path + ".lastBonusCoins", questCoins + achievementCoins);
        // One save persists every write made for this run.
        save();
        // List.copyOf gives the caller an unmodifiable snapshot of the messages.
        return new ProgressRewardResult(baseCoins, questCoins, achievementCoins, totalCoins, List.copyOf(rewardMessages));
    }

    public int coins(UUID uuid) {
        return stats.getInt(playerPath(uuid) + ".coins", 0);
    }

    public String selectedTrail(UUID uuid) {
        String key = stats.getString(playerPath(uuid) + ".cosmetics.selectedTrail", CosmeticTrail.NONE.key());
        // A stored key that fromKey cannot resolve reads back as the NONE key, so a removed or
        // mistyped trail in the file acts as no trail.
        return CosmeticTrail.fromKey(key).map(CosmeticTrail::key).orElse(CosmeticTrail.NONE.key());
    }

    public boolean ownsTrail(UUID uuid, CosmeticTrail trail) {
        // NONE and any trail whose configured cost is 0 count as owned without a stored flag.
        if (trail == CosmeticTrail.NONE || trail.cost(plugin.getConfig()) == 0) return true;
        return stats.getBoolean(playerPath(uuid) + ".cosmetics.trails." + trail.key(), false);
    }

    /**
     * Builds one view per trail in enum order. The selected trail is matched case-insensitively
     * against the resolved selected key.
     */
    public List<CosmeticTrailView> trailViews(UUID uuid) {
        String selected = selectedTrail(uuid);
        List<CosmeticTrailView> views = new ArrayList<>();
        for (CosmeticTrail trail : CosmeticTrail.values()) {
            views.add(new CosmeticTrailView(
                    trail,
                    trail.cost(plugin.getConfig()),
                    ownsTrail(uuid, trail),
                    trail.key().equalsIgnoreCase(selected)));
        }
        return views;
    }

    /**
     * The player name is set in memory up front, but the early-return paths do not save, so that
     * write reaches disk only with a later save.
     */
    public CosmeticPurchaseResult buyTrail(Player player, CosmeticTrail trail) {
        String path = playerPath(player.getUniqueId());
        stats.set(path + ".name", player.getName());
        if (trail == CosmeticTrail.NONE) {
            return new CosmeticPurchaseResult(false, trail, 0, coins(player.getUniqueId()),
                    "This trail is always available. Use /geometrydash cosmetics select none.");
        }
        if (ownsTrail(player.getUniqueId(), trail)) {
            return new CosmeticPurchaseResult(false, trail, 0, coins(player.getUniqueId()), "You already own this trail.");
        }

        int cost = trail.cost(plugin.getConfig());
        int balance = coins(player.getUniqueId());
        // For example, with a cost of 300 and a balance of 120, the message reads "You need 180
        // more coins."
        if (balance < cost) {
            return new CosmeticPurchaseResult(false, trail, cost, balance, "You need " + (cost - balance) + " more coins.");
        }

        int newBalance = balance - cost;
        stats.set(path + ".coins", newBalance);
        stats.set(path + ".cosmetics.trails." + trail.key(), true);
        // A purchase also selects the trail at once.
        stats.set(path + ".cosmetics.selectedTrail", trail.key());
        save();
        return new CosmeticPurchaseResult(true, trail, cost, newBalance, "Purchased.");
    }

    /**
     * NONE always counts as owned, so selecting it always succeeds.
     */
    public CosmeticSelectResult selectTrail(Player player, CosmeticTrail trail) {
        String path = playerPath(player.getUniqueId());
        stats.set(path + ".name", player.getName());
        if (!ownsTrail(player.getUniqueId(), trail)) {
            return new CosmeticSelectResult(false, trail, "You do not own this trail yet.");
        }
        stats.set(path + ".cosmetics.selectedTrail", trail.key());
        save();
        return new CosmeticSelectResult(true, trail, "Selected.");
    }

    /**
     * Negative amounts are clamped to 0, so add never subtracts and remove never adds.
     */
    public Optional<CoinChangeResult> addCoins(String playerName, int amount) {
        return changeCoins(playerName, Math.max(0, amount));
    }

    public Optional<CoinChangeResult> removeCoins(String playerName, int amount) {
        return changeCoins(playerName, -Math.max(0, amount));
    }

    /**
     * Replaces the balance outright (clamped at 0). The reported delta is signed: going from 80 to
     * 50 coins gives a delta of -30.
     */
    public Optional<CoinChangeResult> setCoins(String playerName, int amount) {
        Optional<CoinTarget> target = resolveCoinTarget(playerName);
        if (target.isEmpty()) return Optional.empty();

        CoinTarget coinTarget = target.get();
        String path = playerPath(coinTarget.uuid());
        int previous = coins(coinTarget.uuid());
        int next = Math.max(0, amount);

        stats.set(path + ".name", coinTarget.name());
        stats.set(path + ".coins", next);
        save();
        return Optional.of(new CoinChangeResult(coinTarget.uuid(), coinTarget.name(), previous, next, next - previous));
    }

    /**
     * A lookup done as a zero change. It still writes the name and balance and saves, so an online
     * player with no record gets an entry with 0 coins.
     */
    public Optional<CoinChangeResult> coinAccount(String playerName) {
        return changeCoins(playerName, 0);
    }

    /**
     * The stored level is clamped into 0..maxLevel. If the configured max is lowered, a stored
     * level of 5 with a max of 3 reads as 3, while the stored value stays as it is.
     */
    public int upgradeLevel(UUID uuid, ShopUpgrade upgrade) {
        int storedLevel = Math.max(0, stats.getInt(playerPath(uuid) + ".upgrades." + upgrade.key(), 0));
        return Math.min(storedLevel, upgrade.maxLevel(plugin.getConfig()));
    }

    public PurchaseResult buyUpgrade(Player player, ShopUpgrade upgrade) {
        String path = playerPath(player.getUniqueId());
        stats.set(path + ".name", player.getName());
        int currentLevel = upgradeLevel(player.getUniqueId(), upgrade);
        int maxLevel = upgrade.maxLevel(plugin.getConfig());
        // A maxed upgrade returns a failure with a cost of 0 and no level change.
        if (currentLevel >= maxLevel) {
            return new PurchaseResult(false, upgrade, currentLevel, currentLevel, 0,
                    coins(player.getUniqueId()), "This upgrade is already maxed.");
        }

        int nextLevel = currentLevel + 1;
        // costFor is asked for the price of the level being bought, not the level already owned.
        int cost = upgrade.costFor(plugin.getConfig(), nextLevel);
        int balance = coins(player.getUniqueId());
        if (balance < cost) {
            return new PurchaseResult(false, upgrade, currentLevel, currentLevel, cost, balance,
                    "You need " + (cost - balance) + " more coins.");
        }

        int newBalance = balance - cost;
        stats.set(path + ".coins", newBalance);
        // spentCoins records only successful purchases, for later reporting.
        stats.set(path + ".spentCoins", stats.getInt(path + ".spentCoins", 0) + cost);
        stats.set(path + ".upgrades." + upgrade.key(), nextLevel);
        save();
        return new PurchaseResult(true, upgrade, currentLevel, nextLevel, cost, newBalance, "Purchased.");
    }

    /**
     * Selling removes one level and refunds part of the price of the level being removed.
     */
    public SaleResult sellUpgrade(Player player, ShopUpgrade upgrade) {
        String path = playerPath(player.getUniqueId());
        stats.set(path + ".name", player.getName());
        int currentLevel = upgradeLevel(player.getUniqueId(), upgrade);
        if (currentLevel <= 0) {
            return new SaleResult(false, upgrade, currentLevel, currentLevel, 0,
                    coins(player.getUniqueId()), "You do not own this upgrade level.");
        }

        int refund = sellRefundFor(upgrade, currentLevel);
        int newLevel = currentLevel - 1;
        // The refund is never negative, so this clamp only guards against an already negative
        // stored balance.
        int newBalance = Math.max(0, coins(player.getUniqueId()) + refund);
        stats.set(path + ".coins", newBalance);
        stats.set(path + ".refundedCoins", stats.getInt(path + ".refundedCoins", 0) + refund);
        stats.set(path + ".upgrades." + upgrade.key(), newLevel);
        save();
        return new SaleResult(true, upgrade, currentLevel, newLevel, refund, newBalance, "Sold.");
    }

    /**
     * The refund rate comes from config, clamped to 0..1, with a default of 0.75. If level 2 costs
     * 200, the refund is round(200*0.75) = 150. Levels of 0 or below refund nothing.
     */
    public int sellRefundFor(ShopUpgrade upgrade, int level) {
        if (level <= 0) return 0;
        double refundRate = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("shop.sell-refund-percent", 0.75)));
        return (int) Math.round(upgrade.costFor(plugin.getConfig(), level) * refundRate);
    }

    /**
     * Scans every stored player in key order and returns the first whose saved name matches,
     * ignoring case. Each key must parse as a UUID, or UUID.fromString throws
     * IllegalArgumentException.
     */
    public Optional<PlayerStats> findByName(String playerName) {
        ConfigurationSection players = stats.getConfigurationSection("players");
        if (players == null) return Optional.empty();

        for (String uuid : players.getKeys(false)) {
            String savedName = stats.getString("players." + uuid + ".name", "");
            if (savedName.equalsIgnoreCase(playerName)) {
                return Optional.of(read(UUID.fromString(uuid)));
            }
        }
        return Optional.empty();
    }

    public Optional<PlayerStats> find(UUID uuid) {
        // contains checks only for the player's section, so a player with any stored field is
        // found even if counters are missing (they read as defaults).
        if (!stats.contains("players." + uuid)) return Optional.empty();
        return Optional.of(read(uuid));
    }

    /**
     * Reads every player, sorts, then keeps the first limit entries. A negative limit makes
     * Stream.limit throw IllegalArgumentException.
     */
    public List<PlayerStats> top(int limit) {
        ConfigurationSection players = stats.getConfigurationSection("players");
        if (players == null) return List.of();

        List<PlayerStats> values = new ArrayList<>();
        for (String uuid : players.getKeys(false)) {
            values.add(read(UUID.fromString(uuid)));
        }

        // Each reversed() applies only to its own key comparator. The order is bestScore, then
        // bestLevel, then wins, all descending.
        values.sort(Comparator
                .comparingInt(PlayerStats::bestScore).reversed()
                .thenComparing(Comparator.comparingInt(PlayerStats::bestLevel).reversed())
                .thenComparing(Comparator.comparingInt(PlayerStats::wins).reversed()));
        return values.stream().limit(limit).toList();
    }

    /**
     * Only players with an entry for the current year-month are listed. Names come from the
     * player's top-level record, not from the season section.
     */
    public List<SeasonStats> seasonTop(int limit) {
        ConfigurationSection players = stats.getConfigurationSection("players");
        if (players == null) return List.of();

        String season = seasonKey();
        List<SeasonStats> values = new ArrayList<>();
        for (String uuid : players.getKeys(false)) {
            String basePath = "players." + uuid;
            String seasonPath = basePath + ".seasons." + season;
            if (!stats.contains(seasonPath)) continue;
            values.add(new SeasonStats(
                    UUID.fromString(uuid),
                    stats.getString(basePath + ".name", "Unknown"),
                    stats.getInt(seasonPath + ".bestScore", 0),
                    stats.getInt(seasonPath + ".bestLevel", 0),
                    stats.getInt(seasonPath + ".wins", 0),
                    stats.getInt(seasonPath + ".attempts", 0),
                    stats.getInt(seasonPath + ".totalScore", 0),
                    season));
        }

        values.sort(Comparator
                .comparingInt(SeasonStats::bestScore).reversed()
                .thenComparing(Comparator.comparingInt(SeasonStats::bestLevel).reversed())
                .thenComparing(Comparator.comparingInt(SeasonStats::wins).reversed()));
        return values.stream().limit(limit).toList();
    }

    /**
     * Reads today's bucket. Progress is capped at the target for display, so 5 runs against a
     * target of 3 shows 3/3.
     */
    public List<QuestView> dailyQuests(UUID uuid) {
        String base = playerPath(uuid) + ".quests.daily." + todayKey();
        List<QuestView> views = new ArrayList<>();
        for (DailyQuest quest : DailyQuest.values()) {
            int progress = Math.min(questTarget(quest), questProgress(base, quest));
            int target = questTarget(quest);
            views.add(new QuestView(
                    quest.id,
                    quest.title,
                    quest.description,
                    progress,
                    target,
                    questReward(quest),
                    stats.getBoolean(base + ".claimed." + quest.id, false)));
        }
        return views;
    }

    /**
     * Reward amounts come from config at call time. The unlocked flag comes from the player's
     * stored achievements.
     */
    public List<AchievementView> achievements(UUID uuid) {
        String path = playerPath(uuid);
        List<AchievementView> views = new ArrayList<>();
        for (Achievement achievement : Achievement.values()) {
            views.add(new AchievementView(
                    achievement.id,
                    achievement.title,
                    achievement.description,
                    achievementReward(achievement),
                    stats.getBoolean(path + ".achievements." + achievement.id, false)));
        }
        return views;
    }

    /**
     * An IOException is rethrown as IllegalStateException. By then callers have already changed
     * the in-memory data, and that change stays in memory.
     */
    public void save() {
        try {
            stats.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save stats.yml", exception);
        }
    }

    /**
     * Missing fields read as defaults: 0, "Unknown" or "Never". The average is guarded for zero
     * attempts, and 150 total score over 4 attempts gives 37.5.
     */
    private PlayerStats read(UUID uuid) {
        String path = "players." + uuid;
        int attempts = stats.getInt(path + ".attempts", 0);
        int totalScore = stats.getInt(path + ".totalScore", 0);

        return new PlayerStats(
                uuid,
                stats.getString(path + ".name", "Unknown"),
                stats.getInt(path + ".bestScore", 0),
                stats.getInt(path + ".bestLevel", 0),
                attempts,
                stats.getInt(path + ".wins", 0),
                stats.getInt(path + ".fails", 0),
                totalScore,
                stats.getLong(path + ".totalPlayedSeconds", 0L),
                attempts == 0 ? 0D : (double) totalScore / attempts,
                stats.getString(path + ".lastPlayed", "Never"),
                stats.getInt(path + ".coins", 0),
                stats.getInt(path + ".lifetimeCoins", 0),
                stats.getInt(path + ".lastCoinsEarned", 0));
    }

    /**
     * When the shop is disabled this returns 0 before the minimum reward is applied. Otherwise the
     * raw reward is round((score*multiplier + level*levelBonus + winBonus) * (1 +
     * magnetLevel*perLevel)). With defaults, score 40, level 5, a win and magnet level 2: (40 + 10
     * + 50) * 1.24 = 124, which is then raised to at least the minimum.
     */
    private int calculateCoinReward(UUID uuid, int score, int level, boolean won) {
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) return 0;

        double scoreMultiplier = plugin.getConfig().getDouble("shop.rewards.score-multiplier", 1.0);
        int levelBonus = plugin.getConfig().getInt("shop.rewards.level-bonus", 2);
        int winBonus = won ? plugin.getConfig().getInt("shop.rewards.win-bonus", 50) : 0;
        int minimumReward = plugin.getConfig().getInt("shop.rewards.minimum-run-coins", 1);
        int magnetLevel = upgradeLevel(uuid, ShopUpgrade.COIN_MAGNET);
        double magnetMultiplier = 1.0 + (magnetLevel
                * plugin.getConfig().getDouble("shop.rewards.coin-magnet-bonus-per-level", 0.12));

        int rawReward = (int) Math.round((score * scoreMultiplier + level * levelBonus + winBonus) * magnetMultiplier);
        return Math.max(minimumReward, rawReward);
    }

    /**
     * Writes only into today's dated bucket. Buckets from earlier days stay in the file untouched.
     */
    private void updateDailyProgress(String path, int score, int level, boolean won) {
        if (!plugin.getConfig().getBoolean("progression.daily-quests.enabled", true)) return;

        String base = path + ".quests.daily." + todayKey();
        stats.set(base + ".runs", stats.getInt(base + ".runs", 0) + 1);
        stats.set(base + ".totalScore", stats.getInt(base + ".totalScore", 0) + score);
        stats.set(base + ".bestScore", Math.max(stats.getInt(base + ".bestScore", 0), score));
        stats.set(base + ".bestLevel", Math.max(stats.getInt(base + ".bestLevel", 0), level));
        stats.set(base + ".wins", stats.getInt(base + ".wins", 0) + (won ? 1 : 0));
    }

    /**
     * Mirrors the lifetime counters, but inside the current month's bucket, which seasonTop later
     * reads.
     */
    private void updateSeasonProgress(String path, int score, int level, boolean won) {
        if (!plugin.getConfig().getBoolean("progression.season-leaderboard.enabled", true)) return;

        String seasonPath = path + ".seasons." + seasonKey();
        stats.set(seasonPath + ".bestScore", Math.max(stats.getInt(seasonPath + ".bestScore", 0), score));
        stats.set(seasonPath + ".bestLevel", Math.max(stats.getInt(seasonPath + ".bestLevel", 0), level));
        stats.set(seasonPath + ".wins", stats.getInt(seasonPath + ".wins", 0) + (won ? 1 : 0));
        stats.set(seasonPath + ".attempts", stats.getInt(seasonPath + ".attempts", 0) + 1);
        stats.set(seasonPath + ".totalScore", stats.getInt(seasonPath + ".totalScore", 0) + score);
    }

    /**
     * Each quest pays at most once per day. The claimed flag is stored in today's bucket, so the
     * next day starts unclaimed.
     */
    private int processDailyQuestRewards(String path, List<String> rewardMessages) {
        if (!plugin.getConfig().getBoolean("progression.daily-quests.enabled", true)) return 0;

        String base = path + ".quests.daily." + todayKey();
        int coins = 0;
        for (DailyQuest quest : DailyQuest.values()) {
            if (stats.getBoolean(base + ".claimed." + quest.id, false)) continue;
            // Targets are read from config on every check, so raising a target mid-day can hold
            // back a quest that was not yet claimed.
            if (questProgress(base, quest) < questTarget(quest)) continue;

            int reward = questReward(quest);
            coins += reward;
            stats.set(base + ".claimed." + quest.id, true);
            rewardMessages.add(ChatColor.AQUA + "Daily quest complete: " + quest.title
                    + ChatColor.GRAY + " +" + reward + " coins");
        }
        return coins;
    }

    /**
     * Each achievement pays at most once per player, because its unlocked flag is never reset
     * here.
     */
    private int processAchievementRewards(String path, int score, int level, boolean won, int hitsTaken,
                                          List<String> rewardMessages) {
        if (!plugin.getConfig().getBoolean("progression.achievements.enabled", true)) return 0;

        int coins = 0;
        for (Achievement achievement : Achievement.values()) {
            if (stats.getBoolean(path + ".achievements." + achievement.id, false)) continue;
            if (!achievementMatches(achievement, path, score, level, won, hitsTaken)) continue;

            int reward = achievementReward(achievement);
            coins += reward;
            stats.set(path + ".achievements." + achievement.id, true);
            rewardMessages.add(ChatColor.LIGHT_PURPLE + "Achievement unlocked: " + achievement.title
                    + ChatColor.GRAY + " +" + reward + " coins");
        }
        return coins;
    }

    private boolean achievementMatches(Achievement achievement, String path, int score, int level, boolean won,
                                       int hitsTaken) {
        return switch (achievement) {
            // Attempts has already been incremented for this run, so this matches on the first
            // recorded run.
            case FIRST_RUN -> stats.getInt(path + ".attempts", 0) >= 1;
            case SCORE_50 -> score >= 50;
            case SCORE_100 -> score >= 100;
            case LEVEL_10 -> level >= 10;
            // The level threshold comes from config, with a default of 18.
            case IMPOSSIBLE -> level >= plugin.getConfig().getInt("difficulty.impossible.min-level", 18);
            // Needs exactly 0 hits, so an unknown hit count of -1 never qualifies.
            case CLEAN_25 -> hitsTaken == 0 && score >= 25;
            case CLEAN_50 -> hitsTaken == 0 && score >= 50;
            case FIRST_WIN -> won;
        };
    }

    private int questProgress(String base, DailyQuest quest) {
        return switch (quest) {
            case RUNS -> stats.getInt(base + ".runs", 0);
            case TOTAL_SCORE -> stats.getInt(base + ".totalScore", 0);
            case BEST_SCORE -> stats.getInt(base + ".bestScore", 0);
            case BEST_LEVEL -> stats.getInt(base + ".bestLevel", 0);
        };
    }

    /**
     * A target is at least 1, so a configured 0 or a negative target still needs some progress.
     */
    private int questTarget(DailyQuest quest) {
        return Math.max(1, plugin.getConfig().getInt("progression.daily-quests." + quest.id + ".target", quest.defaultTarget));
    }

    /**
     * Negative configured rewards are clamped to 0.
     */
    private int questReward(DailyQuest quest) {
        return Math.max(0, plugin.getConfig().getInt("progression.daily-quests." + quest.id + ".reward", quest.defaultReward));
    }

    private int achievementReward(Achievement achievement) {
        return Math.max(0, plugin.getConfig().getInt("progression.achievements." + achievement.id + ".reward", achievement.defaultReward));
    }

    private String playerPath(UUID uuid) {
        return "players." + uuid;
    }

    /**
     * ISO-8601 date from the system default clock and zone, used as the daily bucket key.
     */
    private String todayKey() {
        return LocalDate.now().toString();
    }

    /**
     * ISO year-month string, so each calendar month is its own season bucket.
     */
    private String seasonKey() {
        return YearMonth.now().toString();
    }

    /**
     * The new balance is clamped at 0, and the delta reports the real change: removing 50 from 30
     * leaves 0 with a delta of -30.
     */
    private Optional<CoinChangeResult> changeCoins(String playerName, int delta) {
        Optional<CoinTarget> target = resolveCoinTarget(playerName);
        if (target.isEmpty()) return Optional.empty();

        CoinTarget coinTarget = target.get();
        String path = playerPath(coinTarget.uuid());
        int previous = coins(coinTarget.uuid());
        int next = Math.max(0, previous + delta);

        stats.set(path + ".name", coinTarget.name());
        stats.set(path + ".coins", next);
        save();
        return Optional.of(new CoinChangeResult(coinTarget.uuid(), coinTarget.name(), previous, next, next - previous));
    }

    /**
     * An online player found by exact name wins. Otherwise the saved record found by name is used.
     * The lambda parameter named stats hides the field of the same name.
     */
    private Optional<CoinTarget> resolveCoinTarget(String playerName) {
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) {
            return Optional.of(new CoinTarget(online.getUniqueId(), online.getName()));
        }
        return findByName(playerName).map(stats -> new CoinTarget(stats.uuid(), stats.name()));
    }

    /**
     * averageScore is derived from totalScore and attempts when read, not stored.
     */
    public record PlayerStats(UUID uuid, String name, int bestScore, int bestLevel, int attempts, int wins,
                              int fails, int totalScore, long totalPlayedSeconds, double averageScore,
                              String lastPlayed, int coins, int lifetimeCoins, int lastCoinsEarned) {
    }

    /**
     * On failure, previousLevel equals newLevel. The balance is the unchanged balance, and the
     * cost is either 0 for a maxed upgrade or the unaffordable price.
     */
    public record PurchaseResult(boolean success, ShopUpgrade upgrade, int previousLevel, int newLevel,
                                 int cost, int balance, String message) {
    }

    public record SaleResult(boolean success, ShopUpgrade upgrade, int previousLevel, int newLevel,
                             int refund, int balance, String message) {
    }

    /**
     * delta is newCoins minus previousCoins after clamping, not the requested amount.
     */
    public record CoinChangeResult(UUID uuid, String name, int previousCoins, int newCoins, int delta) {
    }

    public record ProgressRewardResult(int baseCoins, int questCoins, int achievementCoins, int totalCoins,
                                       List<String> rewardMessages) {
    }

    public record QuestView(String id, String title, String description, int progress, int target,
                            int reward, boolean claimed) {
    }

    public record AchievementView(String id, String title, String description, int reward, boolean unlocked) {
    }

    public record SeasonStats(UUID uuid, String name, int bestScore, int bestLevel, int wins, int attempts,
                              int totalScore, String season) {
    }

    public record CosmeticTrailView(CosmeticTrail trail, int cost, boolean owned, boolean selected) {
    }

    public record CosmeticPurchaseResult(boolean success, CosmeticTrail trail, int cost, int balance, String message) {
    }

    public record CosmeticSelectResult(boolean success, CosmeticTrail trail, String message) {
    }

    private record CoinTarget(UUID uuid, String name) {
    }

    /**
     * Each id is used both as the config key under progression.daily-quests and as the
     * claimed-flag key in stats. The defaults apply when config gives no target or reward.
     */
    private enum DailyQuest {
        RUNS("runs", "Warmup Runs", "Play GeometryDash runs today", 3, 40),
        TOTAL_SCORE("total-score", "Score Grinder", "Earn total score today", 75, 60),
        BEST_SCORE("best-score", "Clean Push", "Reach a score in one run today", 35, 70),
        BEST_LEVEL("best-level", "Level Climber", "Reach a level today", 6, 75);

        private final String id;
        private final String title;
        private final String description;
        private final int defaultTarget;
        private final int defaultReward;

        DailyQuest(String id, String title, String description, int defaultTarget, int defaultReward) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.defaultTarget = defaultTarget;
            this.defaultReward = defaultReward;
        }
    }

    /**
     * Each id names the stored unlocked flag and the config reward key under
     * progression.achievements. defaultReward applies when config sets none.
     */
    private enum Achievement {
        FIRST_RUN("first-run", "First Run", "Finish your first saved GeometryDash run", 25),
        SCORE_50("score-50", "Half Century", "Reach score 50 in one run", 75),
        SCORE_100("score-100", "Century Dash", "Reach score 100 in one run", 150),
        LEVEL_10("level-10", "Into The Fast Lane", "Reach level 10", 100),
        IMPOSSIBLE("impossible", "Impossible Mode", "Reach Impossible difficulty", 250),
        CLEAN_25("clean-25", "Clean 25", "Reach score 25 without taking damage", 120),
        CLEAN_50("clean-50", "Clean 50", "Reach score 50 without taking damage", 240),
        FIRST_WIN("first-win", "First Clear", "Win a non-practice run", 120);

        private final String id;
        private final String title;
        private final String description;
        private final int defaultReward;

        Achievement(String id, String title, String description, int defaultReward) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.defaultReward = defaultReward;
        }
    }
}
