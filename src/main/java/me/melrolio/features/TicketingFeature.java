/*
 * Runs a support-ticket system that joins a Minecraft server to a Discord guild. Linked players
 * open tickets with the /ticket command, each ticket gets its own Discord text channel, and staff
 * manage it with buttons on that channel's messages. initialize must run first with a JDA client:
 * it reads config, creates tables in the database that the linking feature supplies, reloads
 * unclosed tickets and registers this object as a Discord and Bukkit listener. Two concurrent maps
 * hold the shared state: activeTickets for unclosed tickets by ID, and ticketChannels from ticket
 * ID to channel ID. Discord work runs on async tasks or JDA callbacks, and player messages from
 * those paths go back through runTask.
 */
package me.melrolio.features;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.melrolio.MelroLioPlugin;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.Category;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Ticketing system for MelroLio
 */
public class TicketingFeature extends ListenerAdapter implements Listener, CommandExecutor {
    
    /**
     * Supplies the config, logger, scheduler and server used throughout; fixed at construction.
     */
    private final MelroLioPlugin plugin;
    /**
     * Assigned at the start of initialize and null before that; createDiscordTicketChannel checks
     * for null, while the other Discord helpers call it directly.
     */
    private JDA jda;
    /**
     * Source of the database connection and of the Minecraft-to-Discord link lookups; initialize
     * returns early, leaving enabled false, when it is null.
     */
    private LinkingFeature linkingFeature;
    /**
     * Connection obtained from linkingFeature in initializeDatabase and used by every query here;
     * this class opens no connection of its own and never closes it.
     */
    private Connection database;
    /**
     * Becomes true only when config enables ticketing and the tables were created; an exception
     * anywhere in initialize sets it back to false, and onCommand refuses all subcommands while it
     * is false.
     */
    private boolean enabled = false;
    
    // Configuration
    private String guildId;
    /**
     * An empty value or the placeholder TICKETS_CATEGORY_ID makes new ticket channels get no
     * parent category.
     */
    private String categoryId;
    /**
     * Role mentioned on each new ticket and accepted for the staff buttons; when empty,
     * notifySupportStaff skips the mention and no role ID matches it, so only administrators can
     * use the buttons.
     */
    private String supportRoleId;
    /**
     * Read and logged by loadConfiguration.
     */
    private String logChannelId;
    /**
     * This and the two settings below load with defaults true, 24 and true and are echoed to the
     * log by loadConfiguration.
     */
    private boolean autoReminders;
    private int reminderHours;
    private boolean dmNotifications;
    
    // Ticket tracking
    private final Map<String, String> ticketChannels = new ConcurrentHashMap<>(); // ticketId -> channelId
    /**
     * Holds only tickets that are not closed, keyed by ticket ID such as "T5678042"; entries come
     * from loadExistingTickets or a successful channel creation and are removed when a player or
     * staff closes the ticket.
     */
    private final Map<String, TicketData> activeTickets = new ConcurrentHashMap<>();
    
    /**
     * Ticket Status Enum
     */
    public enum TicketStatus {
        /**
         * Each constant carries the emoji and label shown in chat and embeds plus the embed
         * colour; name() is what gets stored in the status column and what valueOf parses back on
         * load and from status button IDs.
         */
        OPEN("🟢", "Open", Color.GREEN),
        IN_PROGRESS("🟡", "In Progress", Color.YELLOW),
        WAITING_RESPONSE("🟠", "Waiting Response", Color.ORANGE),
        /**
         * A ticket is removed from activeTickets when it reaches this state, and the load query
         * skips rows stored with it.
         */
        CLOSED("🔴", "Closed", Color.RED);
        
        private final String emoji;
        private final String display;
        private final Color color;
        
        TicketStatus(String emoji, String display, Color color) {
            this.emoji = emoji;
            this.display = display;
            this.color = color;
        }
        
        public String getEmoji() { return emoji; }
        public String getDisplay() { return display; }
        public Color getColor() { return color; }
    }
    
    /**
     * Ticket Priority Enum
     */
    public enum TicketPriority {
        /**
         * The player command passes its argument through toUpperCase and valueOf, so the accepted
         * words are exactly low, normal, high and urgent in any letter case; the embed colour
         * follows the priority.
         */
        LOW("🟦", "Low", Color.BLUE),
        NORMAL("🟩", "Normal", Color.GREEN),
        HIGH("🟨", "High", Color.YELLOW),
        URGENT("🟥", "Urgent", Color.RED);
        
        private final String emoji;
        private final String display;
        private final Color color;
        
        TicketPriority(String emoji, String display, Color color) {
            this.emoji = emoji;
            this.display = display;
            this.color = color;
        }
        
        public String getEmoji() { return emoji; }
        public String getDisplay() { return display; }
        public Color getColor() { return color; }
    }
    
    /**
     * Ticket Data Class
     */
    public static class TicketData {
        /**
         * The fields from here to priority are fixed at construction; status, lastActivity,
         * assignedStaff and channelId are the only mutable parts.
         */
        private final String ticketId;
        private final UUID playerUuid;
        private final String playerName;
        private final String discordId;
        private final String subject;
        private final String description;
        private final TicketPriority priority;
        /**
         * Starts as OPEN and is changed by claims, the status buttons, player replies and closing.
         */
        private TicketStatus status;
        private final LocalDateTime createdAt;
        /**
         * Refreshed by updateActivity on each reply, claim, status change and close, and written
         * to last_activity by updateTicketInDatabase.
         */
        private LocalDateTime lastActivity;
        private String assignedStaff;
        /**
         * Set once the Discord channel exists; while null, the archive, relay and priority-request
         * helpers return at once without touching Discord.
         */
        private String channelId;
        
        /**
         * Every ticket starts OPEN with createdAt and lastActivity set to the moment of
         * construction, in the system's local time without a zone.
         */
        public TicketData(String ticketId, UUID playerUuid, String playerName, String discordId, 
                         String subject, String description, TicketPriority priority) {
            this.ticketId = ticketId;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.discordId = discordId;
            this.subject = subject;
            this.description = description;
            this.priority = priority;
            this.status = TicketStatus.OPEN;
            // Stored later as LocalDateTime.toString text, the ISO-8601 local form.
            this.createdAt = LocalDateTime.now();
            this.lastActivity = LocalDateTime.now();
        }
        
        // Getters and setters
        public String getTicketId() { return ticketId; }
        public UUID getPlayerUuid() { return playerUuid; }
        public String getPlayerName() { return playerName; }
        public String getDiscordId() { return discordId; }
        public String getSubject() { return subject; }
        public String getDescription() { return description; }
        public TicketPriority getPriority() { return priority; }
        public TicketStatus getStatus() { return status; }
        public void setStatus(TicketStatus status) { this.status = status; }
        public LocalDateTime getCreatedAt() { return createdAt; }
        public LocalDateTime getLastActivity() { return lastActivity; }
        /**
         * Sets lastActivity to the current local time; callers still have to call
         * updateTicketInDatabase for the change to reach the tickets table.
         */
        public void updateActivity() { this.lastActivity = LocalDateTime.now(); }
        public String getAssignedStaff() { return assignedStaff; }
        public void setAssignedStaff(String assignedStaff) { this.assignedStaff = assignedStaff; }
        public String getChannelId() { return channelId; }
        public void setChannelId(String channelId) { this.channelId = channelId; }
    }
    
    /**
     * Only stores the two dependencies; nothing works until initialize is called with a JDA
     * client.
     */
    public TicketingFeature(MelroLioPlugin plugin, LinkingFeature linkingFeature) {
        this.plugin = plugin;
        this.linkingFeature = linkingFeature;
    }
    
    /**
     * Initializes the ticketing system
     */
    public void initialize(JDA jda) {
        // Runs the startup steps in order: config flag, database tables, settings, guild fallback,
        // loading open tickets, then listener registration; each failing step returns early with
        // enabled false.
        try {
            plugin.getLogger().info("[Ticketing] 🎫 Starting TicketingFeature initialization...");
            
            // Stored first so autoDetectGuildId, which runs later in this method, can query the
            // bot's guilds.
            this.jda = jda;
            
            // LinkingFeature is required
            if (linkingFeature == null) {
                plugin.getLogger().severe("[Ticketing] LinkingFeature is required but not available!");
                // Returns before any config is read, so enabled keeps its default of false.
                return;
            }
            
            // Load configuration
            boolean ticketingEnabled = plugin.getConfig().getBoolean("ticketing.enabled", false);
            // Only the boolean is read at this point; the other settings are loaded after the
            // database step.
            plugin.getLogger().info("[Ticketing] Configuration check - ticketing.enabled: " + ticketingEnabled);
            
            // When the flag is false, nothing is registered, so Discord events never reach this
            // object and commands show the disabled message.
            if (!ticketingEnabled) {
                plugin.getLogger().warning("[Ticketing] ⚠️ Ticketing feature is disabled in config.yml!");
                plugin.getLogger().warning("[Ticketing] To enable it, set 'ticketing.enabled: true' in config.yml");
                plugin.getLogger().warning("[Ticketing] Skipping TicketingFeature initialization...");
                this.enabled = false;
                return;
            }
            
            // Set before the database step so the log shows the intent; the failure branch below
            // sets it back.
            this.enabled = true;
            plugin.getLogger().info("[Ticketing] Feature enabled flag set to: " + this.enabled);
            
            plugin.getLogger().info("[Ticketing] 💾 Initializing database...");
            // Must come before loadExistingTickets, because that query needs both the connection
            // and the tickets table.
            if (!initializeDatabase()) {
                plugin.getLogger().severe("[Ticketing] Failed to initialize database!");
                this.enabled = false;
                return;
            }
        
            plugin.getLogger().info("[Ticketing] ⚙️ Loading configuration...");
            // Fills guildId and the other fields; it must precede the guild check below, since
            // guildId is still null until this runs.
            loadConfiguration();
        
            // Auto-detect guild ID if not set but JDA is available
            if (guildId.isEmpty() || guildId.equals("YOUR_GUILD_ID_HERE")) {
                // Replaces a missing or placeholder guild ID with the bot's own guild; an empty
                // result keeps the configured value, and ticket creation tries again later.
                String detectedId = autoDetectGuildId();
                if (!detectedId.isEmpty()) {
                    this.guildId = detectedId;
                    plugin.getLogger().info("[Ticketing] ✅ Using auto-detected Guild ID: " + this.guildId);
                }
        }
        
        // Load existing tickets from database
        plugin.getLogger().info("[Ticketing] 📋 Loading existing tickets...");
        // Refills activeTickets and ticketChannels so buttons and channel lookups keep working for
        // tickets opened before the restart.
        loadExistingTickets();
        
        // Register Discord event listener
        jda.addEventListener(this);
        
        // Register Bukkit event listener
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        // Reached only after both listeners are registered; from here on the Discord and Bukkit
        // events are delivered to this object.
        plugin.getLogger().info("[Ticketing] ✅ TicketingFeature initialized successfully!");
        
        } catch (Exception e) {
            // Catches anything thrown in the steps above, including a runtime failure while
            // loading settings, and leaves the system disabled.
            plugin.getLogger().severe("[Ticketing] ❌ Failed to initialize TicketingFeature: " + e.getMessage());
            e.printStackTrace();
            this.enabled = false;
        }
    }
    
