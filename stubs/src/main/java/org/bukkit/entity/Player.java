// Stand-in for the Paper server API: a player with the state the plugin reads and changes. What
// the player is sent is printed behind its name: chat, titles, the action bar and boss bar title
// when they change, and an opened inventory. The bounding box follows the location.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public class Player extends Entity implements OfflinePlayer {
    private final Server server;
    private final PlayerInventory inventory = new PlayerInventory();
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20.0;
    private double absorption;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float walkSpeed = 0.2F;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private boolean blocking;
    private Inventory openInventory;
    private String actionBar = "";

    public Player(Server server, String name, Location location) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.server = server;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(getName() + " [title] " + ChatColor.stripColor(title) + " | " + ChatColor.stripColor(subtitle));
    }

    public void sendActionBar(Component message) {
        String text = ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(message));
        if (!text.equals(actionBar)) {
            actionBar = text;
            server.print(getName() + " [actionbar] " + text);
        }
    }

    public void showBossBar(String title) {
        server.print(getName() + " [bossbar] " + ChatColor.stripColor(title));
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Does nothing here; Paper resends the inventory to the client.
     */
    public void updateInventory() {
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        server.print(getName() + " [inventory] " + ChatColor.stripColor(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.getLore() == null ? List.of() : meta.getLore();
                String name = meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name();
                server.print(getName() + " [slot " + slot + "] " + ChatColor.stripColor(name + " | " + String.join(" | ", lore)));
            }
        }
    }

    /** With no chest open, the player's own inventory is the open one. */
    public Inventory getOpenInventory() {
        return openInventory == null ? inventory : openInventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return maxHealth;
    }

    public double getMaxHealth() {
        return maxHealth.getValue();
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0.0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + health);
        }
        // A value of 0 is only stored here; Paper kills the player when health is set to 0.
        this.health = health;
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double absorption) {
        this.absorption = absorption;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        // Any value is stored; Paper rejects walk speeds outside -1 to 1.
        this.walkSpeed = walkSpeed;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        // Turning flight off leaves flying set here; Paper also stops the player flying.
        this.allowFlight = allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        // Stored even without allowFlight; Paper throws when flying is turned on while flight is
        // not allowed.
        this.flying = flying;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean isHandRaised() {
        // Tied to blocking here; in Paper any raised hand counts, such as while eating or drawing
        // a bow.
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public BoundingBox getBoundingBox() {
        Location at = getLocation();
        return new BoundingBox(at.getX() - 0.3, at.getY(), at.getZ() - 0.3, at.getX() + 0.3, at.getY() + (sneaking ? 1.5 : 1.8), at.getZ() + 0.3);
    }

    /**
     * Sounds and particles are dropped here; Paper sends them to the player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }
}
