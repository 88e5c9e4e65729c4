package me.melrolio.features;

import java.awt.Color;
import java.time.OffsetDateTime;

import me.melrolio.MelroLioPlugin;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Welcome feature - Announces server online/offline status and player joins/leaves on Discord.
 * 
 * It sends automatic messages to a Discord channel when:
 * - The Minecraft server comes online
 * - The Minecraft server goes offline
 * - Players join the server
 * - Players leave the server
 */
public class WelcomeFeature extends ListenerAdapter implements Listener {
    
    private final MelroLioPlugin plugin;
    private JDA jda;
    /**
     * Written by a JDA thread in onReady and read on the server thread, hence volatile.
     */
    private volatile boolean connected = false;
    /**
     * Null until enable runs. Every reader checks connected first, and that only turns true after
     * enable, so the null is never dereferenced.
     */
    private String channelId;
    
    public WelcomeFeature(MelroLioPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Enables the welcome feature
     */
    public void enable() {
        try {
            // Load configuration
            String token = plugin.getConfig().getString("discord.bot-token", "");
            channelId = plugin.getConfig().getString("discord.channel-id", "");
            
            // The placeholder values from the default config count as unset. Returning here leaves
            // jda null and the Bukkit listeners unregistered, so every send method becomes a
            // no-op.
            if (token.isEmpty() || token.equals("YOUR_BOT_TOKEN_HERE")) {
                plugin.getLogger().warning("Discord bot token not configured! Please set it in config.yml");
                return;
            }
            
            if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
                plugin.getLogger().warning("Discord channel ID not configured! Please set it in config.yml");
                return;
            }
            
            // Initialize JDA
            plugin.getLogger().info("Connecting to Discord...");
            // build returns before login completes. connected turns true only in onReady, so
            // messages sent before then are dropped. GUILD_MEMBERS is a privileged intent and must
            // also be enabled for the bot in the Discord developer portal, or the gateway refuses
            // the connection.
            jda = JDABuilder.createDefault(token)
                .setActivity(Activity.playing("Minecraft Server"))
                .enableIntents(
                    GatewayIntent.GUILD_MESSAGES,
                    GatewayIntent.GUILD_MEMBERS
                )
                .setAutoReconnect(true)
                .addEventListeners(this)
                .build();
            
            // Register Bukkit events
            Bukkit.getPluginManager().registerEvents(this, plugin);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to connect to Discord: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Disables the welcome feature
     */
    public void disable() {
        if (jda != null) {
            // Send server offline message (when connected)
            sendMessage("🔴 **Server Offline** - Minecraft server is shutting down!");
            
            // connected is cleared only after the offline message above has been queued, because
            // sendMessage drops everything once it is false.
            jda.shutdown();
            connected = false;
            plugin.getLogger().info("Disconnected from Discord");
        }
        
        // Unregister events
        PlayerJoinEvent.getHandlerList().unregister(this);
        PlayerQuitEvent.getHandlerList().unregister(this);
    }
    
    /**
     * Reloads the feature (disable and re-enable)
     */
    public void reload() {
        // enable rereads the token and channel ID from config and builds a new JDA instance.
        disable();
        enable();
    }
    
    /**
     * Called when the bot is ready to receive events
     */
    @Override
    public void onReady(ReadyEvent event) {
        // Runs on a JDA thread, not the server thread.
        connected = true;
        plugin.getLogger().info("Connected to Discord successfully!");
        plugin.getLogger().info("Bot: " + event.getJDA().getSelfUser().getName());
        
        // Send server online message
        sendMessage("🟢 **Server Online** - Minecraft server is now running!");
        
        // Update bot status
        updateActivity();
    }
    
    /**
     * Handles player join events
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // MONITOR with ignoreCancelled only observes the final outcome. The config flag is read on
        // every event, so changing it after a config reload takes effect without a restart.
        if (!connected || !plugin.getConfig().getBoolean("welcome.join-messages", true)) {
            return;
        }
        
        String playerName = event.getPlayer().getName();
        // The joining player is already in the online list during PlayerJoinEvent, so this count
        // includes them.
        int playerCount = Bukkit.getOnlinePlayers().size();
        
        sendWelcomeEmbed(playerName, playerCount);
        updateActivity();
        
        plugin.getLogger().info("Player joined: " + playerName + " (" + playerCount + " online)");
    }
    
    /**
     * Handles player quit events
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!connected || !plugin.getConfig().getBoolean("welcome.leave-messages", true)) {
            return;
        }
        
        String playerName = event.getPlayer().getName();
        // The leaving player is still listed during PlayerQuitEvent, so one is subtracted: with 3
        // listed, 2 is reported. Math.max keeps the count from going below zero.
        int playerCount = Math.max(0, Bukkit.getOnlinePlayers().size() - 1);
        
        sendGoodbyeEmbed(playerName, playerCount);
        // Deferring one tick lets the online list drop the leaver before the activity count is
        // read.
        Bukkit.getScheduler().runTask(plugin, this::updateActivity); // once the player has gone
        
        plugin.getLogger().info("Player left: " + playerName + " (" + playerCount + " online)");
    }
    
    /**
     * Sends a message to the configured Discord channel
     * @param message The message to send
     */
    public void sendMessage(String message) {
        if (!connected || jda == null || channelId.isEmpty()) {
            return;
        }
        
        try {
            // Looks up JDA's cache, so it is null when the bot cannot see the channel or the ID
            // names something other than a text channel. A non-numeric ID throws and is caught
            // below.
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                // queue sends asynchronously, so errors Discord returns later are not caught here,
                // only exceptions thrown while building the request.
                channel.sendMessage(message).queue();
            } else {
                plugin.getLogger().warning("Discord channel not found: " + channelId);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send Discord message: " + e.getMessage());
        }
    }
    
    /**
     * Updates the bot's activity status
     */
    public void updateActivity() {
        if (!connected || jda == null) {
            return;
        }
        
        int playerCount = Bukkit.getOnlinePlayers().size();
        String activity = playerCount + " players online";
        // Replaces the fixed activity set at build time with the live count.
        jda.getPresence().setActivity(Activity.playing(activity));
    }
    
    /**
     * Checks if the bot is connected to Discord
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        return connected && jda != null;
    }
    
    /**
     * Gets the JDA instance
     * @return The JDA instance or null if not connected
     */
    public JDA getJDA() {
        return jda;
    }
    
    /**
     * Sends a welcome embed when a player joins
     * @param playerName The name of the player who joined
     * @param playerCount The current number of online players
     */
    public void sendWelcomeEmbed(String playerName, int playerCount) {
        if (!connected || jda == null || channelId.isEmpty()) {
            return;
        }
        
        // The plain text path ignores the embeds.join title, description and color settings.
        if (!plugin.getConfig().getBoolean("welcome.use-embeds", true)) {
            // Send plain text message if embeds are disabled
            String message = "👋 **" + playerName + "** joined the server! (" + playerCount + " players online)";
            sendMessage(message);
            return;
        }
        
        try {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                // Get embed configuration
                String title = plugin.getConfig().getString("embeds.join.title", "🎉 Player Joined!");
                // Only the {player} placeholder is substituted.
                String description = plugin.getConfig().getString("embeds.join.description", "**{player}** has joined the server!")
                    .replace("{player}", playerName);
                String colorName = plugin.getConfig().getString("embeds.join.color", "GREEN");
                
                // Create embed
                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle(title)
                    .setDescription(description)
                    .setColor(getColorFromName(colorName))
                    .addField("👥 Players Online", String.valueOf(playerCount), true)
                    .addField("🎮 Server", "Minecraft", true)
                    .setTimestamp(OffsetDateTime.now())
                    .setFooter("MelroLio Plugin", null);
                
                channel.sendMessageEmbeds(embed.build()).queue();
            } else {
                plugin.getLogger().warning("Discord channel not found: " + channelId);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send welcome embed: " + e.getMessage());
        }
    }
    
    /**
     * Sends a goodbye embed when a player leaves
     * @param playerName The name of the player who left
     * @param playerCount The current number of online players
     */
    public void sendGoodbyeEmbed(String playerName, int playerCount) {
        if (!connected || jda == null || channelId.isEmpty()) {
            return;
        }
        
        // As with joins, the plain text path ignores the embeds.leave settings.
        if (!plugin.getConfig().getBoolean("welcome.use-embeds", true)) {
        // Send plain text message if embeds are disabled
        String message = "👋 **" + playerName + "** left the server! (" + playerCount + " players online)";
        sendMessage(message);
        return;
        }
        
        try {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                // Get embed configuration
                String title = plugin.getConfig().getString("embeds.leave.title", "👋 Player Left");
                String description = plugin.getConfig().getString("embeds.leave.description", "**{player}** has left the server!")
                    .replace("{player}", playerName);
                String colorName = plugin.getConfig().getString("embeds.leave.color", "ORANGE");
                
                // Create embed
                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle(title)
                    .setDescription(description)
                    .setColor(getColorFromName(colorName))
                    .addField("👥 Players Online", String.valueOf(playerCount), true)
                    .addField("🎮 Server", "Minecraft", true)
                    .setTimestamp(OffsetDateTime.now())
                    .setFooter("MelroLio Plugin", null);
                
                channel.sendMessageEmbeds(embed.build()).queue();
            } else {
                plugin.getLogger().warning("Discord channel not found: " + channelId);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send goodbye embed: " + e.getMessage());
        }
    }
    
    /**
     * Converts a color name to a Color object
     * @param colorName The name of the color (RED, BLUE, GREEN, etc.)
     * @return The corresponding Color object
     */
    private Color getColorFromName(String colorName) {
        // Matching is case-insensitive, and an unknown name falls back to green rather than
        // failing.
        switch (colorName.toUpperCase()) {
            case "RED":
                return Color.RED;
            case "GREEN":
                return Color.GREEN;
            case "BLUE":
                return Color.BLUE;
            case "YELLOW":
                return Color.YELLOW;
            case "ORANGE":
                return Color.ORANGE;
            case "PURPLE":
                // AWT has no purple constant, so it is built from RGB 128, 0, 128.
                return new Color(128, 0, 128);
            case "PINK":
                return Color.PINK;
            case "CYAN":
                return Color.CYAN;
            case "MAGENTA":
                return Color.MAGENTA;
            default:
                return Color.GREEN; // Default color
        }
    }
}
