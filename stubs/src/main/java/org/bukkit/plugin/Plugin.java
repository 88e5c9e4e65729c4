// Stand-in for Bukkit's org.bukkit.plugin.Plugin interface.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();
}
