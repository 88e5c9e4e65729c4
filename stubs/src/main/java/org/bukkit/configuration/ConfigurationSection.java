// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection interface: dot-separated paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
