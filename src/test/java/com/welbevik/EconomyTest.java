/*
 * Checks coins, run rewards, the shop, trails and the admin money command through the PluginTest
 * harness. Runs are recorded straight into StatsManager with the record helper, while purchases
 * and menus go through typed commands and simulated clicks. Assertions then read the returned
 * reward parts, stored balances and printed transcript. Several tests chain balances, so each
 * expected number follows from the steps before it.
 */
package com.welbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbevik.stats.StatsManager;

import java.time.YearMonth;

import org.junit.jupiter.api.Test;

class EconomyTest extends PluginTest {

    /**
     * Every recorded run passes 125 for its time, which /gstats shows as 2m 5s, along with the
     * "normal" mode string.
     */
    private StatsManager.ProgressRewardResult record(String name, int score, int level, boolean won, int hits) {
        return plugin.statsManager().recordGameDetailed(player(name), score, level, 125, won, hits, "normal");
    }

    @Test
    void statsShowSavedRunsAlsoForOfflinePlayers() {
        run("join Steve", "join Alex");
        record("Steve", 42, 9, true, 0);
        // Steve has quit and is looked up in lower case, so his stats come from saved data; Alex
        // has no runs and gets the not-found line.
        String out = run("quit Steve", "Alex /gstats steve", "Alex /geometrydash stats Nobody", "Alex /gstats", "Alex /gme");
        assertPrints(out, "GeometryDash stats for Steve", "Best score: 42", "Best difficulty: Hard", "Wins: 1",
                "Total played time: 2m 5s", "Average score: 42.00", "No GeometryDash stats found for Nobody.",
                "Usage: /geometrydash stats <player>", "No GeometryDash stats found for Alex.");
    }

    @Test
    void leaderboardsRankByScoreThenLevelAndShowTheSeason() {
        run("join Steve", "join Alex", "join Bob");
        record("Steve", 42, 9, true, 0);
        record("Alex", 42, 10, false, 0);
        record("Bob", 50, 2, false, 0);
        // Equal scores fall back to level: Alex at level 10 ranks above Steve at level 9 despite
        // Steve's win, and Bob's 50 leads.
        assertPrints(run("Bob /gtop"), "GeometryDash Top 10\nBob: 1. Bob | Score: 50 | Level: 2 Easy | Wins: 0\n"
                + "Bob: 2. Alex | Score: 42 | Level: 10 Hard | Wins: 0\nBob: 3. Steve | Score: 42 | Level: 9 Hard | Wins: 1");
        // The season title carries the current year and month.
        assertPrints(run("Bob /geometrydash season"), "GeometryDash Season Top " + YearMonth.now(), "1. Bob | Score: 50 | Level: 2 | Wins: 0 | Runs: 1");
        // A chat size of 0 still lists one entry, so only Bob appears.
        plugin.getConfig().set("leaderboards.chat-size", 0);
        String one = run("Bob /gtop");
        assertPrints(one, "GeometryDash Top 1", "1. Bob");
        assertTrue(!one.contains("2. Alex"), one);
    }

    @Test
    void dailyQuestsAndAchievementsPayOnce() {
        run("join Steve");
        StatsManager.ProgressRewardResult first = record("Steve", 40, 8, false, 0);
        // The first run pays base 56, quests 70 and 75, and achievements 25 and 120, a total of
        // 346.
        assertEquals(56, first.baseCoins());
        assertEquals(70 + 75, first.questCoins());
        assertEquals(25 + 120, first.achievementCoins());
        // The same run again pays base 56 and quest 60 but no achievements, since those pay once:
        // 56 + 60 = 116, making 462 in all.
        StatsManager.ProgressRewardResult second = record("Steve", 40, 8, false, 0);
        assertEquals(60, second.questCoins());
        assertEquals(0, second.achievementCoins());
        assertEquals(346 + 116, plugin.statsManager().coins(player("Steve").getUniqueId()));
        assertPrints(run("Steve /gdaily", "Steve /gach"), "Warmup Runs - 2/3 | 40 coins", "Clean Push - 35/35 | 70 coins CLAIMED",
                "GeometryDash achievements (2/8)", "[DONE] Clean 25", "[LOCKED] Half Century");
    }

