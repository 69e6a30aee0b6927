// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    String getString(String path, String def);
    int getInt(String path, int def);
}
