// Stand-in for the Paper server API: an entity with a location, velocity and scoreboard tags;
// setVelocity only stores the vector, there is no physics.
package org.bukkit.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public class Entity extends CommandSender {
    private final UUID uuid;
    private final Set<String> tags = new LinkedHashSet<>();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean dead;

    public Entity(String name, UUID uuid, Location location) {
        super(name, false);
        this.uuid = uuid;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        // Always succeeds here, with no event and no check; Paper can refuse, as for an entity
        // carrying passengers or a cancelled teleport event.
        location = target.clone();
        return true;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public Set<String> getScoreboardTags() {
        return tags;
    }

    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
    }
}