    @Test
    void coinRewardsFollowScoreLevelWinAndCoinMagnet() {
        // 725 coins buy two magnet levels, and the reward figures below depend on them.
        run("join Steve", "/gmoney set Steve 725", "Steve /gbuy magnet", "Steve /gbuy magnet");
        // A won run at score 40 and level 5 pays 124 base coins with the magnet levels owned.
        assertEquals(124, record("Steve", 40, 5, true, 0).baseCoins());
        plugin.getConfig().set("shop.rewards.minimum-run-coins", 10);
        // A run earning less than the configured minimum is raised to 10.
        assertEquals(10, record("Steve", 0, 1, false, 0).baseCoins());
        plugin.getConfig().set("shop.enabled", false);
        // With the shop off, no run coins are paid and shop commands are refused.
        assertEquals(0, record("Steve", 40, 5, true, 0).baseCoins());
        assertPrints(run("Steve /gbuy heart", "Steve /gshop"), "GeometryDash shop is disabled on this server.");
    }

    @Test
    void cosmeticTrailsAreBoughtSelectedAndTurnedOff() {
        run("join Steve", "/gmoney set Steve 300");
        // From 300 coins: lime costs 250 leaving 50, red is short by 250, upper-case LIME counts
        // as owned, aqua is selectable without buying, red cannot be selected, off selects the
        // none trail, and buying none, an unknown name or a bad subcommand is refused.
        String out = run("Steve /gtrails buy lime", "Steve /gtrails buy red", "Steve /gtrails buy LIME", "Steve /gcosmetics use aqua",
                "Steve /geometrydash cosmetics select red", "Steve /gcosmetics off", "Steve /gcosmetics buy none", "Steve /gcosmetics buy nope",
                "Steve /gcosmetics bogus");
        assertPrints(out, "Bought and selected Lime Pulse for 250 coins. Balance: 50", "You need 250 more coins. Balance: 50",
                "You already own this trail. Balance: 50", "Selected. Trail: Aqua Sparks", "You do not own this trail yet.",
                "Steve: Selected.\n", "This trail is always available. Use /geometrydash cosmetics select none.", "Unknown trail. Use /geometrydash cosmetics.",
                "Usage: /geometrydash cosmetics <buy|select|off> <trail>", "lime - Lime Pulse | OWNED", "none - No Trail | SELECTED");
        assertEquals("none", plugin.statsManager().selectedTrail(player("Steve").getUniqueId()));
        plugin.getConfig().set("cosmetics.enabled", false);
        assertPrints(run("Steve /gtrails"), "GeometryDash cosmetics are disabled on this server.");
    }

    @Test
    void theShopAndCosmeticsGuisBuySellAndSelect() {
        run("join Steve", "/gmoney set Steve 1000");
        String shop = run("Steve /geometrydash shop");
        // Slot 0 holds Extra Heart and slot 6 Slide Dash; level 0 of 5 offers the next level at
        // 150 with nothing to refund.
        assertPrints(shop, "Steve [inventory] GeometryDash Shop | Coins: 1000", "[slot 0] Extra Heart | Adds one temporary heart",
                "[slot 6] Slide Dash |", "Level: 0/5 | Next level: 150 coins | Sell refund: 0 coins");
        // Buying drops the balance to 850 and reopens the chest showing 275 as the next price and
        // 113 as the refund; the click itself is cancelled.
        assertPrints(run("click Steve 0 left"), "Bought Extra Heart level 1 for 150 coins. Balance: 850", "Shop | Coins: 850",
                "Level: 1/5 | Next level: 275 coins | Sell refund: 113 coins", "click Steve 0 left: cancelled");
        // Selling refunds 113: 850 + 113 = 963.
        assertPrints(run("click Steve 0 right"), "Sold Extra Heart level 1 for a refund of 113 coins. Now level 0. Balance: 963");
        // At level 0 there is nothing to sell, and slot 8 holds no upgrade, so its click is only
        // cancelled.
        assertPrints(run("click Steve 0 right", "click Steve 8 left"), "You do not own this upgrade level. Balance: 963", "click Steve 8 left: cancelled");

        run("Steve /geometrydash cosmetics");
        // Slot 2 buys Lime for 250 from 963, leaving 713; slot 1 is already owned, so even a
        // right-click selects it.
        assertPrints(run("click Steve 2 left"), "Bought and selected Lime Pulse for 250 coins. Balance: 713");
        assertPrints(run("click Steve 1 right"), "Selected. Trail: Aqua Sparks");
        assertPrints(run("Steve /gcosmetics"), "[slot 1] Aqua Sparks | SELECTED", "[slot 2] Lime Pulse | OWNED", "[slot 3] Red Pulse | Cost 300");
    }

