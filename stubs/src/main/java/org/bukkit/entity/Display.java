// Stand-in for the Paper server API: a display entity; its transformation is kept, not rendered.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    public Display(String name, Location location) {
        super(name, UUID.randomUUID(), location);
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    /**
     * Billboard and view range are dropped here; Paper stores them and sends them to clients.
     */
    public void setBillboard(Billboard billboard) {
    }

    public void setViewRange(float range) {
    }

    public enum Billboard {
        CENTER
    }
}
