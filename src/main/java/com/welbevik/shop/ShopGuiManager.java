/*
 * Builds two chest menus from StatsManager data and turns clicks in them into StatsManager calls.
 * open and openCosmetics each create a fresh chest whose title carries the current coin balance,
 * fill it from the player's upgrade levels or trail views, store it in shops or cosmetics and show
 * it. onClick works out which stored chest the event belongs to, picks the enum constant for the
 * slot and runs the buy, sell or select path. That path messages the player and then reopens the
 * same menu, so the title and lore show the new balance and levels.
 */
package com.welbevik.shop;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.cosmetic.CosmeticTrail;
import com.welbevik.stats.StatsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The shop and cosmetics chests. Slot i holds the i-th ShopUpgrade or CosmeticTrail, so a click
 * maps straight back to it. Each player's last opened chest of each kind is remembered, and
 * clicks and drags in it are always cancelled so no item leaves it.
 */
public final class ShopGuiManager implements Listener {
    private final GeometryDashPlugin plugin;
    private final StatsManager statsManager;
    /**
     * No code here removes entries, and the handlers compare against them by reference, so an
     * older chest or one built for another player no longer counts.
     */
    private final Map<UUID, Inventory> shops = new HashMap<>();
    private final Map<UUID, Inventory> cosmetics = new HashMap<>();

