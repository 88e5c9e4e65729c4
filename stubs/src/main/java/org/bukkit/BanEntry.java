// Stand-in for Bukkit's org.bukkit.BanEntry interface (MelroLio calls none of its members).
package org.bukkit;

public interface BanEntry {
}
