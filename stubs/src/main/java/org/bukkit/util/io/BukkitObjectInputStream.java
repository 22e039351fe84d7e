// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Object stream that reads what {@link BukkitObjectOutputStream} wrote. */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