    /**
     * Loads configuration settings
     */
    private void loadConfiguration() {
        // Reads every setting from the in-memory config with a default, so a missing key never
        // throws; only a null config stops it and clears enabled.
        plugin.getLogger().info("[Ticketing] Loading configuration...");
        
        // The only path in this method that changes enabled; the remaining checks just log.
        if (plugin.getConfig() == null) {
            plugin.getLogger().severe("[Ticketing] Config is null! Cannot load settings.");
            this.enabled = false;
            return;
        }
        
        // Check if ticketing section exists
        if (plugin.getConfig().getConfigurationSection("ticketing") == null) {
            // Only warns: the getters below then return their defaults, giving empty IDs,
            // reminders on, 24 hours and DM notifications on.
            plugin.getLogger().warning("[Ticketing] 'ticketing' section not found in config.yml");
            plugin.getLogger().warning("[Ticketing] Using default settings. Please add ticketing configuration to config.yml");
        }
        
        // Load Guild ID
        guildId = plugin.getConfig().getString("discord.guild-id", "");
        
        // Load ticketing-specific settings
        categoryId = plugin.getConfig().getString("ticketing.discord.category-id", "");
        // All Discord IDs are kept as strings and used as-is in JDA lookups, so a non-numeric
        // value only surfaces when a lookup parses it.
        supportRoleId = plugin.getConfig().getString("ticketing.discord.support-role-id", "");
        logChannelId = plugin.getConfig().getString("ticketing.discord.log-channel-id", "");
        autoReminders = plugin.getConfig().getBoolean("ticketing.auto-reminders", true);
        // Default of 24 applies when the key is absent.
        reminderHours = plugin.getConfig().getInt("ticketing.reminder-hours", 24);
        dmNotifications = plugin.getConfig().getBoolean("ticketing.dm-notifications", true);
        
        // Log configuration values
        plugin.getLogger().info("[Ticketing] Settings loaded:");
        // An empty ID is logged as "Not set" instead of a blank value.
        plugin.getLogger().info("[Ticketing] - Guild ID: " + (guildId.isEmpty() ? "Not set" : guildId));
        plugin.getLogger().info("[Ticketing] - Category ID: " + (categoryId.isEmpty() ? "Not set" : categoryId));
        plugin.getLogger().info("[Ticketing] - Support Role ID: " + (supportRoleId.isEmpty() ? "Not set" : supportRoleId));
        plugin.getLogger().info("[Ticketing] - Log Channel ID: " + (logChannelId.isEmpty() ? "Not set" : logChannelId));
        plugin.getLogger().info("[Ticketing] - Auto reminders: " + autoReminders);
        plugin.getLogger().info("[Ticketing] - Reminder hours: " + reminderHours);
        plugin.getLogger().info("[Ticketing] - DM notifications: " + dmNotifications);
        
        // Validate important configuration
        if (guildId.isEmpty() || guildId.equals("YOUR_GUILD_ID_HERE")) {
            // Logging only; handleCreateTicket and createDiscordTicketChannel are what block
            // ticket creation while the guild ID is unset.
            plugin.getLogger().severe("[Ticketing] ❌ Guild ID not configured!");
            plugin.getLogger().severe("[Ticketing] Please set 'discord.guild-id' in config.yml");
            plugin.getLogger().severe("[Ticketing] Get your Discord server ID from Discord Developer Mode");
        }
        
        // Logging only; createDiscordTicketChannel applies the same placeholder test and then
        // creates the channel without a parent.
        if (categoryId.isEmpty() || categoryId.equals("TICKETS_CATEGORY_ID")) {
            plugin.getLogger().warning("[Ticketing] ⚠️ Category ID not configured!");
            plugin.getLogger().warning("[Ticketing] Tickets will be created without a category");
            plugin.getLogger().warning("[Ticketing] Set 'ticketing.discord.category-id' for better organization");
        }
        
        plugin.getLogger().info("[Ticketing] Configuration loaded successfully!");
    }
    
