/*
 * Handles the plugin's chat commands and short aliases, sending each one to the right handler, and
 * provides tab completion for the same commands. Both onCommand and onTabComplete normalize the
 * typed label first. They then check for the set-arena, party, duel and money commands before
 * mapping short aliases such as gtop onto a subcommand of the main command. Most handlers check
 * that the sender is a player and has the needed permission or config toggle, call one of the
 * injected managers, and turn its result record into colored chat lines. The class holds no state
 * of its own beyond the manager references passed to the constructor.
 */
package com.welbevik.command;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.arena.ArenaManager;
import com.welbevik.cosmetic.CosmeticTrail;
import com.welbevik.duel.DuelManager;
import com.welbevik.game.DifficultyTier;
import com.welbevik.game.GameManager;
import com.welbevik.game.GameSession;
import com.welbevik.game.ObstacleManager;
import com.welbevik.party.PartyManager;
import com.welbevik.shop.ShopGuiManager;
import com.welbevik.shop.ShopUpgrade;
import com.welbevik.stats.StatsManager;
import com.welbevik.stats.TopHologramManager;
import com.welbevik.util.MessageUtil;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * One TabExecutor instance can be registered as both executor and completer for every command it
 * serves. Each handler defined in this class returns true, so the server never prints the usage
 * text for those paths; failures are reported with explicit messages instead.
 */
public final class GeometryDashCommand implements TabExecutor {
    /**
     * The managers are set once in the constructor and never reassigned. This class reads and
     * changes game, arena, stats and hologram state only through their methods.
     */
    private final GeometryDashPlugin plugin;
    private final ArenaManager arenaManager;
    private final GameManager gameManager;
    private final StatsManager statsManager;
    private final TopHologramManager topHologramManager;
    private final PartyManager partyManager;
    private final DuelManager duelManager;
    private final ShopGuiManager shopGuiManager;

    /**
     * Only stores the references; no manager method is called during construction.
     */
    public GeometryDashCommand(GeometryDashPlugin plugin, ArenaManager arenaManager, GameManager gameManager,
                               StatsManager statsManager, TopHologramManager topHologramManager, PartyManager partyManager,
                               DuelManager duelManager, ShopGuiManager shopGuiManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.gameManager = gameManager;
        this.statsManager = statsManager;
        this.topHologramManager = topHologramManager;
        this.partyManager = partyManager;
        this.duelManager = duelManager;
        this.shopGuiManager = shopGuiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The label is lowercased and stripped of any "plugin:" namespace, so
        // "/WelbeVik:GTOP" and "/gtop" route the same way.
        String usedCommand = normalizedLabel(label);
        // Both the registered command name and the typed label are checked. getName() is the same
        // whichever alias was typed, while the label check also catches these names when they
        // arrive as aliases of another registered command. The set command ignores its arguments.
        if (command.getName().equalsIgnoreCase("setgeometrydash") || usedCommand.equals("gsetgeometrydash") || usedCommand.equals("gset")) {
            return handleSet(sender);
        }
        // The party root command gets the raw args, so "/gparty invite X" arrives with args[0]
        // equal to "invite". The party subcommand of the main command instead passes args that
        // still start with "party", which is why it uses a different PartyManager entry point.
        if (command.getName().equalsIgnoreCase("gparty") || usedCommand.equals("gparty")) {
            return partyManager.handleRootCommand(sender, args);
        }
        if (command.getName().equalsIgnoreCase("gduel") || usedCommand.equals("gduel")) {
            return duelManager.handleRootCommand(sender, args);
        }
        // For /gmoney, args[0] is the action, such as add or check, and args[1] is the player
        // name.
        if (command.getName().equalsIgnoreCase("gmoney") || usedCommand.equals("gmoney")) {
            return money(sender, args);
        }
        // null means the label is not a shortcut, and an empty string means a plain start alias.
        // For example, "/gbuy heart" becomes ["buy", "heart"] through prepend. "/g top" keeps its
        // args, so it behaves exactly like "/geometrydash top".
        String shortcutSubcommand = shortcutSubcommand(usedCommand);
        if (shortcutSubcommand != null) {
            return handleGeometryDash(sender, shortcutSubcommand.isEmpty() ? args : prepend(shortcutSubcommand, args));
        }
        // Any other label, including the main command and its own aliases, treats args[0] as the
        // subcommand.
        return handleGeometryDash(sender, args);
    }