    @Test
    void buyingUpgradesChargesTheRisingPriceUntilMaxed() {
        run("join Steve", "/gmoney set Steve 1100");
        String out = run("Steve /gbuy", "Steve /gbuy nope", "Steve /gbuy heart", "Steve /gbuy heart", "Steve /gbuy HEART", "Steve /gbuy strike",
                "Steve /gbuy strike", "Steve /gbuy heart");
        // From 1100: levels 1, 2 and 3 cost 150, 275 and 400, leaving 275; strike is short by 25
        // so it costs 300, and heart level 4 is short by 250 so it costs 525.
        assertPrints(out, "Usage: /geometrydash buy <heart|shield|jump|focus|magnet|strike|slide>", "Unknown upgrade. Use /geometrydash shop.",
                "Bought Extra Heart level 1 for 150 coins. Balance: 950", "Bought Extra Heart level 3 for 400 coins. Balance: 275",
                "You need 25 more coins. Balance: 275", "You need 250 more coins. Balance: 275");
        // Selling level 3 refunds 300.
        assertEquals(300, plugin.statsManager().sellRefundFor(com.welbevik.shop.ShopUpgrade.EXTRA_HEART, 3));
        run("/gmoney set Steve 1000", "Steve /gbuy strike");
        // Strike at 300 brings 1000 to 700, and a second purchase is refused as maxed.
        assertPrints(run("Steve /gbuy strike"), "This upgrade is already maxed. Balance: 700");
    }

    @Test
    void upgradesTakeEffectInRuns() {
        arena("Steve");
        plugin.getConfig().set("settings.countdown-enabled", false);
        plugin.getConfig().set("settings.damage-per-hit", 100.0);
        run("/gmoney set Steve 5000", "Steve /gbuy heart", "Steve /gbuy shield", "Steve /gbuy jump", "Steve /gbuy focus", "Steve /gbuy slide");
        // With the upgrades bought, the run starts with health 22 of 22, flight allowed and the
        // shield in the off hand.
        assertPrints(run("Steve /g", "tick", "player Steve"), "location: 24.50 65.00 4.50", "health 22.0/22.0", "allowFlight true",
                "offhand SHIELD x1 GeometryDash Shield");
        // Buying and opening the shop are blocked while the run is active.
        assertPrints(run("Steve /gbuy heart", "Steve /gshop"), "Buy upgrades between runs.", "You cannot open the shop during a run.");
        run("tick 20");
        double spawned = firstObstacleZ();
        run("tick 5");
        // Over five ticks the first obstacle moves 5 × 0.18 × 0.96 = 0.864 blocks toward lower z,
        // within 0.005.
        assertEquals(spawned - 5 * 0.18 * 0.96, firstObstacleZ(), 0.005);
        // With damage at 100 per hit, the test ticks until the shield message appears; afterwards
        // the off hand is empty.
        String shielded = run("shield Steve on") + tickUntil("Shield saved you! 0 left", 4000);
        assertPrints(shielded, "Steve [actionbar] Shield saved you! 0 left");
        assertTrue(run("player Steve").contains("offhand null"));
    }

    @Test
    void adminsSetCoinsAndBadAmountsAreRefused() {
        run("join Steve", "join Alex");
        // A non-op is refused and gets an empty tab completion.
        assertPrints(run("Alex /gmoney add Steve 5", "tab Alex /gmoney a"), "You do not have permission.\n\n");
        String out = run("/gmoney", "/gmoney add Steve 0", "/gmoney add Steve -5", "/gmoney set Steve -1", "/gmoney add Steve abc",
                "/gmoney add Steve 3000000000", "/gmoney add Steve 100", "/gmoney remuve Steve 30", "/gmoney rem Steve 500",
                "/gmoney set Steve 0", "/gmoney check Steve", "/gmoney balance Nobody", "/gmoney frob Steve 5");
        // 0 and negatives are refused; "abc" and 3000000000, which does not fit an int, both fail
        // as not whole; the misspelt "remuve" still removes 30; and removing 500 from 70 stops at
        // 0.
        assertPrints(out, "GeometryDash money admin", "Amount must be higher than 0.\nCONSOLE: Amount must be higher than 0.",
                "Amount must be 0 or higher.", "Amount must be a whole number.\nCONSOLE: Amount must be a whole number.",
                "Added coins for Steve | Previous: 0 | Now: 100 | Change: +100", "Removed coins from Steve | Previous: 100 | Now: 70 | Change: -30",
                "Removed coins from Steve | Previous: 70 | Now: 0 | Change: -70", "Set coins for Steve | Previous: 0 | Now: 0 | Change: 0",
                "Steve has 0 GeometryDash coins.", "No GeometryDash coin account found for Nobody", "CONSOLE: GeometryDash money admin");
        run("quit Steve", "op Alex");
        // After Steve quits, a fresh op adds to his stored account, found by the lower-case name.
        assertPrints(run("Alex /gmoney add steve 7"), "Added coins for Steve | Previous: 0 | Now: 7");
    }
}
