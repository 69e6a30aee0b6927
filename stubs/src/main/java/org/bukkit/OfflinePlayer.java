// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
}
