// Stand-in for the Paper server API: a world is a sparse map of blocks (AIR where unset) and a
// list of entities. No physics, chunks, lighting or saving.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public class World {
    private final String name;
    private final UUID uid;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
        // The UID is a name-based UUID here, so equal names give equal UIDs; Paper keeps each
        // world's own UID in the world folder.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData blockData(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), data.clone());
        }
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = switch (type) {
            case TEXT_DISPLAY -> new TextDisplay(location);
            case BLOCK_DISPLAY -> new BlockDisplay(location);
        };
        addEntity(entity);
        return entity;
    }

    /**
     * Particles are dropped here, where Paper sends them to nearby players.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }
}
