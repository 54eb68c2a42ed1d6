/*
 * Holds one level for each shop upgrade that matters in a duel. The levels come from averaging
 * both duelists' stored levels, so the two players share a single profile.
 */
package com.welbevik.game;

import com.welbevik.shop.ShopUpgrade;
import com.welbevik.stats.StatsManager;

import java.util.UUID;

public record DuelUpgradeProfile(
    int extraHeartLevel,
    int shieldLevel,
    int greenBoosterLevel,
    int focusDriveLevel,
    int duelStrikeLevel,
    int slideDashLevel
) {
  public static DuelUpgradeProfile averaged(UUID first, UUID second, StatsManager statsManager) {
    return new DuelUpgradeProfile(
        average(statsManager.upgradeLevel(first, ShopUpgrade.EXTRA_HEART), statsManager.upgradeLevel(second, ShopUpgrade.EXTRA_HEART)),
        average(statsManager.upgradeLevel(first, ShopUpgrade.IMPACT_SHIELD), statsManager.upgradeLevel(second, ShopUpgrade.IMPACT_SHIELD)),
        average(statsManager.upgradeLevel(first, ShopUpgrade.GREEN_BOOSTER), statsManager.upgradeLevel(second, ShopUpgrade.GREEN_BOOSTER)),
        average(statsManager.upgradeLevel(first, ShopUpgrade.FOCUS_DRIVE), statsManager.upgradeLevel(second, ShopUpgrade.FOCUS_DRIVE)),
        average(statsManager.upgradeLevel(first, ShopUpgrade.DUEL_STRIKE), statsManager.upgradeLevel(second, ShopUpgrade.DUEL_STRIKE)),
        average(statsManager.upgradeLevel(first, ShopUpgrade.SLIDE_DASH), statsManager.upgradeLevel(second, ShopUpgrade.SLIDE_DASH)));
  }

  /**
   * Rounds half up on the exact half. For example, levels 2 and 3 give 2.5, which becomes 3, and
   * levels 0 and 1 give 1.
   */
  private static int average(int first, int second) {
    return (int) Math.round((first + second) / 2.0);
  }
}
