// Stand-in for the Paper server API.
package org.bukkit.block.data;

public interface Levelled {
    void setLevel(int level);
}
