// Stand-in for a Minecraft server's player (Bukkit's Player and OfflinePlayer): what the player is sent is printed
// as "[<player>] <text>"; a clickable component prints its text and its click action and value.
package me.melrolio.stubs;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.entity.Player;

class ConsolePlayer extends Player.Spigot implements Player {
    private final ConsoleServer server;
    private final String name;
    private final UUID id;
    final Set<String> permissions = new HashSet<>();
    boolean online;
    boolean op;

    ConsolePlayer(ConsoleServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isBanned() {
        return server.isBanned(id);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /**
     * Bukkit applies each permission's declared default. Here an operator holds every node, even
     * one whose default is false, and anyone else holds only the nodes added to permissions.
     */
    @Override
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void kickPlayer(String message) {
        server.print("[" + name + "] (kicked) " + message);
        server.quit(this);
    }

    @Override
    public Spigot spigot() {
        return this;
    }

    @Override
    public void sendMessage(BaseComponent component) {
        StringBuilder text = new StringBuilder(component.toPlainText());
        appendClicks(component, text);
        sendMessage(text.toString());
    }

    private static void appendClicks(BaseComponent component, StringBuilder text) {
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            text.append(" (click: ").append(click.getAction()).append(' ').append(click.getValue()).append(')');
        }
        if (component.getExtra() != null) {
            component.getExtra().forEach(extra -> appendClicks(extra, text));
        }
    }
}
