// Stand-in for Bukkit's org.bukkit.command.CommandSender interface: the members MelroLio calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();

    String getName();
}