    public ShopGuiManager(GeometryDashPlugin plugin, StatsManager statsManager) {
        this.plugin = plugin;
        this.statsManager = statsManager;
    }

    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 9, ChatColor.DARK_AQUA + "GeometryDash Shop "
                + ChatColor.GRAY + "| Coins: " + ChatColor.GOLD + statsManager.coins(player.getUniqueId()));
        // Lore example: at level 0 of 5 it offers the next level for 150 with a refund of 0; after
        // one purchase it reads 1/5, next 275, refund 113.
        for (ShopUpgrade upgrade : ShopUpgrade.values()) {
            int level = statsManager.upgradeLevel(player.getUniqueId(), upgrade);
            int maxLevel = upgrade.maxLevel(plugin.getConfig());
            // The ordinal is the slot, so the enum order fixes the layout and has to fit inside
            // the 9-slot chest.
            inventory.setItem(upgrade.ordinal(), item(Material.EMERALD, upgrade.color() + upgrade.displayName(), List.of(
                    ChatColor.GRAY + upgrade.description(),
                    ChatColor.GRAY + "Level: " + ChatColor.WHITE + level + "/" + maxLevel,
                    level >= maxLevel ? ChatColor.GREEN + "Maxed"
                            : ChatColor.GRAY + "Next level: " + ChatColor.GOLD + upgrade.costFor(plugin.getConfig(), level + 1) + " coins",
                    ChatColor.GRAY + "Sell refund: " + ChatColor.GOLD + statsManager.sellRefundFor(upgrade, level) + " coins",
                    ChatColor.DARK_GRAY + "Left-click buys, right-click sells one level")));
        }
        shops.put(player.getUniqueId(), inventory);
        player.openInventory(inventory);
    }

    public void openCosmetics(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 18, ChatColor.DARK_AQUA + "GeometryDash Trails "
                + ChatColor.GRAY + "| Coins: " + ChatColor.GOLD + statsManager.coins(player.getUniqueId()));
        for (StatsManager.CosmeticTrailView view : statsManager.trailViews(player.getUniqueId())) {
            CosmeticTrail trail = view.trail();
            // Selected takes precedence over owned, and only an unowned trail shows its price.
            String state = view.selected() ? ChatColor.GREEN + "SELECTED"
                    : view.owned() ? ChatColor.YELLOW + "OWNED"
                    : ChatColor.GRAY + "Cost " + ChatColor.GOLD + view.cost();
            inventory.setItem(trail.ordinal(), item(trail.material(), trail.color() + trail.displayName(), List.of(state)));
        }
        cosmetics.put(player.getUniqueId(), inventory);
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // The check is by reference against this player's stored chests, so any other open
        // inventory is left alone and returns before anything is cancelled.
        boolean shop = event.getInventory() == shops.get(player.getUniqueId());
        if (!shop && event.getInventory() != cosmetics.get(player.getUniqueId())) {
            return;
        }
        // Cancelled before the slot is looked at, so clicks on empty slots or in the player's own
        // inventory below the chest are blocked too, even though they trigger nothing.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots count the top chest from 0, so only slots filled from the enum map to a
        // constant; higher raw slots, including the player inventory, fall through.
        if (shop && slot >= 0 && slot < ShopUpgrade.values().length) {
            // isRightClick chooses selling; every other click type buys.
            clickUpgrade(player, ShopUpgrade.values()[slot], event.isRightClick());
        } else if (!shop && slot >= 0 && slot < CosmeticTrail.values().length) {
            // The mouse button does not matter here, because clickTrail chooses by ownership.
            clickTrail(player, CosmeticTrail.values()[slot]);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // A drag fires its own event rather than a click, so it is blocked separately for either
        // stored chest.
        if (event.getWhoClicked() instanceof Player player
                && (event.getInventory() == shops.get(player.getUniqueId()) || event.getInventory() == cosmetics.get(player.getUniqueId()))) {
            event.setCancelled(true);
        }
    }

    private void clickUpgrade(Player player, ShopUpgrade upgrade, boolean sell) {
        // Both result types carry the balance, so success and failure messages alike end with it,
        // and on failure the result's own message is shown.
        if (sell) {
            StatsManager.SaleResult result = statsManager.sellUpgrade(player, upgrade);
            player.sendMessage(result.success()
                    ? ChatColor.GREEN + "Sold " + upgrade.displayName() + ChatColor.GRAY + " level " + ChatColor.WHITE + result.previousLevel()
                    + ChatColor.GRAY + " for a refund of " + ChatColor.GOLD + result.refund() + " coins"
                    + ChatColor.GRAY + ". Now level " + ChatColor.WHITE + result.newLevel()
                    + ChatColor.GRAY + ". Balance: " + ChatColor.GOLD + result.balance()
                    : failure(result.message(), result.balance()));
        } else {
            StatsManager.PurchaseResult result = statsManager.buyUpgrade(player, upgrade);
            player.sendMessage(result.success()
                    ? ChatColor.GREEN + "Bought " + upgrade.displayName() + ChatColor.GRAY + " level " + ChatColor.WHITE + result.newLevel()
                    + ChatColor.GRAY + " for " + ChatColor.GOLD + result.cost() + " coins"
                    + ChatColor.GRAY + ". Balance: " + ChatColor.GOLD + result.balance()
                    : failure(result.message(), result.balance()));
        }
        // Reopening rebuilds the chest and replaces the stored one, so the coin title and lore
        // reflect the change, even after a failed attempt.
        open(player);
    }

    private void clickTrail(Player player, CosmeticTrail trail) {
        // An owned trail is only selected; an unowned one goes to buyTrail, whose success message
        // says the trail was bought and selected.
        if (statsManager.ownsTrail(player.getUniqueId(), trail)) {
            StatsManager.CosmeticSelectResult result = statsManager.selectTrail(player, trail);
            // The trail name is appended only on success, giving for example "Selected. Trail:
            // Aqua Sparks".
            player.sendMessage((result.success() ? ChatColor.GREEN : ChatColor.RED) + result.message()
                    + (result.success() ? ChatColor.GRAY + " Trail: " + trail.color() + trail.displayName() : ""));
        } else {
            StatsManager.CosmeticPurchaseResult result = statsManager.buyTrail(player, trail);
            player.sendMessage(result.success()
                    ? ChatColor.GREEN + "Bought and selected " + trail.color() + trail.displayName() + ChatColor.GRAY + " for "
                    + ChatColor.GOLD + result.cost() + " coins" + ChatColor.GRAY + ". Balance: " + ChatColor.GOLD + result.balance()
                    : failure(result.message(), result.balance()));
        }
        openCosmetics(player);
    }

    /**
     * Example: a failed purchase reads "You need 25 more coins. Balance: 275", with the reason in
     * red and the balance in gold.
     */
    private String failure(String message, int balance) {
        return ChatColor.RED + message + ChatColor.GRAY + " Balance: " + ChatColor.GOLD + balance;
    }

    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
