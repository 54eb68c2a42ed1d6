/*
 * Builds, tracks and tears down an arena of four rooms placed side by side along X from one
 * origin, and keeps that origin in the plugin config. buildArena first writes a gzip backup of
 * every block and container in the whole multi-room box, then clears the box. It then paints each
 * room with a fixed sequence of layer methods, where later writes overwrite earlier ones, and
 * records the origin through saveArena. load reads that config back and repaints only barriers and
 * light. deleteArena removes display and tagged entities, replays the backup when its world and
 * origin match, and otherwise clears the box. The region field is the shared state: null means no
 * arena, and every public query checks it first.
 */
package com.welbevik.arena;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.game.DifficultyTier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ArenaManager {
    /**
     * Scoreboard tag added to each text display spawned by spawnText; removePluginEntities removes
     * any entity inside the arena that carries it.
     */
    public static final String ENTITY_TAG = "welbevik";
    /**
     * Leading string and version int of the backup file; restoreBackup rejects a file where either
     * differs and the caller falls back to clearing the area.
     */
    private static final String BACKUP_MAGIC = "GDMC_BACKUP";
    private static final int BACKUP_VERSION = 1;
    /**
     * Rooms are indexed 0..3, and a room index equals the green booster level it serves (see
     * roomForJumpLevel), so the per-room arrays below hold one entry per room.
     */
    public static final int ROOM_COUNT = 4;
    /**
     * Room n's origin is shifted by 24 * n on X. Each outer box spans relative x -8..8, so the
     * columns between two boxes (relative 9..15 of the lower room) are only cleared, never built
     * on.
     */
    public static final int ROOM_SPACING = 24;
    /**
     * Z planes of the repeating frames, every 6 blocks from 2 to 98. buildDepthIllusion skips
     * these planes so its walls and air do not erase the frames. buildArenaLighting steps z 2..98
     * by 6, which puts its lights in these same planes.
     */
    private static final Set<Integer> FRAME_Z = Set.of(2, 8, 14, 20, 26, 32, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98);
    /**
     * Top y of the air kept clear in the play lane of each room (y 1..value), read through
     * clearTop, which clamps the index. Many height formulas below are derived from it together
     * with ROOM_ROOF_TOPS.
     */
    private static final int[] ROOM_CLEAR_TOPS = {4, 10, 13, 16};
    /**
     * Y of the roof layer of each room's outer box, read through roofTop; most accent heights are
     * capped a few blocks under it so they stay inside the box.
     */
    private static final int[] ROOM_ROOF_TOPS = {11, 14, 17, 20};

    private final GeometryDashPlugin plugin;
    /**
     * Written by backupExistingBlocks on each build and deleted by restoreBackup only after a
     * restore succeeds, so a failed restore leaves it in place.
     */
    private final File backupFile;
    /**
     * Origin of room 0; null when no arena is recorded in config, when its world is not loaded, or
     * after deleteArena.
     */
    private ArenaRegion region;

    /**
     * load runs at once, so a recorded arena is usable, and its barriers and light are repainted,
     * as soon as the manager exists.
     */
    public ArenaManager(GeometryDashPlugin plugin) {
        this.plugin = plugin;
        this.backupFile = new File(plugin.getDataFolder(), "arena-backup.bin.gz");
        load();
    }

    /**
     * Reads the arena.* keys written by saveArena. The arena blocks themselves are not rebuilt;
     * only movement barriers and spawn-proof light are reapplied over what is already in the
     * world, and hostile mobs near it are removed.
     */
    public void load() {
        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("arena.exists", false)) {
            region = null;
            return;
        }
        // An empty or unknown world name, or a world that is not loaded, gives null here and
        // leaves the manager with no arena.
        World world = Bukkit.getWorld(config.getString("arena.world", ""));
        if (world == null) {
            region = null;
            return;
        }
        region = new ArenaRegion(world, config.getInt("arena.origin.x"), config.getInt("arena.origin.y"), config.getInt("arena.origin.z"));
        // Barriers are placed before lighting here. setLightIfOpen then skips cells already
        // holding a barrier, so lane edges end up as barriers just as they do after buildArena.
        if (config.getBoolean("arena-visuals.use-barrier-walls", true)) {
            for (int room = 0; room < ROOM_COUNT; room++) {
                buildMovementBarriers(world, roomOriginX(region.originX(), room), region.originY(), region.originZ(), room);
            }
        }
        if (config.getBoolean("arena-visuals.spawn-proof-lighting", true)) {
            for (int room = 0; room < ROOM_COUNT; room++) {
                buildSpawnProofLighting(world, roomOriginX(region.originX(), room), region.originY(), region.originZ(), room);
            }
        }
        if (config.getBoolean("arena-protection.prevent-mob-spawns", true)) {
            // Config value 18 is the default padding, in blocks, around the whole four-room box;
            // see containsNearby.
            removeHostileMobsNearArena(config.getInt("arena-protection.mob-spawn-padding-blocks", 18));
        }
    }

    public boolean hasArena() {
        return region != null;
    }

    public ArenaRegion region() {
        return region;
    }

    public int roomCount() {
        return ROOM_COUNT;
    }

    /**
     * Builds a new region for one room on each call, sharing the world, Y and Z of the arena and
     * shifting X by roomOffset. Returns null with no arena.
     */
    public ArenaRegion roomRegion(int roomIndex) {
        if (region == null) {
            return null;
        }
        // Out-of-range indexes are clamped rather than rejected, for example 7 gives room 3 and -1
        // gives room 0; a room 2 region then starts at originX + 48.
        int safeRoom = Math.max(0, Math.min(ROOM_COUNT - 1, roomIndex));
        return new ArenaRegion(region.world(), roomOriginX(region.originX(), safeRoom), region.originY(), region.originZ());
    }

    /**
     * Clamps a booster level to a valid room, for example level 5 goes to room 3 and a negative
     * level to room 0.
     */
    public int roomForJumpLevel(int greenBoosterLevel) {
        return Math.max(0, Math.min(ROOM_COUNT - 1, greenBoosterLevel));
    }

    /**
     * True when the location lies in any of the four room regions; the room test itself is
     * ArenaRegion.contains.
     */
    public boolean contains(Location location) {
        if (region == null) {
            return false;
        }
        for (int room = 0; room < ROOM_COUNT; room++) {
            if (roomRegion(room).contains(location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Block counterpart of contains(Location), also false for a null block.
     */
    public boolean contains(Block block) {
        if (block == null || region == null) {
            return false;
        }
        for (int room = 0; room < ROOM_COUNT; room++) {
            if (roomRegion(room).contains(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests a single padded box spanning all four rooms, with the gaps between them included,
     * instead of the rooms one by one. A location in another world, or one with no world, is never
     * near.
     */
    public boolean containsNearby(Location location, int padding) {
        if (region == null || location == null || location.getWorld() == null || !location.getWorld().equals(region.world())) {
            return false;
        }
        // A negative padding is treated as 0, so the box never shrinks below the arena's own
        // bounds; padding 18 moves every face outwards by 18 blocks.
        int safePadding = Math.max(0, padding);
        int minX = region.originX() + ArenaRegion.MIN_X - safePadding;
        // multiRoomMaxX() is 80, so the far edge is origin + 80 + padding.
        int maxX = region.originX() + multiRoomMaxX() + safePadding;
        int minY = region.originY() + ArenaRegion.MIN_Y - safePadding;
        int maxY = region.originY() + ArenaRegion.MAX_Y + safePadding;
        int minZ = region.originZ() + ArenaRegion.MIN_Z - safePadding;
        int maxZ = region.originZ() + ArenaRegion.MAX_Z + safePadding;
        return location.getBlockX() >= minX
                && location.getBlockX() <= maxX
                && location.getBlockY() >= minY
                && location.getBlockY() <= maxY
                && location.getBlockZ() >= minZ
                && location.getBlockZ() <= maxZ;
    }

    /**
     * Builds all four rooms at the given block position and returns whether a backup was written,
     * not whether the build worked. Any arena already recorded is replaced in config without being
     * removed first.
     */
    public boolean buildArena(Location originLocation) {
        World world = originLocation.getWorld();
        int originX = originLocation.getBlockX();
        int originY = originLocation.getBlockY();
        int originZ = originLocation.getBlockZ();
        // The backup must be taken before clearArea; after it, every cell would read as air.
        boolean backupCreated = backupExistingBlocks(world, originX, originY, originZ);
        clearArea(world, originX, originY, originZ);
        for (int room = 0; room < ROOM_COUNT; room++) {
            int roomX = roomOriginX(originX, room);
            // Layer order matters: each step overwrites cells set by the ones before it, and
            // keepPlayerLanePlayable runs after frames, depth walls and static decoration to undo
            // what they put into the lane.
            buildOuterDarkBox(world, roomX, originY, originZ, room);
            buildPlayerFloor(world, roomX, originY, originZ);
            buildDarkSideFloor(world, roomX, originY, originZ);
            buildRepeatingFrames(world, roomX, originY, originZ, room);
            buildDepthIllusion(world, roomX, originY, originZ, room);
            if (plugin.getConfig().getBoolean("arena-visuals.static-decoration", true)) {
                buildStaticDecoration(world, roomX, originY, originZ);
            }
            // Frames at z 2, 8 and 14 and the depth-illusion floor strip at y 1 both reach into
            // the lane. This step re-lays the glass floor and quartz edge and clears y 1 up to
            // clearTop across x -3..3, z 0..16.
            keepPlayerLanePlayable(world, roomX, originY, originZ, room);
            // Room 0 gets no chambers; only rooms whose clear height is raised use them.
            if (room > 0 && plugin.getConfig().getBoolean("arena-visuals.high-jump-chambers", true)) {
                buildHighJumpChambers(world, roomX, originY, originZ, room);
            }
            if (plugin.getConfig().getBoolean("arena-visuals.polished-room-details", true)) {
                buildPolishedRoomDetails(world, roomX, originY, originZ, room);
            }
            if (plugin.getConfig().getBoolean("arena-visuals.lighting", true)) {
                buildArenaLighting(world, roomX, originY, originZ, room);
            }
            if (plugin.getConfig().getBoolean("arena-visuals.neon-accents", true)) {
                buildNeonAccents(world, roomX, originY, originZ, room);
            }
            if (plugin.getConfig().getBoolean("arena-visuals.premium-decoration", true)) {
                buildPremiumDecoration(world, roomX, originY, originZ, room);
            }
            if (plugin.getConfig().getBoolean("arena-visuals.spawn-proof-lighting", true)) {
                // Lighting is placed before barriers in this path, so barrier cells at x -4 and 4
                // in the lane replace the light blocks placed there.
                buildSpawnProofLighting(world, roomX, originY, originZ, room);
            }
            if (plugin.getConfig().getBoolean("arena-visuals.use-barrier-walls", true)) {
                buildMovementBarriers(world, roomX, originY, originZ, room);
            }
            if (plugin.getConfig().getBoolean("arena-visuals.title-displays", true)) {
                spawnArenaText(world, roomX, originY, originZ, room);
            }
        }
        // Set only after every room is built; the mob purge and saveArena both read it.
        region = new ArenaRegion(world, originX, originY, originZ);
        if (plugin.getConfig().getBoolean("arena-protection.prevent-mob-spawns", true)) {
            removeHostileMobsNearArena(plugin.getConfig().getInt("arena-protection.mob-spawn-padding-blocks", 18));
        }
        saveArena();
        return backupCreated;
    }

    public DeleteResult deleteArena() {
        // Read before restoreBackup, which deletes the file on success, so the result reports
        // whether a backup existed at the start.
        boolean backupAvailable = backupFile.exists();
        // With no loaded arena, the config is still cleared; this also drops an entry whose world
        // was not loaded, without touching any blocks.
        if (region == null) {
            clearArenaConfig();
            return new DeleteResult(false, backupAvailable);
        }
        // Must run while region is still set, since removePluginEntities decides membership
        // through contains, which reads region.
        removePluginEntities(region);
        boolean restored = restoreBackup(region);
        if (!restored) {
            // Without a usable backup, the whole multi-room box is reset to air instead.
            clearArea(region.world(), region.originX(), region.originY(), region.originZ());
        }
        region = null;
        clearArenaConfig();
        return new DeleteResult(restored, backupAvailable);
    }

    /**
     * The entity list comes from targetRegion's world, but each entity is tested with contains,
     * that is against the four rooms of the current region.
     */
    public void removePluginEntities(ArenaRegion targetRegion) {
        if (targetRegion == null) {
            return;
        }
        for (Entity entity : targetRegion.world().getEntities()) {
            if (!contains(entity.getLocation())) {
                continue;
            }
            // Displays, armor stands and falling blocks inside the rooms are removed whether or
            // not they carry the tag; other entities only when tagged.
            if (entity instanceof BlockDisplay || entity instanceof TextDisplay || entity instanceof ArmorStand || entity instanceof FallingBlock || entity instanceof Display || entity.getScoreboardTags().contains(ENTITY_TAG)) {
                entity.remove();
            }
        }
    }

    /**
     * Removes each entity implementing Enemy inside the padded arena box; it is a one-off sweep at
     * build and load time, not a standing block on spawns.
     */
    public void removeHostileMobsNearArena(int padding) {
        if (region == null) {
            return;
        }
        for (Entity entity : region.world().getEntities()) {
            if (entity instanceof Enemy && containsNearby(entity.getLocation(), padding)) {
                entity.remove();
            }
        }
    }

    /**
     * Persists the world name and origin that load reads back; requires region to be non-null.
     */
    private void saveArena() {
        FileConfiguration config = plugin.getConfig();
        config.set("arena.world", region.world().getName());
        config.set("arena.origin.x", region.originX());
        config.set("arena.origin.y", region.originY());
        config.set("arena.origin.z", region.originZ());
        config.set("arena.exists", true);
        plugin.saveConfig();
    }

    /**
     * Resets the arena keys and writes the config, so the next load finds no arena.
     */
    private void clearArenaConfig() {
        FileConfiguration config = plugin.getConfig();
        config.set("arena.world", "");
        config.set("arena.origin.x", 0);
        config.set("arena.origin.y", 0);
        config.set("arena.origin.z", 0);
        config.set("arena.exists", false);
        plugin.saveConfig();
    }

    /**
     * Covers the full X span of all four rooms, including the gaps between them, and the shared Y
     * and Z bounds of ArenaRegion, all relative to the origin.
     */
    private void clearArea(World world, int originX, int originY, int originZ) {
        int maxX = multiRoomMaxX();
        for (int x = ArenaRegion.MIN_X; x <= maxX; x++) {
            for (int y = ArenaRegion.MIN_Y; y <= ArenaRegion.MAX_Y; y++) {
                for (int z = ArenaRegion.MIN_Z; z <= ArenaRegion.MAX_Z; z++) {
                    set(world, originX, originY, originZ, x, y, z, Material.AIR);
                }
            }
        }
    }

    /**
     * File layout: header (magic, version, world name, world UUID halves, origin, six bound ints,
     * record count), then one record per cell with relative x, y, z, the block data string, a
     * container byte length and that many bytes. Returns false when backups are disabled, the
     * folder cannot be made, or writing fails.
     */
    private boolean backupExistingBlocks(World world, int originX, int originY, int originZ) {
        if (!plugin.getConfig().getBoolean("arena.restore-backup-on-delete", true)) {
            return false;
        }
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder, arena backup was skipped.");
            return false;
        }
        int maxX = multiRoomMaxX();
        // Number of cells written by the loop below, which is one record per cell of the same box
        // that clearArea covers; restoreBackup reads exactly this many records.
        int count = (maxX - ArenaRegion.MIN_X + 1) * (ArenaRegion.MAX_Y - ArenaRegion.MIN_Y + 1)
                * (ArenaRegion.MAX_Z - ArenaRegion.MIN_Z + 1);
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(backupFile)))) {
            output.writeUTF(BACKUP_MAGIC);
            output.writeInt(BACKUP_VERSION);
            output.writeUTF(world.getName());
            // The UUID is stored so restoreBackup can tell a recreated world with the same name
            // from the original one.
            output.writeLong(world.getUID().getMostSignificantBits());
            output.writeLong(world.getUID().getLeastSignificantBits());
            output.writeInt(originX);
            output.writeInt(originY);
            output.writeInt(originZ);
            // Box bounds are recorded, but restoreBackup skips them and places each block from its
            // own stored offsets.
            output.writeInt(ArenaRegion.MIN_X);
            output.writeInt(maxX);
            output.writeInt(ArenaRegion.MIN_Y);
            output.writeInt(ArenaRegion.MAX_Y);
            output.writeInt(ArenaRegion.MIN_Z);
            output.writeInt(ArenaRegion.MAX_Z);
            output.writeInt(count);
            for (int x = ArenaRegion.MIN_X; x <= maxX; x++) {
                for (int y = ArenaRegion.MIN_Y; y <= ArenaRegion.MAX_Y; y++) {
                    for (int z = ArenaRegion.MIN_Z; z <= ArenaRegion.MAX_Z; z++) {
                        Block block = world.getBlockAt(originX + x, originY + y, originZ + z);
                        output.writeInt(x);
                        output.writeInt(y);
                        output.writeInt(z);
                        output.writeUTF(block.getBlockData().getAsString());
                        // Length 0 marks a block with no container state or a container that
                        // failed to serialize; only positive lengths are followed by bytes.
                        byte[] containerData = serializeContainer(block);
                        output.writeInt(containerData.length);
                        if (containerData.length > 0) {
                            output.write(containerData);
                        }
                    }
                }
            }
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save GeometryDash arena restore backup: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns true only when the header, world and origin all match and every record was read. A
     * stream or parse error partway through leaves earlier records already placed, and the caller
     * then clears the area.
     */
    private boolean restoreBackup(ArenaRegion targetRegion) {
        if (!backupFile.exists() || !plugin.getConfig().getBoolean("arena.restore-backup-on-delete", true)) {
            return false;
        }
        List<ContainerRestore> containers = new ArrayList<>();
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(new FileInputStream(backupFile)))) {
            String magic = input.readUTF();
            int version = input.readInt();
            if (!BACKUP_MAGIC.equals(magic) || version != BACKUP_VERSION) {
                plugin.getLogger().warning("Arena backup has an unsupported format. Falling back to clearing the arena.");
                return false;
            }
            String worldName = input.readUTF();
            long worldMost = input.readLong();
            long worldLeast = input.readLong();
            int backupOriginX = input.readInt();
            int backupOriginY = input.readInt();
            int backupOriginZ = input.readInt();
            // The six bound ints written by the backup are read and discarded to reach the record
            // count.
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            int count = input.readInt();
            // A backup taken for a different world or origin is not applied, since its relative
            // offsets would land on the wrong blocks.
            if (!worldName.equals(targetRegion.world().getName())
                    || worldMost != targetRegion.world().getUID().getMostSignificantBits()
                    || worldLeast != targetRegion.world().getUID().getLeastSignificantBits()
                    || backupOriginX != targetRegion.originX()
                    || backupOriginY != targetRegion.originY()
                    || backupOriginZ != targetRegion.originZ()) {
                plugin.getLogger().warning("Arena backup does not match the current arena location. Falling back to clearing the arena.");
                return false;
            }
            for (int i = 0; i < count; i++) {
                int x = input.readInt();
                int y = input.readInt();
                int z = input.readInt();
                String blockData = input.readUTF();
                int containerLength = input.readInt();
                // Containers without saved contents yield an empty array and are not queued below.
                byte[] containerBytes = containerLength > 0 ? input.readNBytes(containerLength) : new byte[0];
                Block block = targetRegion.world().getBlockAt(targetRegion.originX() + x, targetRegion.originY() + y, targetRegion.originZ() + z);
                // Physics is off so restored blocks do not update or break their neighbours while
                // the area is half rebuilt. An unparsable data string throws
                // IllegalArgumentException, which is caught below.
                block.setBlockData(Bukkit.createBlockData(blockData), false);
                if (containerBytes.length > 0) {
                    // Inventories are filled only after the loop, once every block, including each
                    // container block, has been placed with its restored data.
                    containers.add(new ContainerRestore(block, containerBytes));
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            plugin.getLogger().severe("Could not restore GeometryDash arena backup: " + exception.getMessage());
            return false;
        }
        for (ContainerRestore restore : containers) {
            restoreContainer(restore.block(), restore.contents());
        }
        // Deleting after success keeps a later delete from replaying the same old blocks over a
        // new build.
        if (!backupFile.delete()) {
            plugin.getLogger().warning("Arena backup was restored, but the backup file could not be deleted.");
        }
        return true;
    }

    /**
     * Returns Bukkit-serialized bytes of the container's item array, or an empty array for
     * non-containers and on write failure.
     */
    private byte[] serializeContainer(Block block) {
        BlockState state = block.getState();
        if (!(state instanceof Container container)) {
            return new byte[0];
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            // The whole contents array, null slots included, is written as one object;
            // restoreContainer expects exactly this ItemStack[] form.
            output.writeObject(container.getInventory().getContents());
            return bytes.toByteArray();
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up container at " + block.getX() + " " + block.getY() + " " + block.getZ() + ": " + exception.getMessage());
            return new byte[0];
        }
    }

    /**
     * Silently skips blocks that did not come back as containers, and any object that is not an
     * item array.
     */
    private void restoreContainer(Block block, byte[] contents) {
        BlockState state = block.getState();
        if (!(state instanceof Container container)) {
            return;
        }
        try (ByteArrayInputStream bytes = new ByteArrayInputStream(contents);
             BukkitObjectInputStream input = new BukkitObjectInputStream(bytes)) {
            Object object = input.readObject();
            if (!(object instanceof ItemStack[] savedContents)) {
                return;
            }
            // The snapshot inventory is the one that update writes to the block; items put in the
            // live inventory would be overwritten by the snapshot's empty contents.
            Inventory inventory = container.getSnapshotInventory();
            // Saved contents are copied into an array of the inventory's size. Extra slots
            // are dropped and missing slots stay empty, so a size mismatch cannot throw from
            // setContents.
            ItemStack[] resized = new ItemStack[inventory.getSize()];
            // For example, 27 saved slots into a 54-slot inventory fill slots 0..26; 54 saved
            // slots into a 27-slot inventory keep only the first 27.
            System.arraycopy(savedContents, 0, resized, 0, Math.min(savedContents.length, resized.length));
            inventory.setContents(resized);
            // Forced update with physics off, matching how the blocks were placed in
            // restoreBackup.
            container.update(true, false);
        } catch (IOException | ClassNotFoundException | IllegalArgumentException exception) {
            plugin.getLogger().warning("Could not restore container at " + block.getX() + " " + block.getY() + " " + block.getZ() + ": " + exception.getMessage());
        }
    }

    /**
     * Solid shell for one room spanning x -8..8 and z -4..100: two floor layers at y -2 and -1, a
     * roof at roofTop (17 for room 2), side walls at x -8 and 8, and end walls at z -4 and z 100.
     */
    private void buildOuterDarkBox(World world, int ox, int oy, int oz, int room) {
        int roofTop = roofTop(room);
        for (int x = -8; x <= 8; x++) {
            for (int z = -4; z <= 100; z++) {
                set(world, ox, oy, oz, x, -2, z, Material.POLISHED_BLACKSTONE);
                set(world, ox, oy, oz, x, -1, z, Material.BLACKSTONE);
                set(world, ox, oy, oz, x, roofTop, z, Material.DEEPSLATE_TILES);
            }
        }
        for (int z = -4; z <= 100; z++) {
            for (int y = -2; y <= roofTop; y++) {
                set(world, ox, oy, oz, -8, y, z, Material.DEEPSLATE_TILES);
                set(world, ox, oy, oz, 8, y, z, Material.DEEPSLATE_TILES);
            }
        }
        for (int x = -8; x <= 8; x++) {
            for (int y = -2; y <= roofTop; y++) {
                set(world, ox, oy, oz, x, y, -4, Material.POLISHED_DEEPSLATE);
                set(world, ox, oy, oz, x, y, 100, Material.BLACK_CONCRETE);
            }
        }
    }

    /**
     * Glass lane x -3..3, z 0..16 over a diorite layer, framed at y 0 by a quartz ring on x -4 and
     * 4 and on z 0 and 16.
     */
    private void buildPlayerFloor(World world, int ox, int oy, int oz) {
        for (int z = 0; z <= 16; z++) {
            for (int x = -3; x <= 3; x++) {
                set(world, ox, oy, oz, x, 0, z, Material.LIGHT_GRAY_STAINED_GLASS);
                set(world, ox, oy, oz, x, -1, z, Material.POLISHED_DIORITE);
            }
        }
        for (int z = 0; z <= 16; z++) {
            set(world, ox, oy, oz, -4, 0, z, Material.SMOOTH_QUARTZ);
            set(world, ox, oy, oz, 4, 0, z, Material.SMOOTH_QUARTZ);
        }
        for (int x = -4; x <= 4; x++) {
            set(world, ox, oy, oz, x, 0, 0, Material.SMOOTH_QUARTZ);
            set(world, ox, oy, oz, x, 0, 16, Material.SMOOTH_QUARTZ);
        }
    }

    /**
     * Blackstone strips run along both sides for the full length; from z 17 on, the second loop
     * paves the whole width with polished blackstone, replacing the strips there.
     */
    private void buildDarkSideFloor(World world, int ox, int oy, int oz) {
        for (int z = -4; z <= 100; z++) {
            for (int x = -8; x <= -5; x++) {
                set(world, ox, oy, oz, x, 0, z, Material.BLACKSTONE);
            }
            for (int x = 5; x <= 8; x++) {
                set(world, ox, oy, oz, x, 0, z, Material.BLACKSTONE);
            }
        }
        for (int z = 17; z <= 100; z++) {
            for (int x = -8; x <= 8; x++) {
                set(world, ox, oy, oz, x, 0, z, Material.POLISHED_BLACKSTONE);
            }
        }
    }

    /**
     * Three nested rings per frame plane, each one block in and one block lower than the last,
     * with a centre opening cut to air. Room 0 uses outer 10, middle 9, inner 8. Room 2 uses 15,
     * 14, 13, with opening top max(7, min(13, 12)) = 12.
     */
    private void buildRepeatingFrames(World world, int ox, int oy, int oz, int room) {
        int outerTop = room == 0 ? 10 : roofTop(room) - 2;
        int middleTop = outerTop - 1;
        int innerTop = outerTop - 2;
        // Kept at least 7 and one below the inner ring top, so the opening never cuts through the
        // inner ring's top edge.
        int openingTop = Math.max(7, Math.min(clearTop(room), innerTop - 1));
        for (int frameZ : FRAME_Z) {
            for (int x = -7; x <= 7; x++) {
                set(world, ox, oy, oz, x, outerTop, frameZ, Material.DEEPSLATE_TILES);
                set(world, ox, oy, oz, x, 0, frameZ, Material.DEEPSLATE_TILES);
            }
            for (int y = 0; y <= outerTop; y++) {
                set(world, ox, oy, oz, -7, y, frameZ, Material.DEEPSLATE_TILES);
                set(world, ox, oy, oz, 7, y, frameZ, Material.DEEPSLATE_TILES);
            }
            for (int x = -6; x <= 6; x++) {
                set(world, ox, oy, oz, x, middleTop, frameZ, Material.GRAY_CONCRETE);
                set(world, ox, oy, oz, x, 1, frameZ, Material.GRAY_CONCRETE);
            }
            for (int y = 1; y <= middleTop; y++) {
                set(world, ox, oy, oz, -6, y, frameZ, Material.GRAY_CONCRETE);
                set(world, ox, oy, oz, 6, y, frameZ, Material.GRAY_CONCRETE);
            }
            for (int x = -5; x <= 5; x++) {
                set(world, ox, oy, oz, x, innerTop, frameZ, Material.LIGHT_GRAY_CONCRETE);
                set(world, ox, oy, oz, x, 2, frameZ, Material.LIGHT_GRAY_CONCRETE);
            }
            for (int y = 2; y <= innerTop; y++) {
                set(world, ox, oy, oz, -5, y, frameZ, Material.LIGHT_GRAY_CONCRETE);
                set(world, ox, oy, oz, 5, y, frameZ, Material.LIGHT_GRAY_CONCRETE);
            }
            for (int x = -4; x <= 4; x++) {
                for (int y = 3; y <= openingTop; y++) {
                    set(world, ox, oy, oz, x, y, frameZ, Material.AIR);
                }
            }
        }
    }

    /**
     * Walls and ceiling between frame planes. Room 0 gives middleTop 9 and clear top max(8, min(4,
     * 8)) = 8. Room 3 gives 17 and max(8, min(16, 16)) = 16.
     */
    private void buildDepthIllusion(World world, int ox, int oy, int oz, int room) {
        int middleTop = room == 0 ? 9 : roofTop(room) - 3;
        int clearTop = Math.max(8, Math.min(clearTop(room), middleTop - 1));
        for (int z = 0; z <= 100; z++) {
            if (FRAME_Z.contains(z)) {
                continue;
            }
            for (int y = 1; y <= middleTop; y++) {
                set(world, ox, oy, oz, -6, y, z, Material.GRAY_CONCRETE);
                set(world, ox, oy, oz, 6, y, z, Material.GRAY_CONCRETE);
            }
            for (int x = -6; x <= 6; x++) {
                set(world, ox, oy, oz, x, middleTop, z, Material.GRAY_CONCRETE);
                set(world, ox, oy, oz, x, 1, z, Material.GRAY_CONCRETE);
            }
            for (int x = -4; x <= 4; x++) {
                for (int y = 2; y <= clearTop; y++) {
                    set(world, ox, oy, oz, x, y, z, Material.AIR);
                }
            }
        }
    }

    /**
     * Invisible walls around the lane at x -4 and 4 (z 0..16) and at z -1 and 17 (x -4..4), from y
     * 1 up.
     */
    private void buildMovementBarriers(World world, int ox, int oy, int oz, int room) {
        int configured = plugin.getConfig().getInt("arena-visuals.barrier-height-blocks", 12);
        // Configured height, raised to clearTop + 1 and capped one under the roof, never under 4.
        // With the default 12, room 0 gives min(10, max(12, 5)) = 10 and room 3 gives min(19,
        // max(12, 17)) = 17.
        int maxBarrierY = Math.max(4, Math.min(roofTop(room) - 1, Math.max(configured, clearTop(room) + 1)));
        for (int y = 1; y <= maxBarrierY; y++) {
            for (int z = 0; z <= 16; z++) {
                set(world, ox, oy, oz, -4, y, z, Material.BARRIER);
                set(world, ox, oy, oz, 4, y, z, Material.BARRIER);
            }
            for (int x = -4; x <= 4; x++) {
                set(world, ox, oy, oz, x, y, -1, Material.BARRIER);
                set(world, ox, oy, oz, x, y, 17, Material.BARRIER);
            }
        }
    }

    /**
     * Two striped bands at y 2 across x -3..3 at z 35 and 36 and one more at z 46, all beyond the
     * lane.
     */
    private void buildStaticDecoration(World world, int ox, int oy, int oz) {
        Material[] firstRow = {
                Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL, Material.BLUE_CONCRETE,
                Material.LIGHT_BLUE_WOOL, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL, Material.BLUE_CONCRETE
        };
        for (int i = 0; i < firstRow.length; i++) {
            set(world, ox, oy, oz, -3 + i, 2, 35, firstRow[i]);
            set(world, ox, oy, oz, -3 + i, 2, 36, Material.BLUE_CONCRETE);
        }
        Material[] secondRow = {
                Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_CONCRETE,
                Material.BLUE_CONCRETE, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_CONCRETE, Material.LIGHT_BLUE_CONCRETE
        };
        for (int i = 0; i < secondRow.length; i++) {
            set(world, ox, oy, oz, -3 + i, 2, 46, secondRow[i]);
        }
    }

    /**
     * Redoes the lane floor and edge from buildPlayerFloor and clears everything above them up to
     * clearTop, removing anything earlier layers placed there.
     */
    private void keepPlayerLanePlayable(World world, int ox, int oy, int oz, int room) {
        int clearTop = clearTop(room);
        for (int z = 0; z <= 16; z++) {
            for (int x = -3; x <= 3; x++) {
                set(world, ox, oy, oz, x, 0, z, Material.LIGHT_GRAY_STAINED_GLASS);
                for (int y = 1; y <= clearTop; y++) {
                    set(world, ox, oy, oz, x, y, z, Material.AIR);
                }
            }
        }
        for (int z = 0; z <= 16; z++) {
            set(world, ox, oy, oz, -4, 0, z, Material.SMOOTH_QUARTZ);
            set(world, ox, oy, oz, 4, 0, z, Material.SMOOTH_QUARTZ);
        }
        for (int x = -4; x <= 4; x++) {
            set(world, ox, oy, oz, x, 0, 0, Material.SMOOTH_QUARTZ);
            set(world, ox, oy, oz, x, 0, 16, Material.SMOOTH_QUARTZ);
        }
    }

    /**
     * Four Z spans get taller walls and a lit ceiling. Room 1: chamberTop max(12, 10) = 12 and
     * ceiling min(13, 14) = 13. Room 3: 16 and min(19, 18) = 18.
     */
    private void buildHighJumpChambers(World world, int ox, int oy, int oz, int room) {
        int chamberTop = Math.max(12, clearTop(room));
        int ceiling = Math.min(roofTop(room) - 1, chamberTop + 2);
        int[][] chambers = {{0, 18}, {30, 44}, {58, 72}, {84, 96}};
        for (int[] chamber : chambers) {
            int startZ = chamber[0];
            int endZ = chamber[1];
            for (int z = startZ; z <= endZ; z++) {
                for (int y = 2; y <= ceiling; y++) {
                    // Walls switch to polished deepslate from chamberTop upwards, giving the upper
                    // band a different material.
                    Material side = y >= chamberTop ? Material.POLISHED_DEEPSLATE : Material.GRAY_CONCRETE;
                    set(world, ox, oy, oz, -6, y, z, side);
                    set(world, ox, oy, oz, 6, y, z, side);
                }
                for (int x = -6; x <= 6; x++) {
                    set(world, ox, oy, oz, x, ceiling, z, Material.DEEPSLATE_TILES);
                    set(world, ox, oy, oz, x, ceiling - 1, z, Math.abs(x) <= 2 ? Material.SEA_LANTERN : Material.LIGHT_GRAY_CONCRETE);
                }
                for (int x = -4; x <= 4; x++) {
                    // Clears the chamber interior again after walls and ceiling, so the full room
                    // clear height stays open.
                    for (int y = 2; y <= clearTop(room); y++) {
                        set(world, ox, oy, oz, x, y, z, Material.AIR);
                    }
                }
                // Every 4th block from the chamber start (z 0, 4, 8, 12 and 16 for the first
                // chamber) gets coloured glass on the walls and light blocks of level 13.
                if ((z - startZ) % 4 == 0) {
                    set(world, ox, oy, oz, -5, Math.max(8, chamberTop - 1), z, Material.LIGHT_BLUE_STAINED_GLASS);
                    set(world, ox, oy, oz, 5, Math.max(8, chamberTop - 1), z, Material.LIME_STAINED_GLASS);
                    setLight(world, ox, oy, oz, -3, chamberTop, z, 13);
                    setLight(world, ox, oy, oz, 3, chamberTop, z, 13);
                }
            }
            // Both end planes of each chamber get a frame rising from y 8 to one above the
            // ceiling, then have their centre reopened from y 3.
            for (int frameZ : new int[]{startZ, endZ}) {
                for (int x = -7; x <= 7; x++) {
                    set(world, ox, oy, oz, x, ceiling + 1, frameZ, Material.POLISHED_DEEPSLATE);
                    set(world, ox, oy, oz, x, chamberTop, frameZ, Material.LIGHT_GRAY_CONCRETE);
                }
                for (int y = 8; y <= ceiling + 1; y++) {
                    set(world, ox, oy, oz, -7, y, frameZ, Material.POLISHED_DEEPSLATE);
                    set(world, ox, oy, oz, 7, y, frameZ, Material.POLISHED_DEEPSLATE);
                    set(world, ox, oy, oz, -5, y, frameZ, Material.LIGHT_BLUE_CONCRETE);
                    set(world, ox, oy, oz, 5, y, frameZ, Material.LIME_CONCRETE);
                }
                for (int x = -4; x <= 4; x++) {
                    for (int y = 3; y <= clearTop(room); y++) {
                        set(world, ox, oy, oz, x, y, frameZ, Material.AIR);
                    }
                }
            }
        }
    }

    /**
     * Floor, ceiling and wall accents. Room 0 gives topAccentY max(8, min(8, 5)) = 8 and
     * sideAccentY max(4, min(4, 6)) = 4.
     */
    private void buildPolishedRoomDetails(World world, int ox, int oy, int oz, int room) {
        int topAccentY = Math.max(8, Math.min(roofTop(room) - 3, clearTop(room) + 1));
        int sideAccentY = Math.max(4, Math.min(clearTop(room), topAccentY - 2));
        for (int z = 0; z <= 16; z++) {
            // Lane floor cells at z 1, 5, 9 and 13 are replaced by coloured glass.
            if (z % 4 == 1) {
                set(world, ox, oy, oz, -2, 0, z, Material.LIGHT_BLUE_STAINED_GLASS);
                set(world, ox, oy, oz, 0, 0, z, Material.WHITE_STAINED_GLASS);
                set(world, ox, oy, oz, 2, 0, z, Material.LIME_STAINED_GLASS);
            }
        }
        for (int z = 18; z <= 96; z++) {
            if (z % 6 == 0) {
                set(world, ox, oy, oz, -3, 0, z, Material.BLUE_STAINED_GLASS);
                set(world, ox, oy, oz, 3, 0, z, Material.LIME_STAINED_GLASS);
            } else if (z % 6 == 3) {
                set(world, ox, oy, oz, -2, 0, z, Material.LIGHT_BLUE_STAINED_GLASS);
                set(world, ox, oy, oz, 2, 0, z, Material.GREEN_STAINED_GLASS);
            }
        }
        // Bars at z 4, 16, ... 88, with a level 15 light block directly beneath the centre.
        for (int z = 4; z <= 96; z += 12) {
            for (int x = -4; x <= 4; x++) {
                // x = 0 is sea lantern, even |x| calcite, odd |x| light blue glass.
                Material material = x == 0 ? Material.SEA_LANTERN : (Math.abs(x) % 2 == 0 ? Material.CALCITE : Material.LIGHT_BLUE_STAINED_GLASS);
                set(world, ox, oy, oz, x, topAccentY, z, material);
            }
            setLight(world, ox, oy, oz, 0, topAccentY - 1, z, 15);
        }
        // Striped wall columns at z 10, 28, 46, 64 and 82, alternating by the parity of y + z,
        // with a level 12 light inside each wall top.
        for (int z = 10; z <= 92; z += 18) {
            for (int y = 2; y <= sideAccentY; y++) {
                Material left = (y + z) % 2 == 0 ? Material.CYAN_STAINED_GLASS : Material.LIGHT_BLUE_STAINED_GLASS;
                Material right = (y + z) % 2 == 0 ? Material.LIME_STAINED_GLASS : Material.GREEN_STAINED_GLASS;
                set(world, ox, oy, oz, -7, y, z, left);
                set(world, ox, oy, oz, 7, y, z, right);
            }
            setLight(world, ox, oy, oz, -6, sideAccentY, z, 12);
            setLight(world, ox, oy, oz, 6, sideAccentY, z, 12);
        }
        for (int z = 0; z <= 96; z += 8) {
            set(world, ox, oy, oz, -5, 1, z, Material.BLUE_CONCRETE);
            set(world, ox, oy, oz, -5, 2, z, Material.LIGHT_BLUE_CONCRETE);
            set(world, ox, oy, oz, 5, 1, z, Material.LIME_CONCRETE);
            set(world, ox, oy, oz, 5, 2, z, Material.GREEN_CONCRETE);
        }
        // Height of the far strip at z 99 just in front of the end wall; room 0 gives max(4,
        // min(8, 4)) = 4.
        int farY = Math.max(4, Math.min(topAccentY, clearTop(room)));
        for (int x = -6; x <= 6; x++) {
            if (Math.abs(x) > 3) {
                set(world, ox, oy, oz, x, farY, 99, x < 0 ? Material.LIGHT_BLUE_STAINED_GLASS : Material.LIME_STAINED_GLASS);
            }
        }
        set(world, ox, oy, oz, 0, farY, 99, Material.SEA_LANTERN);
    }

    private void buildArenaLighting(World world, int ox, int oy, int oz, int room) {
        // Config light levels are clamped to 0..15, the range of a light block.
        int frameLight = Math.max(0, Math.min(15, plugin.getConfig().getInt("arena-visuals.frame-light-level", 12)));
        int sideLight = Math.max(0, Math.min(15, plugin.getConfig().getInt("arena-visuals.side-light-level", 10)));
        // Room 0 gives frameY 6, sideY 5, lanternY 8; room 3 gives 17, 16 and 17.
        int frameY = Math.max(6, Math.min(roofTop(room) - 2, clearTop(room) + 1));
        int sideY = Math.max(5, Math.min(roofTop(room) - 3, clearTop(room)));
        int lanternY = Math.max(8, Math.min(roofTop(room) - 3, clearTop(room) + 1));
        for (int z = 2; z <= 98; z += 6) {
            setLight(world, ox, oy, oz, 0, frameY, z, frameLight);
        }
        for (int z = 4; z <= 96; z += 12) {
            setLight(world, ox, oy, oz, -4, sideY, z, sideLight);
            setLight(world, ox, oy, oz, 4, sideY, z, sideLight);
            set(world, ox, oy, oz, -5, lanternY, z, Material.SEA_LANTERN);
            set(world, ox, oy, oz, 5, lanternY, z, Material.SEA_LANTERN);
        }
    }

    /**
     * Light blocks placed only into air or existing light, so nothing built is replaced. Room 0
     * gives upperY max(5, min(9, 4)) = 5; room 3 gives max(5, min(18, 16)) = 16.
     */
    private void buildSpawnProofLighting(World world, int ox, int oy, int oz, int room) {
        int level = Math.max(0, Math.min(15, plugin.getConfig().getInt("arena-visuals.spawn-proof-light-level", 15)));
        int upperY = Math.max(5, Math.min(roofTop(room) - 2, clearTop(room)));
        for (int z = 0; z <= 96; z += 6) {
            // Three columns, x -3, 0 and 3, every 6 blocks of Z.
            for (int x = -3; x <= 3; x += 3) {
                setLightIfOpen(world, ox, oy, oz, x, 2, z, level);
                setLightIfOpen(world, ox, oy, oz, x, upperY, z, level);
            }
        }
        // z 3, 15, ... 99 along x -4 and 4; in the lane these cells are later taken by barriers
        // when buildArena runs.
        for (int z = 3; z <= 99; z += 12) {
            setLightIfOpen(world, ox, oy, oz, -4, Math.max(3, upperY - 1), z, level);
            setLightIfOpen(world, ox, oy, oz, 4, Math.max(3, upperY - 1), z, level);
        }
        // z -2, 3, 8, 13 and 18 around the lane at height 3.
        for (int z = -2; z <= 18; z += 5) {
            setLightIfOpen(world, ox, oy, oz, -2, 3, z, level);
            setLightIfOpen(world, ox, oy, oz, 2, 3, z, level);
        }
    }

    /**
     * Room 0 gives railY max(5, min(7, 3)) = 5, panelTop max(7, min(4, 7)) = 7 and topAccentY 8.
     */
    private void buildNeonAccents(World world, int ox, int oy, int oz, int room) {
        int railY = Math.max(5, Math.min(roofTop(room) - 4, clearTop(room) - 1));
        int panelTop = Math.max(7, Math.min(clearTop(room), railY + 2));
        int topAccentY = Math.max(8, Math.min(roofTop(room) - 3, clearTop(room) + 1));
        for (int z = 0; z <= 96; z++) {
            // z / 6 switches colour every 6 blocks: z 0..5 uses the first pair and z 6..11 the
            // second.
            Material left = (z / 6) % 2 == 0 ? Material.CYAN_STAINED_GLASS : Material.BLUE_STAINED_GLASS;
            Material right = (z / 6) % 2 == 0 ? Material.LIME_STAINED_GLASS : Material.GREEN_STAINED_GLASS;
            set(world, ox, oy, oz, -6, railY, z, left);
            set(world, ox, oy, oz, 6, railY, z, right);
        }
        for (int z = 2; z <= 98; z += 12) {
            for (int y = 3; y <= panelTop; y++) {
                set(world, ox, oy, oz, -5, y, z, Material.CYAN_STAINED_GLASS);
                set(world, ox, oy, oz, 5, y, z, Material.LIME_STAINED_GLASS);
            }
            for (int x = -3; x <= 3; x++) {
                set(world, ox, oy, oz, x, topAccentY, z, x % 2 == 0 ? Material.SEA_LANTERN : Material.LIGHT_BLUE_STAINED_GLASS);
            }
        }
        // Every even z along the lane edge replaces quartz with coloured concrete.
        for (int z = 0; z <= 16; z += 2) {
            set(world, ox, oy, oz, -4, 0, z, Material.LIGHT_BLUE_CONCRETE);
            set(world, ox, oy, oz, 4, 0, z, Material.LIME_CONCRETE);
        }
    }

    private void buildPremiumDecoration(World world, int ox, int oy, int oz, int room) {
        for (int z = 0; z <= 100; z++) {
            // Colours change every 3 blocks: z % 6 of 0..2 uses the first pair, 3..5 the second.
            Material leftRail = z % 6 < 3 ? Material.LIGHT_BLUE_CONCRETE : Material.CYAN_CONCRETE;
            Material rightRail = z % 6 < 3 ? Material.LIME_CONCRETE : Material.GREEN_CONCRETE;
            set(world, ox, oy, oz, -5, 0, z, leftRail);
            set(world, ox, oy, oz, 5, 0, z, rightRail);
            if (z % 10 == 0) {
                set(world, ox, oy, oz, -7, 5, z, Material.SEA_LANTERN);
                set(world, ox, oy, oz, 7, 5, z, Material.SEA_LANTERN);
            }
        }
        int topLightY = Math.max(8, Math.min(roofTop(room) - 3, clearTop(room) + 1));
        for (int z = 6; z <= 96; z += 12) {
            for (int x = -2; x <= 2; x++) {
                set(world, ox, oy, oz, x, topLightY, z, x == 0 ? Material.SEA_LANTERN : Material.CALCITE);
            }
        }
        // At least 10, so the side glass and lanterns sit above room 0's depth-illusion ceiling at
        // 9.
        int upperDecorationY = Math.max(10, topLightY);
        for (int z = 0; z <= 96; z += 16) {
            for (int x = -7; x <= 7; x++) {
                if (Math.abs(x) > 4) {
                    set(world, ox, oy, oz, x, upperDecorationY, z, x < 0 ? Material.BLUE_STAINED_GLASS : Material.LIME_STAINED_GLASS);
                    set(world, ox, oy, oz, x, upperDecorationY + 1, z, Material.SEA_LANTERN);
                }
            }
        }
        // Room 0 gives max(8, min(4, 8)) = 8.
        int columnTop = Math.max(8, Math.min(clearTop(room), roofTop(room) - 3));
        for (int z = 4; z <= 96; z += 18) {
            for (int y = 2; y <= columnTop; y++) {
                Material left = y % 2 == 0 ? Material.BLUE_STAINED_GLASS : Material.LIGHT_BLUE_STAINED_GLASS;
                Material right = y % 2 == 0 ? Material.LIME_STAINED_GLASS : Material.GREEN_STAINED_GLASS;
                set(world, ox, oy, oz, -7, y, z, left);
                set(world, ox, oy, oz, 7, y, z, right);
            }
        }
        // Small blocks at z 1, 4, 7, 10 and 13 beside the lane.
        for (int z = 1; z <= 14; z += 3) {
            set(world, ox, oy, oz, -6, 1, z, Material.BLUE_CONCRETE);
            set(world, ox, oy, oz, -6, 2, z, Material.LIGHT_BLUE_CONCRETE);
            set(world, ox, oy, oz, 6, 1, z, Material.LIME_CONCRETE);
            set(world, ox, oy, oz, 6, 2, z, Material.GREEN_CONCRETE);
        }
        // Placed at z -2, between the front wall at z -4 and the barrier row at z -1.
        for (int x = -7; x <= 7; x++) {
            if (Math.abs(x) > 4) {
                set(world, ox, oy, oz, x, 1, -2, Material.POLISHED_DEEPSLATE);
                set(world, ox, oy, oz, x, 2, -2, x < 0 ? Material.LIGHT_BLUE_STAINED_GLASS : Material.LIME_STAINED_GLASS);
            }
        }
    }

    /**
     * Up to three floating lines near the lane start, 0.9 and 1.75 blocks apart. Room 0 puts the
     * title at max(5.4, min(9.0, 4.8)) = 5.4; room 3 at max(5.4, min(18.0, 16.8)) = 16.8.
     */
    private void spawnArenaText(World world, int ox, int oy, int oz, int room) {
        double titleY = Math.max(5.4, Math.min(roofTop(room) - 2.0, clearTop(room) + 0.8));
        TextDisplay title = spawnText(world, ox + 0.5, oy + titleY, oz + 1.5);
        // Room 2 reads "Room 3 | Green Booster 2/3".
        title.text(Component.text("Room " + (room + 1) + " | Green Booster " + room + "/" + (ROOM_COUNT - 1), room == 0 ? NamedTextColor.AQUA : NamedTextColor.GREEN));
        TextDisplay ladder = spawnText(world, ox + 0.5, oy + titleY - 0.9, oz + 1.5);
        ladder.text(Component.text(room == 0 ? "Normal roof" : "Jump roof height " + clearTop(room), NamedTextColor.LIGHT_PURPLE));
        if (plugin.getConfig().getBoolean("arena-visuals.shop-signs", true)) {
            TextDisplay shop = spawnText(world, ox + 0.5, oy + titleY - 1.75, oz + 1.5);
            shop.text(Component.text(room == 0 ? "Coins from runs | Shop: /geometrydash shop" : "Unlocked by Green Booster " + room, NamedTextColor.GOLD));
        }
    }

    /**
     * Joins the display name of each tier in declaration order with " > ", for example "a > b > c"
     * for three tiers named a, b and c.
     */
    private String difficultyLadderText() {
        StringBuilder builder = new StringBuilder();
        for (DifficultyTier tier : DifficultyTier.values()) {
            if (!builder.isEmpty()) {
                builder.append(" > ");
            }
            builder.append(tier.displayName(plugin.getConfig()));
        }
        return builder.toString();
    }

    /**
     * The 0.5 offsets used by callers centre the text on a block. The tag lets
     * removePluginEntities find the display.
     */
    private TextDisplay spawnText(World world, double x, double y, double z) {
        TextDisplay display = (TextDisplay) world.spawnEntity(new Location(world, x, y, z), EntityType.TEXT_DISPLAY);
        display.setBillboard(Display.Billboard.CENTER);
        display.setAlignment(TextDisplay.TextAlignment.CENTER);
        display.setSeeThrough(true);
        display.setViewRange(64.0f);
        display.addScoreboardTag(ENTITY_TAG);
        return display;
    }

    /**
     * Every build write goes through here with physics off, so partial structures do not trigger
     * neighbour updates while rooms are being painted.
     */
    private void set(World world, int ox, int oy, int oz, int relX, int relY, int relZ, Material material) {
        Block block = world.getBlockAt(ox + relX, oy + relY, oz + relZ);
        block.setType(material, false);
    }

    /**
     * Always overwrites the target cell, whatever it holds, with a light block of the given level.
     */
    private void setLight(World world, int ox, int oy, int oz, int relX, int relY, int relZ, int level) {
        Block block = world.getBlockAt(ox + relX, oy + relY, oz + relZ);
        BlockData data = Material.LIGHT.createBlockData();
        if (data instanceof Levelled levelled) {
            levelled.setLevel(level);
        }
        block.setBlockData(data, false);
    }

    /**
     * Only air or an existing light block is replaced; solid blocks, barriers and decoration are
     * left as they are.
     */
    private void setLightIfOpen(World world, int ox, int oy, int oz, int relX, int relY, int relZ, int level) {
        Block block = world.getBlockAt(ox + relX, oy + relY, oz + relZ);
        if (!block.getType().isAir() && block.getType() != Material.LIGHT) {
            return;
        }
        BlockData data = Material.LIGHT.createBlockData();
        if (data instanceof Levelled levelled) {
            levelled.setLevel(level);
        }
        block.setBlockData(data, false);
    }

    /**
     * Room 3 gives 72.
     */
    private static int roomOffset(int room) {
        return room * ROOM_SPACING;
    }

    /**
     * Far X edge of the last room relative to room 0's origin; clearArea, the backup and
     * containsNearby all use it.
     */
    private static int multiRoomMaxX() {
        return roomOffset(ROOM_COUNT - 1) + ArenaRegion.MAX_X;
    }

    private static int roomOriginX(int originX, int room) {
        return originX + roomOffset(room);
    }

    /**
     * Out-of-range rooms use the nearest entry: clearTop(5) is 16 and clearTop(-1) is 4.
     */
    private static int clearTop(int room) {
        return ROOM_CLEAR_TOPS[Math.max(0, Math.min(ROOM_CLEAR_TOPS.length - 1, room))];
    }

    /**
     * Clamped the same way as clearTop: roofTop(9) is 20.
     */
    private static int roofTop(int room) {
        return ROOM_ROOF_TOPS[Math.max(0, Math.min(ROOM_ROOF_TOPS.length - 1, room))];
    }

    /**
     * restoredBackup is true when old blocks were put back; backupAvailable tells whether a backup
     * file existed when deletion started.
     */
    public record DeleteResult(boolean restoredBackup, boolean backupAvailable) {}

    /**
     * A placed block waiting for its inventory to be refilled once all blocks are restored.
     */
    private record ContainerRestore(Block block, byte[] contents) {}
}
