// Stand-in for the Paper server API: Java serialization as the server's item stream.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Plain Java serialization; Bukkit's stream also wraps ConfigurationSerializable objects.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
