// Stand-in for the Paper server API.
package org.bukkit.block.data;

public interface Levelled {
    int getLevel();

    void setLevel(int level);
}
