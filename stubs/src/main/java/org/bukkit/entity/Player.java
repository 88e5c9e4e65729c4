// Stand-in for Bukkit's org.bukkit.entity.Player interface: the members MelroLio calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    String getDisplayName();

    void kickPlayer(String message);

    Spigot spigot();

    abstract class Spigot {
        public abstract void sendMessage(BaseComponent component);
    }
}
