// Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask interface (MelroLio calls none of its members).
package org.bukkit.scheduler;

/**
 * No members, unlike Bukkit's, which has cancel().
 */
public interface BukkitTask {
}