    /**
     * Auto-detects Guild ID from connected Discord servers
     */
    private String autoDetectGuildId() {
        // Never returns null: every failure yields "", which callers treat as "not detected". With
        // one guild it returns that guild's ID; with several it logs them all and returns the
        // first in the order getGuilds gives, e.g. three guilds yield the ID of index 0.
        try {
            if (jda == null) {
                plugin.getLogger().warning("[Ticketing] Cannot auto-detect Guild ID - JDA not available yet");
                return "";
            }
            
            // Reads the guilds JDA currently has cached for the bot.
            List<Guild> guilds = jda.getGuilds();
            
            if (guilds.isEmpty()) {
                plugin.getLogger().warning("[Ticketing] Bot is not connected to any Discord servers!");
                return "";
            }
            
            // The single-guild case needs no choice and returns the only guild.
            if (guilds.size() == 1) {
                // Only one server - use it
                String detectedId = guilds.get(0).getId();
                plugin.getLogger().info("[Ticketing] ✅ Auto-detected Guild ID: " + detectedId + 
                    " (" + guilds.get(0).getName() + ")");
                return detectedId;
            }
            
            // Multiple servers - need configuration
            plugin.getLogger().info("[Ticketing] Bot is connected to " + guilds.size() + " Discord servers:");
            // Lists every guild with its ID so an administrator can copy the right one into
            // discord.guild-id.
            for (Guild guild : guilds) {
                plugin.getLogger().info("[Ticketing] - " + guild.getName() + " (ID: " + guild.getId() + ")");
            }
            
            // Use the first server as fallback, but warn user
            String detectedId = guilds.get(0).getId();
            // Falls back to the first listed guild, the same pick as in the single-guild case.
            plugin.getLogger().info("[Ticketing] ✅ Using first server: " + detectedId + 
                " (" + guilds.get(0).getName() + ")");
            plugin.getLogger().info("[Ticketing] If this is wrong, set 'discord.guild-id' manually in config.yml");
            
            return detectedId;
            
        } catch (Exception e) {
            // Any runtime error from JDA is turned into the empty result instead of being thrown
            // to the caller.
            plugin.getLogger().warning("[Ticketing] Failed to auto-detect Guild ID: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * Manually reloads the configuration
     */
    public void reloadConfiguration() {
        // Re-reads config.yml and the settings but does not touch the database, the loaded tickets
        // or the listeners, and leaves enabled as it was unless the config is null.
        plugin.getLogger().info("[Ticketing] Manually reloading configuration...");
        // Must come before loadConfiguration, which only reads the in-memory config and would
        // otherwise see the old values.
        plugin.reloadConfig(); // Reload the main config file
        loadConfiguration();
        // The same fallback as in initialize; a failed detection here sets guildId to "", which
        // every later check still treats as unset.
        if (guildId.isEmpty() || guildId.equals("YOUR_GUILD_ID_HERE")) {
            guildId = autoDetectGuildId(); // as at start, keep using the bot's own guild
        }
        plugin.getLogger().info("[Ticketing] Configuration reloaded. Enabled: " + this.enabled);
    }
    
    /**
     * Initializes database tables
     */
    private boolean initializeDatabase() {
        // Returns true only when the connection exists and both CREATE statements ran; a
        // SQLException is logged and turned into false, which keeps the feature disabled.
        try {
            // The connection belongs to LinkingFeature; null means that feature has not opened it.
            database = linkingFeature.getDatabase();
            if (database == null) {
                plugin.getLogger().severe("[Ticketing] Cannot access database - LinkingFeature not initialized");
                return false;
            }
            
            // Create tickets table
            String createTicketsTable = """
                CREATE TABLE IF NOT EXISTS tickets (
                    ticket_id TEXT PRIMARY KEY,
                    minecraft_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    discord_id TEXT NOT NULL,
                    subject TEXT NOT NULL,
                    description TEXT NOT NULL,
                    priority TEXT NOT NULL,
                    status TEXT NOT NULL,
                    created_at TEXT NOT NULL,
                    last_activity TEXT NOT NULL,
                    assigned_staff TEXT,
                    channel_id TEXT,
                    FOREIGN KEY (minecraft_uuid) REFERENCES linked_accounts(minecraft_uuid)
                )
                """;
            
            // Create ticket messages table
            String createMessagesTable = """
                CREATE TABLE IF NOT EXISTS ticket_messages (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    ticket_id TEXT NOT NULL,
                    sender_type TEXT NOT NULL,
                    sender_id TEXT NOT NULL,
                    sender_name TEXT NOT NULL,
                    message TEXT NOT NULL,
                    timestamp TEXT NOT NULL,
                    FOREIGN KEY (ticket_id) REFERENCES tickets(ticket_id)
                )
                """;
            
            // Both statements use IF NOT EXISTS, so repeated startups leave existing tables and
            // rows alone; tickets is created first because ticket_messages references it, and the
            // column types follow SQLite syntax such as AUTOINCREMENT.
            try (Statement stmt = database.createStatement()) {
                stmt.execute(createTicketsTable);
                stmt.execute(createMessagesTable);
            }
            
            // Reached only if both statements ran without a SQLException.
            plugin.getLogger().info("[Ticketing] Database tables initialized successfully");
            return true;
            
        } catch (SQLException e) {
            plugin.getLogger().severe("[Ticketing] Database initialization failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Loads existing tickets from database
     */
    private void loadExistingTickets() {
        // Rebuilds the in-memory state from every row whose status is not CLOSED; the catch covers
        // the whole loop, so one unparseable row ends the loading while tickets read before it
        // stay in the maps.
        try {
            // Matches the enum name written by saveTicketToDatabase and updateTicketInDatabase,
            // i.e. TicketStatus.CLOSED.name().
            String query = "SELECT * FROM tickets WHERE status != 'CLOSED'";
            
            try (Statement stmt = database.createStatement();
                 ResultSet rs = stmt.executeQuery(query)) {
                
                // Each row becomes one TicketData; a repeated ticket_id would overwrite the
                // earlier entry, but the column is the primary key.
                while (rs.next()) {
                    String ticketId = rs.getString("ticket_id");
                    // UUID.fromString throws IllegalArgumentException on malformed text, which the
                    // outer catch turns into a warning.
                    UUID playerUuid = UUID.fromString(rs.getString("minecraft_uuid"));
                    String playerName = rs.getString("player_name");
                    String discordId = rs.getString("discord_id");
                    String subject = rs.getString("subject");
                    String description = rs.getString("description");
                    // valueOf throws on any stored name that is not a constant of the enum, with
                    // the same effect as a malformed UUID.
                    TicketPriority priority = TicketPriority.valueOf(rs.getString("priority"));
                    TicketStatus status = TicketStatus.valueOf(rs.getString("status"));
                    String channelId = rs.getString("channel_id");
                    
                    // The constructor sets createdAt and lastActivity to now, so the stored
                    // created_at and last_activity values are not restored; only status, channel
                    // and assigned staff are copied back below.
                    TicketData ticket = new TicketData(ticketId, playerUuid, playerName, discordId, subject, description, priority);
                    ticket.setStatus(status);
                    ticket.setChannelId(channelId);
                    
                    // A null column means the ticket was never claimed, matching the null default
                    // in TicketData.
                    String assignedStaff = rs.getString("assigned_staff");
                    if (assignedStaff != null) {
                        ticket.setAssignedStaff(assignedStaff);
                    }
                    
                    // Keyed by the stored ID, which keeps its uppercase T, so the command
                    // handlers' toUpperCase lookups still find it.
                    activeTickets.put(ticketId, ticket);
                    
                    // Map channel to ticket for Discord handling
                    if (channelId != null) {
                        // Without this entry getTicketIdByChannelId would not recognise the
                        // channel after a restart.
                        ticketChannels.put(ticketId, channelId);
                    }
                }
            }
            
            // Reports the size of the whole map, which right after startup is the number of rows
            // loaded.
            plugin.getLogger().info("[Ticketing] Loaded " + activeTickets.size() + " existing tickets from database");
            
        } catch (Exception e) {
            // A load failure only warns; enabled stays true and the system runs with whatever was
            // loaded.
            plugin.getLogger().warning("[Ticketing] Failed to load existing tickets: " + e.getMessage());
        }
    }
    
    // ===== COMMAND HANDLING =====
    
    /**
     * Handles ticket-related commands
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Current config value, shown when the system is disabled
        boolean currentConfigValue = plugin.getConfig().getBoolean("ticketing.enabled", false);
        
        // The config value is read on every call, so after a reload the message shows the current
        // setting even though enabled itself stays as initialize left it.
        if (!enabled) {
            sender.sendMessage("§c❌ Ticketing system is disabled!");
            sender.sendMessage("§7Contact administration to enable it in config.yml");
            sender.sendMessage("§7Required setting: §eticketing.enabled: true");
            sender.sendMessage("§7Current config value: §e" + currentConfigValue);
            
            // True here means the flag is on but initialize stopped early, e.g. no database or an
            // exception.
            if (currentConfigValue) {
                sender.sendMessage("§e⚠️ Config shows enabled but system didn't initialize properly!");
                sender.sendMessage("§7Try restarting the server or reload the plugin");
                sender.sendMessage("§7Check server logs for initialization errors");
            } else {
                sender.sendMessage("§c⚠️ Please set 'ticketing.enabled: true' in config.yml");
                sender.sendMessage("§7Then restart the server or reload the plugin");
            }
            return true;
        }
        
        // Console and command blocks get this reply, because every subcommand needs a player UUID.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c❌ This command can only be used by players!");
            return true;
        }
        
        // The cast is valid after the instanceof check above.
        Player player = (Player) sender;
        
        // Check if player is linked
        if (!linkingFeature.isLinked(player.getUniqueId())) {
            // The link check comes before subcommand parsing, so help and even reload are refused
            // for unlinked players.
            sender.sendMessage("§c❌ You must link your Discord account first!");
            sender.sendMessage("§7Use §9/discord link §7to get started.");
            return true;
        }
        
        // Only the command registered as "ticket" is handled; returning false for anything else
        // lets Bukkit print that command's usage.
        String commandName = command.getName().toLowerCase();
        
        // Any runtime exception from a subcommand is caught here, so the player gets a generic
        // error and the stack trace goes to the log.
        try {
            switch (commandName) {
                case "ticket":
                    return handleTicketCommand(player, args);
                default:
                    return false;
            }
        } catch (Exception e) {
            // Returns true so Bukkit does not add its usage text to the error.
            sender.sendMessage("§c❌ An error occurred while processing your request!");
            plugin.getLogger().severe("[Ticketing] Error in ticket command: " + e.getMessage());
            e.printStackTrace();
            return true;
        }
    }
    
    /**
     * Handles /ticket command
     */
    private boolean handleTicketCommand(Player player, String[] args) {
        // A bare /ticket shows help instead of an error.
        if (args.length == 0) {
            showTicketHelp(player);
            return true;
        }
        
        // Subcommands are case-insensitive and several have two aliases, e.g. "NEW" and "create"
        // both reach handleCreateTicket.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "create", "new" -> {
                return handleCreateTicket(player, args);
            }
            case "list", "view" -> {
                return handleListTickets(player, args);
            }
            case "close" -> {
                return handleCloseTicket(player, args);
            }
            case "reply", "respond" -> {
                return handleReplyTicket(player, args);
            }
            case "priority" -> {
                return handleChangePriority(player, args);
            }
            // Reload is gated by the admin permission or operator status; others get a denial and
            // nothing is reloaded.
            case "reload" -> {
                // Admin command to reload configuration
                if (player.hasPermission("melrolio.admin") || player.isOp()) {
                    reloadConfiguration();
                    player.sendMessage("§a✓ Ticketing system configuration reloaded!");
                    player.sendMessage("§7System enabled: §e" + enabled);
                } else {
                    player.sendMessage("§c❌ You don't have permission to reload configuration!");
                }
                return true;
            }
            // Unknown subcommands show help and return true, so Bukkit adds no usage text.
            default -> {
                showTicketHelp(player);
                return true;
            }
        }
    }
    
    /**
     * Shows ticket help
     */
    private void showTicketHelp(Player player) {
        // Every line is sent as a separate chat message; the § codes are Minecraft colour codes.
        player.sendMessage("§9🎫 ═══ Ticket System Help ═══");
        player.sendMessage("§7Create and manage support tickets");
        player.sendMessage("");
        player.sendMessage("§e📝 Basic Commands:");
        player.sendMessage("§7• §9/ticket create <subject> §7- Create a new ticket");
        player.sendMessage("§7• §9/ticket list §7- View your tickets");
        player.sendMessage("§7• §9/ticket reply <id> <message> §7- Reply to a ticket");
        player.sendMessage("§7• §9/ticket close <id> §7- Close your ticket");
        player.sendMessage("");
        player.sendMessage("§e⚙️ Advanced Commands:");
        player.sendMessage("§7• §9/ticket priority <id> <low|normal|high|urgent> §7- Set priority");
        
        // The reload line is listed only for players allowed to run it.
        if (player.hasPermission("melrolio.admin") || player.isOp()) {
            player.sendMessage("§7• §9/ticket reload §7- Reload configuration (Admin)");
        }
        
        player.sendMessage("");
        player.sendMessage("§e💡 Tips:");
        player.sendMessage("§7- Tickets appear in Discord with private channels");
        player.sendMessage("§7- Staff will be notified automatically");
        player.sendMessage("§7- You can chat between Minecraft and Discord");
    }
    
    /**
     * Handles ticket creation
     */
    private boolean handleCreateTicket(Player player, String[] args) {
        // Check if system is properly configured
        if (guildId.isEmpty() || guildId.equals("YOUR_GUILD_ID_HERE")) {
            // Try auto-detection one more time
            String detectedId = autoDetectGuildId();
            // Tries detection again at use time, since JDA may not have had its guilds at startup;
            // a success is stored in guildId for later calls.
            if (detectedId.isEmpty()) {
                player.sendMessage("§c❌ Ticket system is not properly configured!");
                player.sendMessage("§7Discord server connection not available.");
                player.sendMessage("§7Please ensure the Discord bot is connected and try again.");
                return true;
            } else {
                this.guildId = detectedId;
                plugin.getLogger().info("[Ticketing] ✅ Auto-detected Guild ID during ticket creation: " + this.guildId);
            }
        }
        
        // args[0] is the subcommand, so at least one more word is needed as the subject.
        if (args.length < 2) {
            player.sendMessage("§c❌ Please provide a subject for your ticket!");
            player.sendMessage("§7Usage: §9/ticket create <subject>");
            player.sendMessage("§7Example: §9/ticket create Lost items after server restart");
            return true;
        }
        
        // Combine args to form subject (allows spaces)
        StringBuilder subjectBuilder = new StringBuilder();
        // Joins args[1] onward with single spaces: ["create","Lost","items"] gives "Lost items".
        for (int i = 1; i < args.length; i++) {
            if (i > 1) subjectBuilder.append(" ");
            subjectBuilder.append(args[i]);
        }
        String subject = subjectBuilder.toString();
        
        // Check if player has any open tickets
        List<TicketData> playerOpenTickets = activeTickets.values().stream()
            .filter(ticket -> ticket.getPlayerUuid().equals(player.getUniqueId()))
            .filter(ticket -> ticket.getStatus() != TicketStatus.CLOSED)
            .toList();
            
        // Allows one unclosed ticket per player: if activeTickets already has one for this UUID,
        // its details and commands are shown instead and nothing is created.
        if (!playerOpenTickets.isEmpty()) {
            // With several matches, the first one the stream yields is shown.
            TicketData existingTicket = playerOpenTickets.get(0);
            player.sendMessage("§c❌ You already have an open ticket!");
            player.sendMessage("§7• Ticket ID: §e" + existingTicket.getTicketId());
            player.sendMessage("§7• Subject: §f" + existingTicket.getSubject());
            player.sendMessage("§7• Status: " + existingTicket.getStatus().getEmoji() + " §f" + existingTicket.getStatus().getDisplay());
            player.sendMessage("");
            player.sendMessage("§9💬 You can:");
            player.sendMessage("§7• Reply: §9/ticket reply " + existingTicket.getTicketId() + " <message>");
            player.sendMessage("§7• Close: §9/ticket close " + existingTicket.getTicketId());
            player.sendMessage("§7• View: §9/ticket list");
            player.sendMessage("");
            player.sendMessage("§7Please close your current ticket before creating a new one.");
            return true;
        }
        
        // Built from the clock and a random number; the map and table are not checked for an
        // existing ID.
        String ticketId = generateTicketId();
        // A null Discord ID stops creation before any Discord call even though the player passed
        // the link check.
        String discordId = linkingFeature.getDiscordId(player.getUniqueId());
        
        if (discordId == null) {
            player.sendMessage("§c❌ Could not find your Discord account!");
            player.sendMessage("§7Please try relinking your account with §9/discord link");
            return true;
        }
        
        // Sent at once on the main thread; the success or failure message follows later from the
        // async path.
        player.sendMessage("§a✓ Creating your ticket...");
        player.sendMessage("§7Subject: §e" + subject);
        player.sendMessage("§7Ticket ID: §e" + ticketId);
        
        // The description is this fixed text because the command only takes a subject; that text
        // is what saveTicketToDatabase stores in the description column.
        TicketData ticket = new TicketData(
            ticketId,
            player.getUniqueId(),
            player.getName(),
            discordId,
            subject,
            "Creating ticket...",
            TicketPriority.NORMAL
        );
        
        // Create Discord channel and ticket message
        createDiscordTicketChannel(ticket, player);
        
        // Returns before the channel exists; the ticket enters the maps and the database only in
        // the channel-creation callback.
        return true;
    }
    
    /**
     * Generates a ticket ID from the clock and a random number
     */
    private String generateTicketId() {
        // Milliseconds modulo 10000 give 0-9999 and the random part gives 0-999, so the ID is
        // always "T" plus seven digits: a clock ending in 5678 with random 42 gives "T5678042".
        // Having no underscore matters, because button IDs are split on "_".
        long timestamp = System.currentTimeMillis() % 10000;
        int random = (int) (Math.random() * 1000);
        return String.format("T%04d%03d", timestamp, random);
    }
    
    /**
     * Creates Discord channel for ticket and sends creation embed
     */
    private void createDiscordTicketChannel(TicketData ticket, Player player) {
        // These checks run on the calling thread, so the messages reach the player before any
        // async work starts.
        if (jda == null) {
            player.sendMessage("§c❌ Discord bot is not connected!");
            return;
        }
        
        // The placeholder test matches the one in loadConfiguration and handleCreateTicket.
        if (guildId.isEmpty() || guildId.equals("YOUR_GUILD_ID_HERE")) {
            player.sendMessage("§c❌ Discord server not configured!");
            player.sendMessage("§7Administrator needs to set 'discord.guild-id' in config.yml");
            plugin.getLogger().severe("[Ticketing] Guild ID not configured! Please set 'discord.guild-id' in config.yml");
            return;
        }
        
        // Validate guild ID format
        try {
            // Checks that the ID is numeric before the async task, because getGuildById parses the
            // string and would throw there instead.
            Long.parseLong(guildId);
        } catch (NumberFormatException e) {
            player.sendMessage("§c❌ Invalid Discord server configuration!");
            player.sendMessage("§7Administrator needs to fix 'discord.guild-id' in config.yml");
            plugin.getLogger().severe("[Ticketing] Invalid guild ID format: " + guildId);
            return;
        }
        
        // Run Discord operations asynchronously
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs off the main thread; every message to the player from here goes back through
            // runTask.
            try {
                Guild guild = jda.getGuildById(guildId);
                // A null guild means the bot is not in the guild with this ID, for example after a
                // wrong manual setting; the player is told on the main thread.
                if (guild == null) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage("§c❌ Could not find Discord server!");
                        player.sendMessage("§7Please check if the bot is in the correct server.");
                    });
                    plugin.getLogger().severe("[Ticketing] Could not find guild with ID: " + guildId);
                    return;
                }
                
                // Stays null when the category is unset, unknown or malformed, and setParent(null)
                // then creates the channel outside any category.
                Category category = null;
                if (!categoryId.isEmpty() && !categoryId.equals("TICKETS_CATEGORY_ID")) {
                    try {
                        // getCategoryById parses the ID, so a non-numeric value lands in the
                        // NumberFormatException branch below.
                        category = guild.getCategoryById(categoryId);
                        if (category == null) {
                            plugin.getLogger().warning("[Ticketing] Category not found with ID: " + categoryId);
                        }
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("[Ticketing] Invalid category ID format: " + categoryId);
                    }
                }
                
                // Discord channel names are lowercase, so "T5678042" becomes "ticket-t5678042".
                String channelName = "ticket-" + ticket.getTicketId().toLowerCase();
                
                // queue sends the request without blocking; exactly one of the two callbacks below
                // runs when Discord answers.
                guild.createTextChannel(channelName)
                    .setParent(category)
                    .setTopic("Support ticket for " + player.getName() + " | ID: " + ticket.getTicketId())
                    .queue(channel -> {
                        // The ticket gets its channel ID and enters both maps only on success, so
                        // a failed creation leaves no ticket in memory or in the database.
                        ticket.setChannelId(channel.getId());
                        ticketChannels.put(ticket.getTicketId(), channel.getId());
                        activeTickets.put(ticket.getTicketId(), ticket);
                        
                        // Save to database
                        saveTicketToDatabase(ticket);
                        
                        // Send ticket creation embed to Discord
                        sendTicketCreatedEmbed(channel, ticket);
                        
                        // Notify player in Minecraft
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // Runs on the main thread; channelName is the lowercase name, which
                            // the player can look for in Discord.
                            player.sendMessage("§a✅ Ticket created successfully!");
                            player.sendMessage("§7• Ticket ID: §e" + ticket.getTicketId());
                            player.sendMessage("§7• Discord Channel: §e#" + channelName);
                            player.sendMessage("§7• Status: §a" + ticket.getStatus().getDisplay());
                            player.sendMessage("");
                            player.sendMessage("§9💬 You can now communicate with staff through:");
                            player.sendMessage("§7• Minecraft: §9/ticket reply " + ticket.getTicketId() + " <message>");
                            player.sendMessage("§7• Discord: Chat directly in §e#" + channelName);
                            player.sendMessage("");
                            player.sendMessage("§7Use §9/ticket list §7to view all your tickets.");
                        });
                        
                        // Notify support staff
                        notifySupportStaff(channel, ticket);
                    }, throwable -> {
                        // No map entry or row exists for the ticket at this point, so the player
                        // can simply try /ticket create again.
                        plugin.getLogger().severe("Failed to create Discord channel for ticket " + ticket.getTicketId() + ": " + throwable.getMessage());
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            player.sendMessage("§c❌ Failed to create Discord channel!");
                            player.sendMessage("§7Please contact an administrator.");
                        });
                    });
                    
            } catch (Exception e) {
                // Catches runtime failures thrown synchronously inside the async task, e.g. from
                // the guild or channel builder calls, and tells the player on the main thread.
                plugin.getLogger().severe("Error creating Discord ticket channel: " + e.getMessage());
                e.printStackTrace();
                
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.sendMessage("§c❌ An error occurred while creating your ticket!");
                    player.sendMessage("§7Please try again or contact an administrator.");
                });
            }
        });
    }
    
    /**
     * Sends embed when ticket is created in Discord
     */
    private void sendTicketCreatedEmbed(TextChannel channel, TicketData ticket) {
        // Colour follows the ticket's priority; "<t:seconds:F>" is Discord's timestamp markup,
        // which clients render in the viewer's local time, e.g. 1234567890123 ms gives
        // "<t:1234567890:F>".
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🎫 New Support Ticket")
            .setColor(ticket.getPriority().getColor())
            .addField("📋 Subject", ticket.getSubject(), false)
            .addField("👤 Player", ticket.getPlayerName() + " (" + ticket.getPlayerUuid() + ")", true)
            .addField("🆔 Ticket ID", ticket.getTicketId(), true)
            .addField("⚡ Priority", ticket.getPriority().getEmoji() + " " + ticket.getPriority().getDisplay(), true)
            .addField("📊 Status", ticket.getStatus().getEmoji() + " " + ticket.getStatus().getDisplay(), true)
            .addField("📅 Created", "<t:" + System.currentTimeMillis() / 1000 + ":F>", true)
            .setFooter("Use the buttons below to manage this ticket", null)
            .setTimestamp(Instant.now());
        
        // Create control buttons
        Button claimButton = Button.primary("ticket_claim_" + ticket.getTicketId(), "🙋 Claim Ticket")
            .withEmoji(Emoji.fromUnicode("🙋"));
        
        // Each button ID has the form "ticket_<action>_<ticketId>", which handleTicketButton
        // splits on "_": "ticket_priority_T5678042" gives ["ticket","priority","T5678042"].
        Button priorityButton = Button.secondary("ticket_priority_" + ticket.getTicketId(), "⚡ Change Priority")
            .withEmoji(Emoji.fromUnicode("⚡"));
        
        // Shares the "ticket_" prefix, so onButtonInteraction sends it to handleTicketButton and
        // not to the close_confirm_ handler.
        Button closeButton = Button.danger("ticket_close_" + ticket.getTicketId(), "🔒 Close Ticket")
            .withEmoji(Emoji.fromUnicode("🔒"));
        
        // The action "status" opens handleStatusButton's menu of status choices.
        Button statusButton = Button.success("ticket_status_" + ticket.getTicketId(), "📊 Update Status")
            .withEmoji(Emoji.fromUnicode("📊"));
        
        // All four buttons go on one action row in the order claim, priority, status, close;
        // Discord allows up to five buttons per row.
        channel.sendMessageEmbeds(embed.build())
            .setActionRow(claimButton, priorityButton, statusButton, closeButton)
            .queue();
    }
    
    /**
     * Notifies support staff about new ticket
     */
    private void notifySupportStaff(TextChannel channel, TicketData ticket) {
        // An empty role ID skips the ping; a role ID that no longer resolves also ends without any
        // message.
        if (!supportRoleId.isEmpty()) {
            Guild guild = channel.getGuild();
            Role supportRole = guild.getRoleById(supportRoleId);
            if (supportRole != null) {
                // The mention pings every member of the support role in the new ticket channel.
                channel.sendMessage(supportRole.getAsMention() + " 📢 **New support ticket requires attention!**").queue();
            }
        }
    }
    
    /**
     * Saves ticket to database
     */
    private void saveTicketToDatabase(TicketData ticket) {
        // Inserts the full row once, right after the channel exists; later changes go through
        // updateTicketInDatabase, and a SQLException such as a duplicate primary key is only
        // logged.
        try {
            String query = """
                INSERT INTO tickets (ticket_id, minecraft_uuid, player_name, discord_id, subject, description,
                                   priority, status, created_at, last_activity, assigned_staff, channel_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
            
            try (PreparedStatement stmt = database.prepareStatement(query)) {
                // Parameter indexes follow the column order in the INSERT above, from ticket_id
                // (1) to channel_id (12).
                stmt.setString(1, ticket.getTicketId());
                stmt.setString(2, ticket.getPlayerUuid().toString());
                stmt.setString(3, ticket.getPlayerName());
                stmt.setString(4, ticket.getDiscordId());
                stmt.setString(5, ticket.getSubject());
                stmt.setString(6, ticket.getDescription());
                // Priority and status are stored by enum name, matching the valueOf calls in
                // loadExistingTickets.
                stmt.setString(7, ticket.getPriority().name());
                stmt.setString(8, ticket.getStatus().name());
                // Both timestamps are stored as ISO-8601 local date-time text without a zone.
                stmt.setString(9, ticket.getCreatedAt().toString());
                stmt.setString(10, ticket.getLastActivity().toString());
                stmt.setString(11, ticket.getAssignedStaff());
                stmt.setString(12, ticket.getChannelId());
                
                // Runs on the JDA callback thread that completed the channel creation, not on the
                // main thread.
                stmt.executeUpdate();
            }
            
        } catch (SQLException e) {
            // The ticket stays in both maps even when the insert fails.
            plugin.getLogger().severe("Failed to save ticket to database: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Handles ticket listing
     */
    private boolean handleListTickets(Player player, String[] args) {
        // Reads only activeTickets, so closed tickets never appear in the list.
        List<TicketData> playerTickets = getPlayerTickets(player.getUniqueId());
        
        if (playerTickets.isEmpty()) {
            player.sendMessage("§e📋 You don't have any active tickets.");
            player.sendMessage("§7Use §9/ticket create <subject> §7to create a new ticket.");
            return true;
        }
        
        player.sendMessage("§9🎫 ═══ Your Tickets ═══");
        // The count is the list size, i.e. the player's unclosed tickets.
        player.sendMessage("§7You have §e" + playerTickets.size() + " §7active ticket(s):");
        player.sendMessage("");
        
        // Each ticket is shown as its ID with status and priority emoji, followed by its details.
        for (TicketData ticket : playerTickets) {
            String statusEmoji = ticket.getStatus().getEmoji();
            String priorityEmoji = ticket.getPriority().getEmoji();
            
            player.sendMessage("§7• §e" + ticket.getTicketId() + " " + statusEmoji + " " + priorityEmoji);
            player.sendMessage("  §7Subject: §f" + ticket.getSubject());
            player.sendMessage("  §7Status: " + statusEmoji + " §f" + ticket.getStatus().getDisplay());
            player.sendMessage("  §7Priority: " + priorityEmoji + " §f" + ticket.getPriority().getDisplay());
            player.sendMessage("");
        }
        
        player.sendMessage("§9💡 Commands:");
        player.sendMessage("§7• §9/ticket reply <id> <message> §7- Reply to a ticket");
        player.sendMessage("§7• §9/ticket close <id> §7- Close a ticket");
        player.sendMessage("§7• §9/ticket priority <id> <priority> §7- Change priority");
        return true;
    }
    
    /**
     * Handles ticket closing
     */
    private boolean handleCloseTicket(Player player, String[] args) {
        // args[1] must hold the ticket ID.
        if (args.length < 2) {
            player.sendMessage("§c❌ Please specify a ticket ID!");
            player.sendMessage("§7Usage: §9/ticket close <ticket-id>");
            player.sendMessage("§7Use §9/ticket list §7to see your tickets.");
            return true;
        }
        
        // Uppercasing lets "t5678042" match the stored "T5678042".
        String ticketId = args[1].toUpperCase();
        TicketData ticket = activeTickets.get(ticketId);
        
        // A closed ticket has left activeTickets, so closing it twice ends here as "not found".
        if (ticket == null) {
            player.sendMessage("§c❌ Ticket not found: §e" + ticketId);
            player.sendMessage("§7Use §9/ticket list §7to see your tickets.");
            return true;
        }
        
        // Check if player owns this ticket
        if (!ticket.getPlayerUuid().equals(player.getUniqueId())) {
            // Only the owning player can close from Minecraft; staff close through the Discord
            // buttons.
            player.sendMessage("§c❌ You can only close your own tickets!");
            return true;
        }
        
        // Check if already closed
        if (ticket.getStatus() == TicketStatus.CLOSED) {
            // Reached only if a CLOSED ticket is still in activeTickets, since both close paths
            // remove it.
            player.sendMessage("§c❌ Ticket §e" + ticketId + " §cis already closed!");
            return true;
        }
        
        // Close the ticket
        ticket.setStatus(TicketStatus.CLOSED);
        // Status and activity are set before the database update so the row records CLOSED; the
        // ticket is then removed from activeTickets, and archiveDiscordChannel works from the
        // ticket object itself.
        ticket.updateActivity();
        
        // Update database
        updateTicketInDatabase(ticket);
        
        // Remove from active tickets
        activeTickets.remove(ticketId);
        
        // Archive Discord channel
        archiveDiscordChannel(ticket);
        
        // Sent right away, while the Discord embed and channel deletion are still pending on their
        // async task.
        player.sendMessage("§a✅ Ticket §e" + ticketId + " §ahas been closed!");
        player.sendMessage("§7Thank you for using our support system.");
        
        return true;
    }
    
    /**
     * Handles ticket replies from Minecraft
     */
    private boolean handleReplyTicket(Player player, String[] args) {
        // Needs the subcommand, a ticket ID and at least one word of message.
        if (args.length < 3) {
            player.sendMessage("§c❌ Please specify a ticket ID and message!");
            player.sendMessage("§7Usage: §9/ticket reply <ticket-id> <message>");
            player.sendMessage("§7Example: §9/ticket reply TKT-123 Thank you for the help!");
            return true;
        }
        
        // Same uppercase lookup as in close.
        String ticketId = args[1].toUpperCase();
        TicketData ticket = activeTickets.get(ticketId);
        
        if (ticket == null) {
            player.sendMessage("§c❌ Ticket not found: §e" + ticketId);
            player.sendMessage("§7Use §9/ticket list §7to see your tickets.");
            return true;
        }
        
        // Check if player owns this ticket
        if (!ticket.getPlayerUuid().equals(player.getUniqueId())) {
            player.sendMessage("§c❌ You can only reply to your own tickets!");
            return true;
        }
        
        // Check if ticket is closed
        if (ticket.getStatus() == TicketStatus.CLOSED) {
            player.sendMessage("§c❌ Ticket §e" + ticketId + " §cis closed and cannot receive replies!");
            return true;
        }
        
        // Combine message args
        StringBuilder messageBuilder = new StringBuilder();
        // Joins args[2] onward: ["reply","T5678042","thanks","a","lot"] gives "thanks a lot".
        for (int i = 2; i < args.length; i++) {
            if (i > 2) messageBuilder.append(" ");
            messageBuilder.append(args[i]);
        }
        String message = messageBuilder.toString();
        
        // Send message to Discord channel
        sendMessageToDiscord(ticket, player.getName(), message, "minecraft");
        
        // Update ticket activity
        ticket.updateActivity();
        // A player reply moves WAITING_RESPONSE to IN_PROGRESS; OPEN and IN_PROGRESS stay as they
        // are.
        if (ticket.getStatus() == TicketStatus.WAITING_RESPONSE) {
            ticket.setStatus(TicketStatus.IN_PROGRESS);
        }
        
        // Update database
        updateTicketInDatabase(ticket);
        
        // Confirms locally even though the Discord post runs asynchronously and may return early
        // without sending.
        player.sendMessage("§a✅ Reply sent to ticket §e" + ticketId + "§a!");
        player.sendMessage("§7Message: §f" + message);
        
        return true;
    }
    
    /**
     * Handles priority change requests
     */
    private boolean handleChangePriority(Player player, String[] args) {
        // Needs the ticket ID and the priority word.
        if (args.length < 3) {
            player.sendMessage("§c❌ Please specify a ticket ID and priority!");
            player.sendMessage("§7Usage: §9/ticket priority <ticket-id> <low|normal|high|urgent>");
            player.sendMessage("§7Example: §9/ticket priority TKT-123 high");
            return true;
        }
        
        String ticketId = args[1].toUpperCase();
        TicketData ticket = activeTickets.get(ticketId);
        
        // Closed tickets are gone from activeTickets and end here.
        if (ticket == null) {
            player.sendMessage("§c❌ Ticket not found: §e" + ticketId);
            return true;
        }
        
        // Check if player owns this ticket
        if (!ticket.getPlayerUuid().equals(player.getUniqueId())) {
            // Only the owner may request a change.
            player.sendMessage("§c❌ You can only change priority of your own tickets!");
            return true;
        }
        
        TicketPriority newPriority;
        try {
            // "High" becomes HIGH; an unknown word such as "critical" throws
            // IllegalArgumentException and gets the list of valid values.
            newPriority = TicketPriority.valueOf(args[2].toUpperCase());
        } catch (IllegalArgumentException e) {
            player.sendMessage("§c❌ Invalid priority: §e" + args[2]);
            player.sendMessage("§7Valid priorities: §elow§7, §enormal§7, §ehigh§7, §eurgent");
            return true;
        }
        
        // TicketData's priority is final, so this path only posts a request to the ticket channel;
        // the stored priority stays as it was.
        TicketPriority oldPriority = ticket.getPriority();
        
        // Create a priority change request (not immediate change)
        player.sendMessage("§a✅ Priority change requested!");
        // Shows the old and requested priority side by side with their emoji.
        player.sendMessage("§7Old: " + oldPriority.getEmoji() + " " + oldPriority.getDisplay());
        player.sendMessage("§7New: " + newPriority.getEmoji() + " " + newPriority.getDisplay());
        player.sendMessage("§7Staff will review and update the priority if necessary.");
        
        // Send priority change request to Discord
        sendPriorityChangeRequest(ticket, player.getName(), oldPriority, newPriority);
        
        return true;
    }
    
    // ===== DATABASE OPERATIONS =====
    
    /**
     * Updates ticket in database
     */
    private void updateTicketInDatabase(TicketData ticket) {
        // Writes only status, last_activity and assigned_staff, matched on ticket_id; if the row
        // does not exist the update changes zero rows and nothing reports it.
        try {
            String query = """
                UPDATE tickets SET status = ?, last_activity = ?, assigned_staff = ?
                WHERE ticket_id = ?
                """;
            
            // Parameter order: status, last activity, staff ID, then the ticket_id for the WHERE
            // clause.
            try (PreparedStatement stmt = database.prepareStatement(query)) {
                stmt.setString(1, ticket.getStatus().name());
                stmt.setString(2, ticket.getLastActivity().toString());
                stmt.setString(3, ticket.getAssignedStaff());
                stmt.setString(4, ticket.getTicketId());
                
                stmt.executeUpdate();
            }
            
        } catch (SQLException e) {
            // Only logged; the in-memory ticket keeps the new values either way.
            plugin.getLogger().severe("Failed to update ticket in database: " + e.getMessage());
        }
    }
    
    // ===== DISCORD OPERATIONS =====
    
    /**
     * Archives Discord channel when ticket is closed
     */
    private void archiveDiscordChannel(TicketData ticket) {
        // Without a channel ID there is nothing to archive, so no task is scheduled.
        if (ticket.getChannelId() == null) return;
        
        // Runs off the main thread; JDA calls here only enqueue requests.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Uses the current guildId, so a guild change through reload affects later
                // lookups.
                Guild guild = jda.getGuildById(guildId);
                if (guild == null) return;
                
                // A channel already deleted by hand resolves to null and ends the task quietly.
                TextChannel channel = guild.getTextChannelById(ticket.getChannelId());
                if (channel == null) return;
                
                // Send closing message
                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("🔒 Ticket Closed")
                    .setDescription("This ticket has been closed. This channel will be deleted in 5 seconds.")
                    .setColor(TicketStatus.CLOSED.getColor())
                    .addField("🆔 Ticket ID", ticket.getTicketId(), true)
                    .addField("👤 Player", ticket.getPlayerName(), true)
                    .addField("📅 Closed At", "<t:" + System.currentTimeMillis() / 1000 + ":F>", true)
                    .setTimestamp(Instant.now());
                
                // Deletion is chained to the embed's success callback, so the channel is deleted
                // only after the closing notice was posted, and a failed send skips the deletion.
                channel.sendMessageEmbeds(embed.build()).queue(success -> {
                    // Schedule channel deletion after 5 seconds using Bukkit's scheduler
                    plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                        try {
                            // ticketChannels loses the entry only once Discord confirms the
                            // delete.
                            channel.delete().queue(deleteSuccess -> {
                                plugin.getLogger().info("[Ticketing] 🗑️ Successfully deleted Discord channel for ticket: " + ticket.getTicketId());
                                // Remove from mapping
                                ticketChannels.remove(ticket.getTicketId());
                            }, deleteError -> {
                                // On failure the channel and its ticketChannels entry both remain.
                                plugin.getLogger().warning("[Ticketing] Failed to delete Discord channel for ticket " + ticket.getTicketId() + ": " + deleteError.getMessage());
                            });
                        } catch (Exception e) {
                            // Catches exceptions thrown synchronously by building the delete
                            // request.
                            plugin.getLogger().warning("[Ticketing] Error deleting Discord channel: " + e.getMessage());
                        }
                    }, 100L); // 5 seconds = 100 ticks
                });
                
            } catch (Exception e) {
                // Catches runtime failures in the guild or channel lookup or the embed build.
                plugin.getLogger().warning("Failed to process Discord channel closure: " + e.getMessage());
            }
        });
    }
    
    /**
     * Sends a message to Discord ticket channel
     */
    private void sendMessageToDiscord(TicketData ticket, String senderName, String message, String platform) {
        // Without a channel ID the reply is not relayed, though the caller still updates the
        // ticket.
        if (ticket.getChannelId() == null) return;
        
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Guild guild = jda.getGuildById(guildId);
                if (guild == null) return;
                
                TextChannel channel = guild.getTextChannelById(ticket.getChannelId());
                if (channel == null) return;
                
                // Format message with platform indicator
                String platformEmoji = platform.equals("minecraft") ? "⛏️" : "💬";
                // "minecraft" gets a pickaxe and any other platform a speech balloon; the sender
                // is shown in Discord bold, e.g. "⛏️ **PlayerOne**: thanks a lot".
                String formattedMessage = platformEmoji + " **" + senderName + "**: " + message;
                
                // queue without callbacks, so a failed send goes unreported.
                channel.sendMessage(formattedMessage).queue();
                
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send message to Discord: " + e.getMessage());
            }
        });
    }
    
    /**
     * Sends priority change request to Discord
     */
    private void sendPriorityChangeRequest(TicketData ticket, String playerName, TicketPriority oldPriority, TicketPriority newPriority) {
        // Posts an embed only; neither the ticket's priority nor the database is changed here.
        if (ticket.getChannelId() == null) return;
        
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Guild guild = jda.getGuildById(guildId);
                if (guild == null) return;
                
                TextChannel channel = guild.getTextChannelById(ticket.getChannelId());
                if (channel == null) return;
                
                // The colour follows the requested priority, not the current one.
                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("⚡ Priority Change Request")
                    .setDescription(playerName + " requested a priority change for this ticket.")
                    .setColor(newPriority.getColor())
                    .addField("📊 Current Priority", oldPriority.getEmoji() + " " + oldPriority.getDisplay(), true)
                    .addField("🔄 Requested Priority", newPriority.getEmoji() + " " + newPriority.getDisplay(), true)
                    .setTimestamp(Instant.now());
                
                // Queued without a failure callback.
                channel.sendMessageEmbeds(embed.build()).queue();
                
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send priority change request: " + e.getMessage());
            }
        });
    }
    
    // ===== DISCORD EVENT HANDLING =====
    
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Skips every bot author, including this bot's own relayed messages, so they are not
        // handled again.
        if (event.getAuthor().isBot()) return; // Ignore bots
        
        // Messages from any channel the bot sees arrive here; only ticket channels are acted on.
        String channelId = event.getChannel().getId();
        // Reverse lookup over ticketChannels; null means the channel is not a ticket channel.
        String ticketId = getTicketIdByChannelId(channelId);
        
        // Only ticket channels reach the handler; a channel whose ticket closed keeps matching
        // until its mapping is removed after deletion.
        if (ticketId != null) {
            // This is a ticket channel, handle the message
            handleDiscordTicketMessage(event, ticketId);
        }
    }
    
    /**
     * Routes each button by the prefix of its custom ID; these prefixes do not overlap, and IDs
     * matching none of them are left alone, e.g. buttons from other features.
     */
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // The component ID is the custom ID string set when the button was built in this class.
        String buttonId = event.getComponentId();
        
        // Covers the four control buttons from sendTicketCreatedEmbed; this is the only branch
        // that checks the clicker's permissions.
        if (buttonId.startsWith("ticket_")) {
            handleTicketButton(event);
        } else if (buttonId.startsWith("priority_set_")) {
            handlePrioritySetButton(event);
        } else if (buttonId.startsWith("status_set_")) {
            handleStatusSetButton(event);
        } else if (buttonId.startsWith("close_confirm_")) {
            handleCloseConfirmButton(event);
        } else if (buttonId.startsWith("close_cancel_")) {
            handleCloseCancelButton(event);
        }
    }
    
    /**
     * Gets ticket ID by Discord channel ID
     */
    private String getTicketIdByChannelId(String channelId) {
        // Linear scan over all entries; returns the first ticket whose channel equals the given
        // ID, or null.
        return ticketChannels.entrySet().stream()
            .filter(entry -> entry.getValue().equals(channelId))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Handles Discord messages in ticket channels; such messages are currently not processed
     */
    private void handleDiscordTicketMessage(MessageReceivedEvent event, String ticketId) {
    }
    
    /**
     * Handles ticket control buttons
     */
    private void handleTicketButton(ButtonInteractionEvent event) {
        // Splits "ticket_claim_T5678042" into ["ticket","claim","T5678042"]; ticket IDs contain no
        // underscore, so parts[2] is the whole ID.
        String buttonId = event.getComponentId();
        String[] parts = buttonId.split("_");
        
        // Fewer than three parts means the ID lacks an action or a ticket.
        if (parts.length < 3) {
            event.reply("❌ Invalid button interaction!").setEphemeral(true).queue();
            return;
        }
        
        // parts[1] is the action and parts[2] the ticket ID.
        String action = parts[1];
        String ticketId = parts[2];
        
        // A ticket closed in the meantime is gone from the map, so old buttons get this reply.
        TicketData ticket = activeTickets.get(ticketId);
        if (ticket == null) {
            event.reply("❌ Ticket not found or has been closed!").setEphemeral(true).queue();
            return;
        }
        
        // The user supplies the ID and tag used in claims and mentions.
        User user = event.getUser();
        Member member = event.getMember();
        
        // getMember is null when the interaction did not come from a guild, so roles and
        // permissions cannot be checked.
        if (member == null) {
            event.reply("❌ You must be a member of this server to use ticket buttons!").setEphemeral(true).queue();
            return;
        }
        
        // Only support staff (the support role) and administrators manage tickets
        if (!member.hasPermission(Permission.ADMINISTRATOR)
                && member.getRoles().stream().noneMatch(role -> role.getId().equals(supportRoleId))) {
            // Passes with the ADMINISTRATOR permission or a role whose ID equals supportRoleId;
            // with an empty supportRoleId no role matches, so only administrators pass.
            event.reply("❌ Only support staff can use ticket buttons!").setEphemeral(true).queue();
            return;
        }
        
        // Handle different button actions
        switch (action.toLowerCase()) {
            // The action is lowercased before the switch; each handler answers the interaction
            // itself.
            case "claim" -> handleClaimButton(event, ticket, user);
            case "priority" -> handlePriorityButton(event, ticket, user);
            case "status" -> handleStatusButton(event, ticket, user);
            case "close" -> handleCloseButton(event, ticket, user);
            default -> event.reply("❌ Unknown button action!").setEphemeral(true).queue();
        }
    }
    
    /**
     * Handles claim button
     */
    private void handleClaimButton(ButtonInteractionEvent event, TicketData ticket, User user) {
        // A non-empty assignedStaff blocks a second claim and shows the current holder as a
        // mention.
        if (ticket.getAssignedStaff() != null && !ticket.getAssignedStaff().isEmpty()) {
            event.reply("❌ This ticket is already claimed by <@" + ticket.getAssignedStaff() + ">!")
                .setEphemeral(true).queue();
            return;
        }
        
        // Claim the ticket
        ticket.setAssignedStaff(user.getId());
        // A claim forces IN_PROGRESS whatever the previous status was, and the new staff ID,
        // status and activity are then written together.
        ticket.setStatus(TicketStatus.IN_PROGRESS);
        ticket.updateActivity();
        // Runs on the JDA event thread, like all database calls from button handlers.
        updateTicketInDatabase(ticket);
        
        // Send confirmation
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🙋 Ticket Claimed")
            .setDescription("**" + user.getAsTag() + "** has claimed this ticket!")
            .setColor(TicketStatus.IN_PROGRESS.getColor())
            .addField("📊 Status", TicketStatus.IN_PROGRESS.getEmoji() + " " + TicketStatus.IN_PROGRESS.getDisplay(), true)
            .addField("👤 Assigned Staff", "<@" + user.getId() + ">", true)
            .setTimestamp(Instant.now());
        
        // Not ephemeral, so everyone in the ticket channel sees the claim.
        event.replyEmbeds(embed.build()).queue();
        
        // Notify player in Minecraft if online
        notifyPlayerInMinecraft(ticket, "Staff member " + user.getAsTag() + " has claimed your ticket and will assist you shortly!");
    }
    
    /**
     * Handles priority button
     */
    private void handlePriorityButton(ButtonInteractionEvent event, TicketData ticket, User user) {
        // IDs such as "priority_set_T5678042_HIGH" split into four parts, which
        // handlePrioritySetButton reads as ticket and priority; the menu is ephemeral, so only the
        // clicking staff member sees it.
        Button lowBtn = Button.secondary("priority_set_" + ticket.getTicketId() + "_LOW", "🟦 Low");
        Button normalBtn = Button.secondary("priority_set_" + ticket.getTicketId() + "_NORMAL", "🟩 Normal");
        Button highBtn = Button.secondary("priority_set_" + ticket.getTicketId() + "_HIGH", "🟨 High");
        Button urgentBtn = Button.danger("priority_set_" + ticket.getTicketId() + "_URGENT", "🟥 Urgent");
        
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("⚡ Change Ticket Priority")
            .setDescription("Current priority: " + ticket.getPriority().getEmoji() + " **" + ticket.getPriority().getDisplay() + "**\n\nSelect new priority:")
            .setColor(ticket.getPriority().getColor())
            .setTimestamp(Instant.now());
        
        event.replyEmbeds(embed.build())
            .addActionRow(lowBtn, normalBtn, highBtn, urgentBtn)
            .setEphemeral(true).queue();
    }
    
    /**
     * Handles status button
     */
    private void handleStatusButton(ButtonInteractionEvent event, TicketData ticket, User user) {
        // IDs such as "status_set_T5678042_IN_PROGRESS" split into five parts because the status
        // name has an underscore; CLOSED is not offered, so closing only goes through the close
        // confirmation.
        Button openBtn = Button.success("status_set_" + ticket.getTicketId() + "_OPEN", "🟢 Open");
        Button progressBtn = Button.primary("status_set_" + ticket.getTicketId() + "_IN_PROGRESS", "🟡 In Progress");
        Button waitingBtn = Button.secondary("status_set_" + ticket.getTicketId() + "_WAITING_RESPONSE", "🟠 Waiting Response");
        
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("📊 Change Ticket Status")
            .setDescription("Current status: " + ticket.getStatus().getEmoji() + " **" + ticket.getStatus().getDisplay() + "**\n\nSelect new status:")
            .setColor(ticket.getStatus().getColor())
            .setTimestamp(Instant.now());
        
        event.replyEmbeds(embed.build())
            .addActionRow(openBtn, progressBtn, waitingBtn)
            .setEphemeral(true).queue();
    }
    
    /**
     * Handles close button
     */
    private void handleCloseButton(ButtonInteractionEvent event, TicketData ticket, User user) {
        // The confirm and cancel IDs carry the ticket ID in the same third position as the control
        // buttons.
        Button confirmBtn = Button.danger("close_confirm_" + ticket.getTicketId(), "✅ Yes, Close");
        Button cancelBtn = Button.secondary("close_cancel_" + ticket.getTicketId(), "❌ Cancel");
        
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🔒 Close Ticket Confirmation")
            .setDescription("Are you sure you want to close this ticket?\n\n**Ticket:** " + ticket.getTicketId() + "\n**Subject:** " + ticket.getSubject())
            .setColor(Color.RED)
            .addField("⚠️ Warning", "This action cannot be undone!", false)
            .setTimestamp(Instant.now());
        
        event.replyEmbeds(embed.build())
            .addActionRow(confirmBtn, cancelBtn)
            .setEphemeral(true).queue();
    }
    
    /**
     * Handles priority setting button
     */
    private void handlePrioritySetButton(ButtonInteractionEvent event) {
        // Reached for "priority_set_" IDs; the ID's third and fourth parts are the ticket and
        // priority.
        String buttonId = event.getComponentId();
        String[] parts = buttonId.split("_");
        
        if (parts.length < 4) {
            event.reply("❌ Invalid priority button!").setEphemeral(true).queue();
            return;
        }
        
        String ticketId = parts[2];
        // Priority names have no underscore, so parts[3] is the whole name.
        String priorityStr = parts[3];
        
        TicketData ticket = activeTickets.get(ticketId);
        if (ticket == null) {
            event.reply("❌ Ticket not found!").setEphemeral(true).queue();
            return;
        }
        
        try {
            // An unknown name throws IllegalArgumentException, handled in the catch below.
            TicketPriority newPriority = TicketPriority.valueOf(priorityStr);
            TicketPriority oldPriority = ticket.getPriority();
            
            // Only posts the request; the ticket's priority itself is not changed
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("⚡ Priority Change Requested")
                .setDescription("Priority change has been requested for this ticket.")
                .setColor(newPriority.getColor())
                .addField("📊 Current Priority", oldPriority.getEmoji() + " " + oldPriority.getDisplay(), true)
                .addField("🔄 Requested Priority", newPriority.getEmoji() + " " + newPriority.getDisplay(), true)
                .addField("👤 Requested by", "<@" + event.getUser().getId() + ">", true)
                .setTimestamp(Instant.now());
            
            // The request embed goes to the channel publicly, and the clicker gets a private
            // acknowledgement.
            event.getChannel().sendMessageEmbeds(embed.build()).queue();
            event.reply("✅ Priority change request sent!").setEphemeral(true).queue();
            
            // Notify player in Minecraft
            notifyPlayerInMinecraft(ticket, "Staff has requested to change your ticket priority to " + newPriority.getDisplay());
            
        } catch (IllegalArgumentException e) {
            event.reply("❌ Invalid priority level!").setEphemeral(true).queue();
        }
    }
    
    /**
     * Handles status setting button
     */
    private void handleStatusSetButton(ButtonInteractionEvent event) {
        // Reached for "status_set_" IDs.
        String buttonId = event.getComponentId();
        String[] parts = buttonId.split("_");
        
        if (parts.length < 4) {
            event.reply("❌ Invalid status button!").setEphemeral(true).queue();
            return;
        }
        
        // The status is rebuilt from every part after the ticket ID:
        // ["status","set","T5678042","IN","PROGRESS"] gives "IN_PROGRESS".
        String ticketId = parts[2];
        // Status names may themselves contain underscores (e.g. IN_PROGRESS)
        String statusStr = String.join("_", Arrays.copyOfRange(parts, 3, parts.length));
        
        // A ticket closed while the menu was open is no longer found.
        TicketData ticket = activeTickets.get(ticketId);
        if (ticket == null) {
            event.reply("❌ Ticket not found!").setEphemeral(true).queue();
            return;
        }
        
        try {
            // Unknown names throw IllegalArgumentException, answered in the catch.
            TicketStatus newStatus = TicketStatus.valueOf(statusStr);
            TicketStatus oldStatus = ticket.getStatus();
            
            // Choosing the current status changes nothing and writes nothing to the database.
            if (oldStatus == newStatus) {
                event.reply("❌ Ticket is already in " + newStatus.getDisplay() + " status!").setEphemeral(true).queue();
                return;
            }
            
            // Update status
            ticket.setStatus(newStatus);
            // The new status and activity time go to the database in one update.
            ticket.updateActivity();
            updateTicketInDatabase(ticket);
            
            // Send confirmation
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("📊 Status Updated")
                .setDescription("Ticket status has been updated!")
                .setColor(newStatus.getColor())
                .addField("📊 Previous Status", oldStatus.getEmoji() + " " + oldStatus.getDisplay(), true)
                .addField("📊 New Status", newStatus.getEmoji() + " " + newStatus.getDisplay(), true)
                .addField("👤 Updated by", "<@" + event.getUser().getId() + ">", true)
                .setTimestamp(Instant.now());
            
            // The change is announced publicly in the channel, while the clicker gets a private
            // acknowledgement.
            event.getChannel().sendMessageEmbeds(embed.build()).queue();
            event.reply("✅ Status updated successfully!").setEphemeral(true).queue();
            
            // Notify player in Minecraft
            notifyPlayerInMinecraft(ticket, "Your ticket status has been updated to: " + newStatus.getDisplay());
            
        } catch (IllegalArgumentException e) {
            // Reached only for a status name the enum does not define.
            event.reply("❌ Invalid status level!").setEphemeral(true).queue();
        }
    }
    
    /**
     * Handles close confirmation button
     */
    private void handleCloseConfirmButton(ButtonInteractionEvent event) {
        // Reached for "close_confirm_" IDs; parts[2] is the ticket ID.
        String buttonId = event.getComponentId();
        String[] parts = buttonId.split("_");
        
        if (parts.length < 3) {
            event.reply("❌ Invalid close button!").setEphemeral(true).queue();
            return;
        }
        
        String ticketId = parts[2];
        
        // Null when the ticket was already closed, e.g. by the player's command or an earlier
        // click on confirm.
        TicketData ticket = activeTickets.get(ticketId);
        if (ticket == null) {
            event.reply("❌ Ticket not found or already closed!").setEphemeral(true).queue();
            return;
        }
        
        // Close the ticket
        ticket.setStatus(TicketStatus.CLOSED);
        // Status and activity are set before the update so the row stores CLOSED; removal from
        // activeTickets makes later buttons report "not found".
        ticket.updateActivity();
        updateTicketInDatabase(ticket);
        
        // Remove from active tickets
        activeTickets.remove(ticketId);
        
        // Send closure confirmation
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🔒 Ticket Closed")
            .setDescription("This ticket has been closed by staff. This channel will be deleted shortly.")
            .setColor(TicketStatus.CLOSED.getColor())
            .addField("🆔 Ticket ID", ticket.getTicketId(), true)
            .addField("👤 Closed by", "<@" + event.getUser().getId() + ">", true)
            .addField("📅 Closed at", "<t:" + System.currentTimeMillis() / 1000 + ":F>", true)
            .setTimestamp(Instant.now());
        
        // The public closing notice is posted before the ephemeral reply and before the deletion
        // task is scheduled.
        event.getChannel().sendMessageEmbeds(embed.build()).queue();
        event.reply("✅ Ticket closed successfully! Channel will be deleted.").setEphemeral(true).queue();
        
        // Schedule channel deletion after 3 seconds
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // Deletes the channel where the button was clicked, and only if it is a TextChannel.
            try {
                // The pattern binds textChannel only when the cast holds; other channel types are
                // left in place.
                if (event.getChannel() instanceof TextChannel textChannel) {
                    textChannel.delete().queue(
                        success -> {
                            plugin.getLogger().info("[Ticketing] 🗑️ Successfully deleted Discord channel for ticket: " + ticket.getTicketId());
                            // The mapping is dropped only after Discord confirms the delete.
                            ticketChannels.remove(ticket.getTicketId());
                        },
                        error -> plugin.getLogger().warning("[Ticketing] Failed to delete Discord channel: " + error.getMessage())
                    );
                }
            } catch (Exception e) {
                // Catches exceptions thrown synchronously by building the delete request.
                plugin.getLogger().warning("[Ticketing] Error deleting Discord channel: " + e.getMessage());
            }
        }, 60L); // 3 seconds = 60 ticks
        
        // Notify player in Minecraft
        notifyPlayerInMinecraft(ticket, "Your ticket has been closed by staff. Thank you for using our support system!");
    }
    
    /**
     * Handles close cancel button
     */
    private void handleCloseCancelButton(ButtonInteractionEvent event) {
        // Only replies to the clicker; the ticket and channel are left unchanged.
        event.reply("❌ Ticket closure cancelled.").setEphemeral(true).queue();
    }
    
    /**
     * Notifies player in Minecraft if they're online
     */
    private void notifyPlayerInMinecraft(TicketData ticket, String message) {
        // Called from JDA threads, so the lookup and messages run on the main thread via runTask;
        // an offline player gets no message and nothing is queued for later.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(ticket.getPlayerUuid());
            if (player != null && player.isOnline()) {
                player.sendMessage("§9🎫 Ticket Update:");
                player.sendMessage("§7" + message);
                player.sendMessage("§7Ticket ID: §e" + ticket.getTicketId());
            }
        });
    }
    
    /**
     * Checks if ticketing is enabled
     */
    public boolean isEnabled() {
        // Reflects only the outcome of initialize or a null config during reload.
        return enabled;
    }
    
    /**
     * Gets count of active tickets for statistics
     */
    public int getActiveTicketsCount() {
        // Counts unclosed tickets only, because closed ones are removed from the map.
        return activeTickets.size();
    }
    
    /**
     * Gets all active tickets for a player
     */
    public List<TicketData> getPlayerTickets(UUID playerUuid) {
        // Filters activeTickets by owner, so closed tickets are not included; Stream.toList
        // returns an unmodifiable list.
        return activeTickets.values().stream()
            .filter(ticket -> ticket.getPlayerUuid().equals(playerUuid))
            .toList();
    }
}
