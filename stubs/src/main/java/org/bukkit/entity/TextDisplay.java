// Stand-in for the Paper server API: a display showing an Adventure text component.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    private Component text = Component.empty();

    public TextDisplay(Location location) {
        super("Text Display", location);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }

    /**
     * These three setters drop their values here; Paper stores them.
     */
    public void setAlignment(TextAlignment alignment) {
    }

    public void setBackgroundColor(Color color) {
    }

    public void setSeeThrough(boolean seeThrough) {
    }

    public enum TextAlignment {
        CENTER
    }
}