    private boolean handleSet(CommandSender sender) {
        // The player check comes first because the arena is built at the sender's current
        // location, which a console sender does not have.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can set the arena.");
            return true;
        }
        if (!player.hasPermission("geometrydash.admin")) {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.no-permission", "&cYou do not have permission."));
            return true;
        }
        // Refuses when an arena already exists, so a second build can never overwrite the first
        // arena or replace its restore backup. An admin must delete first.
        if (arenaManager.hasArena()) {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.arena-already-exists", "&cA GeometryDash arena already exists. Use /geometrydash del first."));
            return true;
        }
        // buildArena reports whether a backup of the replaced blocks was saved. The arena is
        // generated either way, so the success message is always sent first and only the follow-up
        // warning changes.
        boolean backupCreated = arenaManager.buildArena(player.getLocation());
        player.sendMessage(MessageUtil.prefixed(plugin, "messages.arena-generated", "&aGeometryDash arena generated."));
        if (backupCreated) {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.arena-backup-created",
                    "&eSafety backup saved. If this overwrote something important, use &f/geometrydash del &eor &f/gdel &eto restore previous blocks."));
        } else {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.arena-backup-missing",
                    "&cWarning: arena backup was not saved. /gdel can delete the arena, but may not restore old blocks."));
        }
        return true;
    }

    /**
     * With no arguments, a player with geometrydash.play starts a normal run. Otherwise the first
     * argument picks the handler, and anything unrecognized falls through to the help text instead
     * of an error. A new subcommand needs a branch here, an optional alias in shortcutSubcommand,
     * and entries in both root completion lists.
     */
    private boolean handleGeometryDash(CommandSender sender, String[] args) {
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Only players can play GeometryDash.");
                return true;
            }
            if (!player.hasPermission("geometrydash.play")) {
                player.sendMessage(MessageUtil.prefixed(plugin, "messages.no-permission", "&cYou do not have permission."));
                return true;
            }
            gameManager.startGame(player);
            return true;
        }

        // The name is lowercased so "TOP" and "top" match. The full args array, still holding the
        // subcommand at index 0, is what the handlers receive, so their own arguments start at
        // index 1.
        String subcommand = args[0].toLowerCase();
        if (subcommand.equals("help")) {
            showHelp(sender);
            return true;
        }
        if (subcommand.equals("guide")) {
            return guide(sender);
        }
        if (subcommand.equals("practice")) {
            return practice(sender, args);
        }
        if (subcommand.equals("me")) {
            return me(sender);
        }
        if (subcommand.equals("top")) {
            showTop(sender);
            return true;
        }
        if (subcommand.equals("season")) {
            showSeason(sender);
            return true;
        }
        // Several subcommands accept two spellings: quests/daily, achievements/ach and
        // cosmetics/trails. Their shortcut aliases map onto the first spelling.
        if (subcommand.equals("quests") || subcommand.equals("daily")) {
            return quests(sender);
        }
        if (subcommand.equals("achievements") || subcommand.equals("ach")) {
            return achievements(sender);
        }
        if (subcommand.equals("cosmetics") || subcommand.equals("trails")) {
            return cosmetics(sender, args);
        }
        if (subcommand.equals("shop")) {
            return shop(sender);
        }
        // This path passes args that still begin with "party", which is why it uses handleCommand
        // rather than handleRootCommand.
        if (subcommand.equals("party")) {
            return partyManager.handleCommand(sender, args);
        }
        if (subcommand.equals("buy")) {
            return buy(sender, args);
        }
        if (subcommand.equals("stats")) {
            showStats(sender, args);
            return true;
        }
        // del, reload, spawn and remove check geometrydash.admin inside their own handlers; this
        // dispatch performs no permission checks.
        if (subcommand.equals("del")) {
            return deleteArena(sender);
        }
        if (subcommand.equals("leave")) {
            return leave(sender);
        }
        if (subcommand.equals("reload")) {
            return reload(sender);
        }
        if (subcommand.equals("status")) {
            return status(sender);
        }
        if (subcommand.equals("settings")) {
            return settings(sender);
        }
        if (subcommand.equals("spawn")) {
            return spawn(sender, args);
        }
        if (subcommand.equals("remove")) {
            return remove(sender, args);
        }
        showHelp(sender);
        return true;
    }

    /**
     * The player lines are shown to everyone, even without geometrydash.play. The admin lines
     * appear only with geometrydash.admin.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "WelbeVik " + plugin.getDescription().getVersion());
        sender.sendMessage(ChatColor.DARK_GRAY + "Owner and creator: PixelRunner");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash " + ChatColor.WHITE + "- start game");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash guide " + ChatColor.WHITE + "- show obstacle guide");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash practice <difficulty> " + ChatColor.WHITE + "- practice from a chosen tier");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash leave " + ChatColor.WHITE + "- leave safely");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash me " + ChatColor.WHITE + "- your stats");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash top " + ChatColor.WHITE + "- chat leaderboard");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash season " + ChatColor.WHITE + "- monthly leaderboard");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash quests " + ChatColor.WHITE + "- daily quests");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash achievements " + ChatColor.WHITE + "- achievement progress");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash cosmetics " + ChatColor.WHITE + "- buy and select particle trails");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash shop " + ChatColor.WHITE + "- buy run upgrades");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash buy <upgrade> " + ChatColor.WHITE + "- buy one upgrade level");
        sender.sendMessage(ChatColor.DARK_GRAY + "Shortcuts: /g, /gshop, /gtop, /gpractice, /gleave, /gbuy, /gstats");
        sender.sendMessage(ChatColor.GRAY + "/gparty invite <player> " + ChatColor.WHITE + "- play with a friend");
        sender.sendMessage(ChatColor.GRAY + "/gduel invite <player> " + ChatColor.WHITE + "- best-of-3 duel");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash stats <player> " + ChatColor.WHITE + "- player stats");
        sender.sendMessage(ChatColor.GRAY + "/geometrydash settings " + ChatColor.WHITE + "- show server settings");
        if (sender.hasPermission("geometrydash.admin")) {
            sender.sendMessage(ChatColor.GRAY + "/setgeometrydash or /gset " + ChatColor.WHITE + "- build arena with restore backup");
            sender.sendMessage(ChatColor.GRAY + "/geometrydash spawn top " + ChatColor.WHITE + "- spawn saved top hologram");
            sender.sendMessage(ChatColor.GRAY + "/geometrydash remove top " + ChatColor.WHITE + "- remove top holograms");
            sender.sendMessage(ChatColor.GRAY + "/geometrydash reload " + ChatColor.WHITE + "- reload config");
            sender.sendMessage(ChatColor.GRAY + "/geometrydash del " + ChatColor.WHITE + "- delete arena");
            sender.sendMessage(ChatColor.GRAY + "/gmoney add <player> <amount> " + ChatColor.WHITE + "- admin coin tools");
        }
    }

    private void showTop(CommandSender sender) {
        // The row count comes from leaderboards.chat-size and is floored at 1. A configured 0 or
        // -5 still shows "Top 1" with a single row, and the header shows the requested limit even
        // when fewer entries exist.
        int limit = Math.max(1, plugin.getConfig().getInt("leaderboards.chat-size", 10));
        List<StatsManager.PlayerStats> top = statsManager.top(limit);
        sender.sendMessage(ChatColor.AQUA + "GeometryDash Top " + limit);
        if (top.isEmpty()) {
            sender.sendMessage(MessageUtil.format(plugin, "messages.no-scores", "&7No scores yet."));
            return;
        }
        // The rank is the 1-based position in the list returned by statsManager.top. Each row's
        // difficulty name is derived from bestLevel through the thresholds in the current config.
        int rank = 1;
        for (StatsManager.PlayerStats stats : top) {
            DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), stats.bestLevel());
            sender.sendMessage(ChatColor.WHITE + String.valueOf(rank) + ". " + stats.name()
                    + " | Score: " + stats.bestScore()
                    + " | Level: " + stats.bestLevel() + " " + tier.displayName(plugin.getConfig())
                    + " | Wins: " + stats.wins());
            rank++;
        }
    }

    private void showSeason(CommandSender sender) {
        int limit = Math.max(1, plugin.getConfig().getInt("leaderboards.chat-size", 10));
        List<StatsManager.SeasonStats> top = statsManager.seasonTop(limit);
        // When entries exist, the heading uses the season stored on the first entry, so it matches
        // the data shown. With no entries, it falls back to the current YearMonth in ISO
        // year-month form.
        String season = top.isEmpty() ? YearMonth.now().toString() : top.get(0).season();
        sender.sendMessage(ChatColor.AQUA + "GeometryDash Season Top " + season);
        if (top.isEmpty()) {
            sender.sendMessage(MessageUtil.format(plugin, "messages.no-scores", "&7No scores yet."));
            return;
        }
        int rank = 1;
        for (StatsManager.SeasonStats stats : top) {
            sender.sendMessage(ChatColor.WHITE + String.valueOf(rank) + ". " + stats.name()
                    + " | Score: " + stats.bestScore()
                    + " | Level: " + stats.bestLevel()
                    + " | Wins: " + stats.wins()
                    + " | Runs: " + stats.attempts());
            rank++;
        }
    }

    /**
     * Only players have quests, because lookup is by UUID. Claimed quests are green with a CLAIMED
     * suffix, and the rest are yellow. Progress and target print as raw numbers, such as "3/5",
     * with the description on an indented second line.
     */
    private boolean quests(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players have daily quests.");
            return true;
        }
        sender.sendMessage(ChatColor.AQUA + "Daily GeometryDash quests");
        for (StatsManager.QuestView quest : statsManager.dailyQuests(player.getUniqueId())) {
            ChatColor color = quest.claimed() ? ChatColor.GREEN : ChatColor.YELLOW;
            sender.sendMessage(color + quest.title() + ChatColor.GRAY + " - " + quest.progress() + "/" + quest.target()
                    + ChatColor.DARK_GRAY + " | " + ChatColor.GOLD + quest.reward() + " coins"
                    + (quest.claimed() ? ChatColor.GREEN + " CLAIMED" : ""));
            sender.sendMessage(ChatColor.DARK_GRAY + "  " + quest.description());
        }
        return true;
    }

    private boolean achievements(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players have achievements.");
            return true;
        }
        List<StatsManager.AchievementView> achievements = statsManager.achievements(player.getUniqueId());
        // Counts unlocked entries before listing so the header can show "(unlocked/total)". For
        // example, 4 unlocked out of 12 prints "(4/12)", and an empty list prints "(0/0)".
        long unlocked = achievements.stream().filter(StatsManager.AchievementView::unlocked).count();
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "GeometryDash achievements " + ChatColor.GRAY + "(" + unlocked + "/" + achievements.size() + ")");
        for (StatsManager.AchievementView achievement : achievements) {
            ChatColor color = achievement.unlocked() ? ChatColor.GREEN : ChatColor.DARK_GRAY;
            sender.sendMessage(color + (achievement.unlocked() ? "[DONE] " : "[LOCKED] ") + achievement.title()
                    + ChatColor.GRAY + " - " + achievement.description()
                    + ChatColor.DARK_GRAY + " | " + ChatColor.GOLD + achievement.reward() + " coins");
        }
        return true;
    }

    /**
     * args[0] is the subcommand, args[1] the action and args[2] the trail key. The checks run in
     * order: player, then cosmetics.enabled, then the argument count.
     */
    private boolean cosmetics(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use cosmetics.");
            return true;
        }
        if (!plugin.getConfig().getBoolean("cosmetics.enabled", true)) {
            player.sendMessage(ChatColor.RED + "GeometryDash cosmetics are disabled on this server.");
            return true;
        }
        // With no action, the cosmetics GUI opens instead of the text listing.
        if (args.length == 1) {
            shopGuiManager.openCosmetics(player);
            return true;
        }

        String action = args[1].toLowerCase();
        // "off" needs no trail argument and selects CosmeticTrail.NONE. It is checked before the
        // length test so the two-argument form works.
        if (action.equals("off")) {
            StatsManager.CosmeticSelectResult result = statsManager.selectTrail(player, CosmeticTrail.NONE);
            player.sendMessage((result.success() ? ChatColor.GREEN : ChatColor.RED) + result.message());
            return true;
        }
        // Any other action needs three arguments and must be buy, select or use; otherwise the
        // usage line and the text listing are shown. Only "buy" branches below, so "select" and
        // "use" both fall through to selectTrail.
        if (args.length < 3 || (!action.equals("buy") && !action.equals("select") && !action.equals("use"))) {
            player.sendMessage(ChatColor.YELLOW + "Usage: /geometrydash cosmetics <buy|select|off> <trail>");
            showCosmetics(player);
            return true;
        }

        // The lambda returns a Boolean, so map yields Optional<Boolean>. orElseGet covers an
        // unknown trail key, and both paths end with true.
        return CosmeticTrail.fromKey(args[2]).map(trail -> {
            if (action.equals("buy")) {
                // On failure the balance is still printed next to the manager's message, so the
                // player can see why a purchase was refused.
                StatsManager.CosmeticPurchaseResult result = statsManager.buyTrail(player, trail);
                if (result.success()) {
                    player.sendMessage(ChatColor.GREEN + "Bought and selected " + result.trail().color()
                            + result.trail().displayName() + ChatColor.GRAY + " for " + ChatColor.GOLD + result.cost() + " coins"
                            + ChatColor.GRAY + ". Balance: " + ChatColor.GOLD + result.balance());
                } else {
                    player.sendMessage(ChatColor.RED + result.message() + ChatColor.GRAY + " Balance: "
                            + ChatColor.GOLD + result.balance());
                }
                return true;
            }
            // result.trail() is read only on success, so the trail name is appended only then.
            StatsManager.CosmeticSelectResult result = statsManager.selectTrail(player, trail);
            player.sendMessage((result.success() ? ChatColor.GREEN : ChatColor.RED) + result.message()
                    + (result.success() ? ChatColor.GRAY + " Trail: " + result.trail().color() + result.trail().displayName() : ""));
            return true;
        }).orElseGet(() -> {
            player.sendMessage(ChatColor.RED + "Unknown trail. Use /geometrydash cosmetics.");
            return true;
        });
    }

    private void showCosmetics(Player player) {
        player.sendMessage(ChatColor.AQUA + "GeometryDash cosmetic trails " + ChatColor.GRAY
                + "(coins: " + ChatColor.GOLD + statsManager.coins(player.getUniqueId()) + ChatColor.GRAY + ")");
        for (StatsManager.CosmeticTrailView view : statsManager.trailViews(player.getUniqueId())) {
            CosmeticTrail trail = view.trail();
            // The status has a fixed precedence: SELECTED beats OWNED, which beats the price. A
            // trail that is both owned and selected shows only SELECTED.
            String state = view.selected() ? ChatColor.GREEN + "SELECTED"
                    : view.owned() ? ChatColor.YELLOW + "OWNED"
                    : ChatColor.GRAY + "Cost " + ChatColor.GOLD + view.cost();
            player.sendMessage(trail.color() + trail.key() + ChatColor.GRAY + " - " + trail.displayName()
                    + ChatColor.DARK_GRAY + " | " + state);
        }
        player.sendMessage(ChatColor.DARK_GRAY + "Use /geometrydash cosmetics buy <trail> or select <trail>.");
    }

    /**
     * Uses the same player and geometrydash.play checks as a normal run, plus the practice.enabled
     * toggle.
     */
    private boolean practice(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can play GeometryDash.");
            return true;
        }
        if (!player.hasPermission("geometrydash.play")) {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.no-permission", "&cYou do not have permission."));
            return true;
        }
        if (!plugin.getConfig().getBoolean("practice.enabled", true)) {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.practice-disabled", "&cPractice mode is disabled on this server."));
            return true;
        }
        // Defaults to EASY when no tier is given. An unparseable tier shows usage and starts
        // nothing. Arguments after the tier are ignored.
        DifficultyTier tier = DifficultyTier.EASY;
        if (args.length >= 2) {
            Optional<DifficultyTier> parsed = DifficultyTier.fromInput(args[1]);
            if (parsed.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "Usage: /geometrydash practice <easy|medium|hard|veryhard|extreme|impossible>");
                return true;
            }
            tier = parsed.get();
        }
        gameManager.startPractice(player, tier);
        return true;
    }

    /**
     * Static text that needs no permission or player sender, so the console can read it too.
     */
    private boolean guide(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "WelbeVik guide");
        sender.sendMessage(ChatColor.GRAY + "Blue blocks: " + ChatColor.WHITE + "avoid, jump, move sideways, or sneak under slab ceilings.");
        sender.sendMessage(ChatColor.GRAY + "Green strips: " + ChatColor.WHITE + "boost you upward; higher Green Booster levels use taller rooms.");
        sender.sendMessage(ChatColor.GRAY + "Shield: " + ChatColor.WHITE + "hold right click with the run shield to block one hit per shield level.");
        sender.sendMessage(ChatColor.GRAY + "Duel Strike: " + ChatColor.WHITE + "hit your opponent with the Knockback I stick once during /gduel.");
        sender.sendMessage(ChatColor.GRAY + "Shop: " + ChatColor.WHITE + "left-click buys upgrades, right-click sells one level for a refund.");
        sender.sendMessage(ChatColor.GRAY + "Daily quests: " + ChatColor.WHITE + "use /geometrydash quests for extra coin rewards.");
        sender.sendMessage(ChatColor.GRAY + "Cosmetics: " + ChatColor.WHITE + "use /geometrydash cosmetics to buy and equip particle trails.");
        sender.sendMessage(ChatColor.GRAY + "Party: " + ChatColor.WHITE + "use /gparty invite <player>, then /gparty start.");
        sender.sendMessage(ChatColor.GRAY + "Practice: " + ChatColor.WHITE + "/geometrydash practice hard starts from that difficulty.");
        return true;
    }

    private boolean me(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players have personal stats.");
            return true;
        }
        // Lookup is by the sender's UUID. If no stats are found, the {player} placeholder in the
        // configurable message is filled with the sender's own name.
        statsManager.find(player.getUniqueId())
                .ifPresentOrElse(stats -> sendStats(sender, stats),
                        () -> sender.sendMessage(MessageUtil.prefixed(plugin, "messages.no-player-stats", "&cNo GeometryDash stats found for {player}.", Map.of("player", player.getName()))));
        return true;
    }

    /**
     * Console senders may use this. The name is passed as typed to findByName, and the same string
     * fills the not-found placeholder. Arguments after the name are ignored.
     */
    private void showStats(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /geometrydash stats <player>");
            return;
        }
        statsManager.findByName(args[1])
                .ifPresentOrElse(stats -> sendStats(sender, stats),
                        () -> sender.sendMessage(MessageUtil.prefixed(plugin, "messages.no-player-stats", "&cNo GeometryDash stats found for {player}.", Map.of("player", args[1]))));
    }

    /**
     * Shared by "me" and "stats". The best difficulty comes from bestLevel through the current
     * config thresholds, so changing those thresholds changes what older stats show.
     */
    private void sendStats(CommandSender sender, StatsManager.PlayerStats stats) {
        DifficultyTier tier = DifficultyTier.fromLevel(plugin.getConfig(), stats.bestLevel());
        sender.sendMessage(ChatColor.AQUA + "GeometryDash stats for " + stats.name());
        sender.sendMessage(ChatColor.GRAY + "Best score: " + ChatColor.WHITE + stats.bestScore());
        sender.sendMessage(ChatColor.GRAY + "Best level reached: " + ChatColor.WHITE + stats.bestLevel());
        sender.sendMessage(ChatColor.GRAY + "Best difficulty: " + tier.chatColor() + tier.displayName(plugin.getConfig()));
        sender.sendMessage(ChatColor.GRAY + "Attempts: " + ChatColor.WHITE + stats.attempts());
        sender.sendMessage(ChatColor.GRAY + "Wins: " + ChatColor.WHITE + stats.wins());
        sender.sendMessage(ChatColor.GRAY + "Fails: " + ChatColor.WHITE + stats.fails());
        sender.sendMessage(ChatColor.GRAY + "Coins: " + ChatColor.GOLD + stats.coins() + ChatColor.GRAY
                + " / lifetime " + ChatColor.GOLD + stats.lifetimeCoins());
        sender.sendMessage(ChatColor.GRAY + "Last run coins: " + ChatColor.GOLD + stats.lastCoinsEarned());
        // totalPlayedSeconds is shown in compact hours, minutes and seconds form by
        // formatDuration.
        sender.sendMessage(ChatColor.GRAY + "Total played time: " + ChatColor.WHITE + formatDuration(stats.totalPlayedSeconds()));
        // String.format with "%.2f" rounds half up using the default locale, so 12.345 prints as
        // "12.35", possibly with a comma separator on some locales.
        sender.sendMessage(ChatColor.GRAY + "Average score: " + ChatColor.WHITE + String.format("%.2f", stats.averageScore()));
        sender.sendMessage(ChatColor.GRAY + "Last played: " + ChatColor.WHITE + stats.lastPlayed());
    }

    private boolean shop(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use the GeometryDash shop.");
            return true;
        }
        // The run check comes before the shop.enabled check here, while buy checks them the other
        // way round. A player mid-run on a server with the shop disabled therefore sees a
        // different message from each command.
        if (gameManager.isPlaying(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You cannot open the shop during a run.");
            return true;
        }
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) {
            player.sendMessage(ChatColor.RED + "GeometryDash shop is disabled on this server.");
            return true;
        }
        shopGuiManager.open(player);
        return true;
    }

    private boolean buy(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can buy GeometryDash upgrades.");
            return true;
        }
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) {
            player.sendMessage(ChatColor.RED + "GeometryDash shop is disabled on this server.");
            return true;
        }
        if (gameManager.isPlaying(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Buy upgrades between runs. They apply when the next run starts.");
            return true;
        }
        if (args.length < 2) {
            // The keys listed here are fixed text. The keys that actually parse come from
            // ShopUpgrade.fromKey, and tab completion reads them from ShopUpgrade.values().
            player.sendMessage(ChatColor.YELLOW + "Usage: /geometrydash buy <heart|shield|jump|focus|magnet|strike|slide>");
            return true;
        }
        // An unknown key gets its own message. A refused purchase prints the manager's reason and
        // balance. A successful one prints the new level, the cost and the remaining balance.
        ShopUpgrade.fromKey(args[1]).ifPresentOrElse(upgrade -> {
            StatsManager.PurchaseResult result = statsManager.buyUpgrade(player, upgrade);
            if (!result.success()) {
                player.sendMessage(ChatColor.RED + result.message() + ChatColor.GRAY + " Balance: " + ChatColor.GOLD + result.balance());
                return;
            }
            player.sendMessage(ChatColor.GREEN + "Bought " + result.upgrade().displayName()
                    + ChatColor.GRAY + " level " + ChatColor.WHITE + result.newLevel()
                    + ChatColor.GRAY + " for " + ChatColor.GOLD + result.cost() + " coins"
                    + ChatColor.GRAY + ". Balance: " + ChatColor.GOLD + result.balance());
        }, () -> player.sendMessage(ChatColor.RED + "Unknown upgrade. Use /geometrydash shop."));
        return true;
    }

    private boolean deleteArena(CommandSender sender) {
        // Only geometrydash.admin is required, so the console can delete the arena.
        if (!sender.hasPermission("geometrydash.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        // Every session is stopped with ADMIN_DELETE before the blocks are removed, so no run
        // keeps going inside an area that is being cleared or restored.
        gameManager.stopAll(GameSession.EndReason.ADMIN_DELETE);
        ArenaManager.DeleteResult result = arenaManager.deleteArena();
        // There are three outcomes: the backup was applied; a backup existed but could not be
        // used; or there was no backup and the area was only cleared.
        if (result.restoredBackup()) {
            sender.sendMessage(MessageUtil.prefixed(plugin, "messages.arena-delete-restored",
                    "&aGeometryDash arena deleted. Previous blocks restored from backup."));
        } else if (result.backupAvailable()) {
            sender.sendMessage(MessageUtil.prefixed(plugin, "messages.arena-delete-restore-failed",
                    "&cGeometryDash arena deleted, but the restore backup could not be used. Check console."));
        } else {
            sender.sendMessage(MessageUtil.prefixed(plugin, "messages.arena-delete-no-backup",
                    "&eGeometryDash arena deleted. No restore backup was found, so the arena area was cleared."));
        }
        return true;
    }

    private boolean leave(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can leave a run.");
            return true;
        }
        // stopGame returns false when the player had no active session, which selects the "not
        // playing" reply.
        if (gameManager.stopGame(player, GameSession.EndReason.PLAYER_LEAVE)) {
            player.sendMessage(ChatColor.GREEN + "You left GeometryDash safely.");
        } else {
            player.sendMessage(ChatColor.RED + "You are not playing GeometryDash.");
        }
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!sender.hasPermission("geometrydash.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        // Reloading is refused while the arena is in use, so a running game never sees its config
        // and arena data swapped underneath it.
        if (gameManager.isArenaInUse()) {
            sender.sendMessage(ChatColor.RED + "Stop the active run before reloading WelbeVik.");
            return true;
        }
        // Order matters. reloadConfig rereads the file, copyDefaults(true) with saveConfig writes
        // any missing default keys back to disk, and only then do the arena and holograms reload
        // from the fresh config.
        plugin.reloadConfig();
        plugin.getConfig().options().copyDefaults(true);
        plugin.saveConfig();
        arenaManager.load();
        topHologramManager.refresh();
        sender.sendMessage(ChatColor.GREEN + "WelbeVik config reloaded.");
        return true;
    }

    /**
     * Read-only and permission-free, so any sender can check it. "Run active" reflects
     * isArenaInUse, not whether the sender is playing.
     */
    private boolean status(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "WelbeVik status");
        sender.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.WHITE + plugin.getDescription().getVersion());
        sender.sendMessage(ChatColor.GRAY + "Owner: " + ChatColor.WHITE + "PixelRunner");
        sender.sendMessage(ChatColor.GRAY + "Arena: " + (arenaManager.hasArena() ? ChatColor.GREEN + "ready" : ChatColor.RED + "not set"));
        sender.sendMessage(ChatColor.GRAY + "Run active: " + (gameManager.isArenaInUse() ? ChatColor.YELLOW + "yes" : ChatColor.GREEN + "no"));
        sender.sendMessage(ChatColor.GRAY + "Rooms: " + ChatColor.WHITE + arenaManager.roomCount());
        sender.sendMessage(ChatColor.GRAY + "Queue: " + ChatColor.WHITE + gameManager.queueSize());
        sender.sendMessage(ChatColor.GRAY + "Practice mode stats: " + ChatColor.WHITE + plugin.getConfig().getBoolean("practice.save-stats", false));
        sender.sendMessage(ChatColor.GRAY + "Shop: " + ChatColor.WHITE + plugin.getConfig().getBoolean("shop.enabled", true));
        sender.sendMessage(ChatColor.GRAY + "Daily quests: " + ChatColor.WHITE + plugin.getConfig().getBoolean("progression.daily-quests.enabled", true));
        sender.sendMessage(ChatColor.GRAY + "Cosmetics: " + ChatColor.WHITE + plugin.getConfig().getBoolean("cosmetics.enabled", true));
        // The free-mode line names the configured display name of the IMPOSSIBLE tier, as the
        // point after which the text says free mode applies.
        sender.sendMessage(ChatColor.GRAY + "Free mode: " + ChatColor.WHITE + "after " + DifficultyTier.IMPOSSIBLE.displayName(plugin.getConfig()));
        return true;
    }

    private boolean settings(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "WelbeVik settings");
        // Each value is read with the same fallback written here, so a missing key shows that
        // default. Values print as stored, without validation.
        sender.sendMessage(ChatColor.GRAY + "Speed: " + ChatColor.WHITE + plugin.getConfig().getDouble("settings.start-speed", 0.18)
                + " -> " + plugin.getConfig().getDouble("settings.max-speed", 0.55));
        // Minecraft health counts half-hearts, so the configured damage is halved for display. The
        // default 2.0 shows as "1.0 hearts".
        sender.sendMessage(ChatColor.GRAY + "Damage per hit: " + ChatColor.WHITE + (plugin.getConfig().getDouble("settings.damage-per-hit", 2.0) / 2.0) + " hearts");
        sender.sendMessage(ChatColor.GRAY + "Countdown: " + ChatColor.WHITE + plugin.getConfig().getBoolean("settings.countdown-enabled", true)
                + " / " + plugin.getConfig().getInt("settings.start-countdown-seconds", 3) + "s");
        sender.sendMessage(ChatColor.GRAY + "Obstacle spawn Z: " + ChatColor.WHITE + plugin.getConfig().getDouble("settings.obstacle-spawn-z", ObstacleManager.DEFAULT_SPAWN_Z)
                + ChatColor.GRAY + " / first delay " + ChatColor.WHITE + plugin.getConfig().getInt("settings.first-obstacle-delay-ticks", 18) + " ticks");
        sender.sendMessage(ChatColor.GRAY + "Leaderboard chat size: " + ChatColor.WHITE + plugin.getConfig().getInt("leaderboards.chat-size", 10));
        sender.sendMessage(ChatColor.GRAY + "Arena visuals: " + ChatColor.WHITE
                + "barriers=" + plugin.getConfig().getBoolean("arena-visuals.use-barrier-walls", true)
                + ", lights=" + plugin.getConfig().getBoolean("arena-visuals.lighting", true)
                + ", neon=" + plugin.getConfig().getBoolean("arena-visuals.neon-accents", true));
        sender.sendMessage(ChatColor.GRAY + "Difficulty ladder:");
        // Tiers print in enum declaration order, each with its configured minimum level.
        for (DifficultyTier tier : DifficultyTier.values()) {
            sender.sendMessage(ChatColor.DARK_GRAY + "- " + tier.chatColor() + tier.displayName(plugin.getConfig())
                    + ChatColor.GRAY + " from level " + ChatColor.WHITE + tier.configuredMinLevel(plugin.getConfig()));
        }
        return true;
    }

    private boolean spawn(CommandSender sender, String[] args) {
        // The permission check comes before the player check, so a console with admin permission
        // gets the player-only message, not the permission error.
        if (!sender.hasPermission("geometrydash.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can spawn the leaderboard hologram.");
            return true;
        }
        // The only accepted target is "top", in any case. The hologram is placed at the sender's
        // current location.
        if (args.length < 2 || !args[1].equalsIgnoreCase("top")) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /geometrydash spawn top");
            return true;
        }
        topHologramManager.spawn(player.getLocation());
        sender.sendMessage(ChatColor.GREEN + "GeometryDash top hologram spawned.");
        return true;
    }

    /**
     * Unlike spawn, this needs no player, so the console can clear holograms. removeAll reports
     * how many were removed, and that count is echoed back.
     */
    private boolean remove(CommandSender sender, String[] args) {
        if (!sender.hasPermission("geometrydash.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        if (args.length < 2 || !args[1].equalsIgnoreCase("top")) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /geometrydash remove top");
            return true;
        }
        int removed = topHologramManager.removeAll();
        sender.sendMessage(ChatColor.GREEN + "Removed " + removed + " GeometryDash top hologram(s).");
        return true;
    }

    private boolean money(CommandSender sender, String[] args) {
        // Either geometrydash.admin or server operator status is enough. completeMoney uses the
        // same test so suggestions never reveal the command to others.
        if (!sender.hasPermission("geometrydash.admin") && !sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        if (args.length == 0) {
            sendMoneyUsage(sender);
            return true;
        }
        String action = args[0].toLowerCase();
        // check and balance need only a player name. Every other action needs a name and an
        // amount.
        if (action.equals("check") || action.equals("balance")) {
            if (args.length < 2) {
                sendMoneyUsage(sender);
                return true;
            }
            // The account's newCoins value is shown as the current balance. A name with no account
            // gets the explanation from sendUnknownCoinPlayer.
            statsManager.coinAccount(args[1])
                    .ifPresentOrElse(account -> sender.sendMessage(ChatColor.GOLD + account.name() + ChatColor.GRAY
                                    + " has " + ChatColor.GOLD + account.newCoins() + ChatColor.GRAY + " GeometryDash coins."),
                            () -> sendUnknownCoinPlayer(sender, args[1]));
            return true;
        }
        if (args.length < 3) {
            sendMoneyUsage(sender);
            return true;
        }
        // Zero is accepted only for set, so "set <player> 0" clears a balance while "add <player>
        // 0" is rejected.
        boolean allowZero = action.equals("set");
        // The amount is parsed before the action is matched. An unknown action with a bad amount
        // therefore reports the amount error rather than the usage text. null means the message
        // was already sent.
        Integer amount = parseCoinAmount(sender, args[2], allowZero);
        if (amount == null) {
            return true;
        }
        // remove, remuve and rem all map to removeCoins. An unknown action becomes an empty
        // Optional so it can share the empty check below.
        Optional<StatsManager.CoinChangeResult> result = switch (action) {
            case "add" -> statsManager.addCoins(args[1], amount);
            case "remove", "remuve", "rem" -> statsManager.removeCoins(args[1], amount);
            case "set" -> statsManager.setCoins(args[1], amount);
            default -> Optional.empty();
        };
        // An empty result means either the action was known and the player has no coin account, or
        // the action itself was unknown. The action list is repeated here to tell those two apart.
        if (result.isEmpty()) {
            if (action.equals("add") || action.equals("remove") || action.equals("remuve")
                    || action.equals("rem") || action.equals("set")) {
                sendUnknownCoinPlayer(sender, args[1]);
            } else {
                sendMoneyUsage(sender);
            }
            return true;
        }
        sendCoinChange(sender, action, result.get());
        return true;
    }

    private void sendMoneyUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "GeometryDash money admin");
        sender.sendMessage(ChatColor.GRAY + "/gmoney add <player> <amount> " + ChatColor.WHITE + "- add coins");
        sender.sendMessage(ChatColor.GRAY + "/gmoney remove <player> <amount> " + ChatColor.WHITE + "- remove coins");
        sender.sendMessage(ChatColor.GRAY + "/gmoney remuve <player> <amount> " + ChatColor.WHITE + "- same as remove");
        sender.sendMessage(ChatColor.GRAY + "/gmoney set <player> <amount> " + ChatColor.WHITE + "- set coin balance");
        sender.sendMessage(ChatColor.GRAY + "/gmoney check <player> " + ChatColor.WHITE + "- check balance");
    }

    /**
     * Returns null after messaging the sender, so callers need only a null check. Integer.parseInt
     * rejects decimals and anything outside the int range, such as "2147483648", with
     * NumberFormatException. Those get the whole-number message, while "-5" gets the range
     * message.
     */
    private Integer parseCoinAmount(CommandSender sender, String raw, boolean allowZero) {
        try {
            int amount = Integer.parseInt(raw);
            if (amount < 0 || (!allowZero && amount == 0)) {
                sender.sendMessage(ChatColor.RED + "Amount must be " + (allowZero ? "0 or higher." : "higher than 0."));
                return null;
            }
            return amount;
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "Amount must be a whole number.");
            return null;
        }
    }

    private void sendUnknownCoinPlayer(CommandSender sender, String playerName) {
        sender.sendMessage(ChatColor.RED + "No GeometryDash coin account found for " + playerName
                + ChatColor.GRAY + ". The player must be online or already have saved stats.");
    }

    private void sendCoinChange(CommandSender sender, String action, StatsManager.CoinChangeResult result) {
        // The default branch covers remove, remuve and rem. Only the action strings accepted in
        // money ever reach here.
        String verb = switch (action) {
            case "add" -> "Added coins for ";
            case "set" -> "Set coins for ";
            default -> "Removed coins from ";
        };
        // Positive deltas get an explicit "+", negative ones keep their own "-", and zero prints
        // "0". For example, 25 becomes "+25" and -10 stays "-10", as happens when set lowers a
        // balance.
        String signedDelta = result.delta() > 0 ? "+" + result.delta() : String.valueOf(result.delta());
        sender.sendMessage(ChatColor.GREEN + verb + ChatColor.GOLD + result.name() + ChatColor.GRAY
                + " | Previous: " + ChatColor.WHITE + result.previousCoins()
                + ChatColor.GRAY + " | Now: " + ChatColor.GOLD + result.newCoins()
                + ChatColor.GRAY + " | Change: " + ChatColor.WHITE + signedDelta);
    }

    /**
     * Leading zero units are dropped, but inner ones are kept. 3725 seconds gives "1h 2m 5s", 3600
     * gives "1h 0m 0s", 125 gives "2m 5s", and 0 gives "0s".
     */
    private String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Routing follows the same order as onCommand, so an alias completes the same way it
        // executes. Returning List.of() rather than null keeps Bukkit from falling back to
        // player-name suggestions.
        String usedCommand = normalizedLabel(alias);
        if (command.getName().equalsIgnoreCase("setgeometrydash") || usedCommand.equals("gsetgeometrydash") || usedCommand.equals("gset")) {
            return List.of();
        }
        if (command.getName().equalsIgnoreCase("gparty") || usedCommand.equals("gparty")) {
            return completePartyRoot(sender, args);
        }
        if (command.getName().equalsIgnoreCase("gduel") || usedCommand.equals("gduel")) {
            return completeDuelRoot(sender, args);
        }
        if (command.getName().equalsIgnoreCase("gmoney") || usedCommand.equals("gmoney")) {
            return completeMoney(sender, args);
        }
        String shortcutSubcommand = shortcutSubcommand(usedCommand);
        if (shortcutSubcommand != null) {
            return completeShortcut(sender, shortcutSubcommand, args);
        }
        // This list mirrors rootSubcommands. Typed input is lowercased, and options are kept only
        // if they start with it, so "ST" offers stats, status and settings.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("help", "guide", "practice", "leave", "me", "top", "season", "quests", "achievements", "cosmetics", "shop", "buy", "stats", "status", "settings", "spawn", "remove"));
            if (sender.hasPermission("geometrydash.admin")) {
                options.add("reload");
                options.add("del");
            }
            return options.stream().filter(option -> option.startsWith(args[0].toLowerCase())).toList();
        }
        // Only names of online players are offered, although the stats command itself accepts any
        // name.
        if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("practice")) {
            return practiceDifficulties().stream()
                    .filter(option -> option.startsWith(args[1].toLowerCase()))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("buy")) {
            return Arrays.stream(ShopUpgrade.values())
                    .map(ShopUpgrade::key)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("cosmetics")) {
            return List.of("buy", "select", "use", "off").stream()
                    .filter(option -> option.startsWith(args[1].toLowerCase()))
                    .toList();
        }
        // The trail key is completed only after buy, select or use, the actions that take a trail.
        if (args.length == 3 && args[0].equalsIgnoreCase("cosmetics")
                && (args[1].equalsIgnoreCase("buy") || args[1].equalsIgnoreCase("select") || args[1].equalsIgnoreCase("use"))) {
            return Arrays.stream(CosmeticTrail.values())
                    .map(CosmeticTrail::key)
                    .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
                    .toList();
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("spawn") || args[0].equalsIgnoreCase("remove"))) {
            return List.of("top").stream().filter(option -> option.startsWith(args[1].toLowerCase())).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("party")) {
            return partyManager.subcommands().stream().filter(option -> option.startsWith(args[1].toLowerCase())).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("party") && args[1].equalsIgnoreCase("invite")) {
            // The sender's own name is left out. A console sender gets nothing because the
            // instanceof test fails for every name.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> sender instanceof Player senderPlayer && !name.equalsIgnoreCase(senderPlayer.getName()))
                    .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
                    .toList();
        }
        // Kick suggestions come from the sender's own party members. A console sender has no party
        // and gets an empty list.
        if (args.length == 3 && args[0].equalsIgnoreCase("party") && args[1].equalsIgnoreCase("kick")) {
            if (sender instanceof Player player) {
                return partyManager.memberNames(player).stream()
                        .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
                        .toList();
            }
            return List.of();
        }
        return List.of();
    }

    /**
     * The args here do not include the subcommand, so every index is one lower than in
     * onTabComplete. "/gcosmetics buy <trail>" completes the trail from args[1], while
     * "/geometrydash cosmetics buy <trail>" uses args[2].
     */
    private List<String> completeShortcut(CommandSender sender, String shortcutSubcommand, String[] args) {
        // Plain start aliases such as /g behave like the main command, so their first argument
        // completes to a subcommand name.
        if (shortcutSubcommand.isEmpty()) {
            if (args.length == 1) {
                return rootSubcommands(sender).stream()
                        .filter(option -> option.startsWith(args[0].toLowerCase()))
                        .toList();
            }
            return List.of();
        }
        if (shortcutSubcommand.equals("cosmetics")) {
            if (args.length == 1) {
                return List.of("buy", "select", "use", "off").stream()
                        .filter(option -> option.startsWith(args[0].toLowerCase()))
                        .toList();
            }
            if (args.length == 2 && (args[0].equalsIgnoreCase("buy") || args[0].equalsIgnoreCase("select") || args[0].equalsIgnoreCase("use"))) {
                return Arrays.stream(CosmeticTrail.values())
                        .map(CosmeticTrail::key)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
            }
            return List.of();
        }
        // Apart from cosmetics, shortcuts complete only their first argument; later positions get
        // no suggestions.
        if (args.length != 1) {
            return List.of();
        }
        return switch (shortcutSubcommand) {
            case "practice" -> practiceDifficulties().stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
            case "buy" -> Arrays.stream(ShopUpgrade.values())
                    .map(ShopUpgrade::key)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .toList();
            case "stats" -> Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .toList();
            case "spawn", "remove" -> List.of("top").stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
            default -> List.of();
        };
    }

    /**
     * A fresh mutable list is built on each call so the admin-only entries can be added without
     * touching a shared constant.
     */
    private List<String> rootSubcommands(CommandSender sender) {
        List<String> options = new ArrayList<>(List.of("help", "guide", "practice", "leave", "me", "top", "season", "quests", "achievements", "cosmetics", "shop", "buy", "stats", "status", "settings", "spawn", "remove"));
        if (sender.hasPermission("geometrydash.admin")) {
            options.add("reload");
            options.add("del");
        }
        return options;
    }

    /**
     * A label with no ':' is returned lowercased. Otherwise everything up to and including the
     * first ':' is dropped, e.g. "welbevik:gtop" becomes "gtop".
     */
    private String normalizedLabel(String label) {
        String normalized = label.toLowerCase();
        int namespaceSeparator = normalized.indexOf(':');
        return namespaceSeparator >= 0 ? normalized.substring(namespaceSeparator + 1) : normalized;
    }

    /**
     * null means "not a shortcut", and an empty string means "start a run or take a subcommand",
     * as with /g, /gdash, /gstart and /gplay. Other entries map one alias, or an alias pair, onto
     * a subcommand name that handleGeometryDash recognizes.
     */
    private String shortcutSubcommand(String commandName) {
        return switch (commandName) {
            case "g", "gdash", "gstart", "gplay" -> "";
            case "ghelp" -> "help";
            case "gguide" -> "guide";
            case "gpractice" -> "practice";
            case "gleave" -> "leave";
            case "gme" -> "me";
            case "gtop" -> "top";
            case "gseason" -> "season";
            case "gquests", "gdaily" -> "quests";
            case "gachievements", "gach" -> "achievements";
            case "gcosmetics", "gtrails" -> "cosmetics";
            case "gshop" -> "shop";
            case "gbuy" -> "buy";
            case "gstats" -> "stats";
            case "gstatus" -> "status";
            case "gsettings" -> "settings";
            case "gspawn" -> "spawn";
            case "gremove" -> "remove";
            case "greload" -> "reload";
            case "gdel" -> "del";
            default -> null;
        };
    }

    /**
     * Builds a new array with the subcommand in front. prepend("buy", ["heart"]) gives ["buy",
     * "heart"], and an empty args array gives ["buy"].
     */
    private String[] prepend(String first, String[] args) {
        String[] expanded = new String[args.length + 1];
        expanded[0] = first;
        System.arraycopy(args, 0, expanded, 1, args.length);
        return expanded;
    }

    /**
     * These keys are fixed here, not read from DifficultyTier. An added or renamed tier needs this
     * list and the practice usage message updated too.
     */
    private List<String> practiceDifficulties() {
        return List.of("easy", "medium", "hard", "veryhard", "extreme", "impossible");
    }

    /**
     * Handles the same party cases as the party branch in onTabComplete, with indexes one lower
     * because /gparty passes args without "party".
     */
    private List<String> completePartyRoot(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return partyManager.subcommands().stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("invite")) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> sender instanceof Player senderPlayer && !name.equalsIgnoreCase(senderPlayer.getName()))
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        // The instanceof check is part of the condition, so a console sender falls through to the
        // empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("kick") && sender instanceof Player player) {
            return partyManager.memberNames(player).stream()
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        return List.of();
    }

    private List<String> completeDuelRoot(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return duelManager.subcommands().stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        // The sender's own name is left out of invite suggestions, and a console sender gets none.
        if (args.length == 2 && args[0].equalsIgnoreCase("invite")) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> sender instanceof Player player && !name.equalsIgnoreCase(player.getName()))
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        return List.of();
    }

    /**
     * Suggestions cover only the action and, as the second argument, online player names for every
     * action including check. The amount gets no suggestions.
     */
    private List<String> completeMoney(CommandSender sender, String[] args) {
        if (!sender.hasPermission("geometrydash.admin") && !sender.isOp()) {
            return List.of();
        }
        if (args.length == 1) {
            return List.of("add", "remove", "remuve", "set", "check").stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        if (args.length == 2) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
