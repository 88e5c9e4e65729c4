// Stand-in for Bukkit's org.bukkit.event.Listener marker interface.
package org.bukkit.event;

public interface Listener {
}
