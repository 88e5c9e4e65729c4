/*
 * Links Minecraft players to Discord users with six-digit codes, stores each link in a SQLite
 * table and keeps it mirrored in two in-memory maps, then uses those links to copy names, roles
 * and bans between the two sides and to run reward commands. enable() reads config.yml, opens the
 * database, loads every stored link into the maps and registers the Bukkit join handler; setJDA
 * must come after it, because the Discord listener is attached only when enabled is already true.
 * A player's /discord link puts a code into pendingVerifications, and a "!verify <code>" message
 * on Discord consumes it, inserts the row, fills both maps, syncs the member and hands out
 * rewards. Bukkit tasks, JDA callbacks and the Bukkit async scheduler all use the same maps and
 * the same database connection.
 */
package me.melrolio.features;

import java.awt.Color;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.melrolio.MelroLioPlugin;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Serves at once as a JDA listener for messages and member join and leave events, a Bukkit
 * listener for player joins and a Bukkit command executor, so one instance carries the link state
 * that both platforms read.
 */
public class LinkingFeature extends ListenerAdapter implements Listener, CommandExecutor {
    private final MelroLioPlugin plugin;
    /**
     * Stays null until setJDA receives a bot. Discord-facing paths check it and either stop or
     * fall back to printing raw Discord IDs instead of user tags.
     */
    private JDA jda;
    /**
     * Read by the command handler, the join handler and both ban handlers. Only enable() and
     * disable() change it, and enable() leaves it false when config turns linking off or the
     * database cannot be opened.
     */
    private boolean enabled = false;
    
    // Database
    private Connection database;
    /**
     * Keyed by the code string. /discord link adds entries, and an entry is removed either by a
     * successful !verify or by the expiry sweep at the start of every verification attempt.
     */
    private final Map<String, VerificationCode> pendingVerifications = new ConcurrentHashMap<>();
    /**
     * Forward index from player UUID to Discord ID. Every put or remove here is paired with the
     * matching change in discordToMinecraft, so a lookup from either side finds the same pair.
     */
    private final Map<UUID, String> minecraftToDiscord = new ConcurrentHashMap<>();
    /**
     * Reverse index that Discord-side handlers use to find the player from a message author's ID,
     * and to refuse a second link for a Discord account that is already linked.
     */
    private final Map<String, UUID> discordToMinecraft = new ConcurrentHashMap<>();
    
    // Configuration
    private Map<String, String> roleMapping; // Minecraft group -> Discord role ID
    /**
     * These flags are read each time a sync, info reply or ban event runs, so a configuration
     * reload changes behaviour without the feature having to be enabled again.
     */
    private boolean syncRoles;
    private boolean syncNames;
    private boolean syncBans;
    private boolean rewardSystem;
    
    /**
     * Reads the linking settings from whatever config the plugin has loaded at construction time.
     * enable() later reloads the file from disk but rereads only linking.enabled, not these
     * settings.
     */
    public LinkingFeature(MelroLioPlugin plugin) {
        this.plugin = plugin;
        loadConfiguration();
    }
    
    /**
     * Steps run in a fixed order: config check, database open, loading the rows into the maps,
     * then Bukkit event registration. setJDA needs enabled to be true when it is called, so it
     * must come after this method.
     */
    public void enable() {
        try {
            plugin.getLogger().info("🔍 Starting LinkingFeature initialization...");
            
            // Reloading from disk means a linking.enabled value edited since startup is seen here.
            // The sync and reward flags loaded by the constructor keep their old values.
            plugin.reloadConfig(); // Force reload config
            boolean linkingEnabled = plugin.getConfig().getBoolean("linking.enabled", true);
            plugin.getLogger().info("[Linking] Configuration check - linking.enabled: " + linkingEnabled);
            
            if (!linkingEnabled) {
                plugin.getLogger().warning("[Linking] ⚠️ Linking feature is disabled in config.yml!");
                plugin.getLogger().warning("[Linking] To enable it, set 'linking.enabled: true' in config.yml");
                plugin.getLogger().warning("[Linking] Skipping LinkingFeature initialization...");
                enabled = false;
                return;
            }
            
            // Set before the database step so later steps run with the feature on. A database that
            // fails to open turns it off again at the next check.
            enabled = true; // Set enabled flag early
            plugin.getLogger().info("[Linking] Feature enabled flag set to: " + enabled);
            
            // initializeDatabase reports failure by returning false instead of throwing, so the
            // branch that follows handles an unopenable links.db and returns before any events are
            // registered.
            plugin.getLogger().info("💾 Initializing database...");
            // Initialize database
            if (!initializeDatabase()) {
                plugin.getLogger().severe("Failed to initialize database for Linking feature!");
                enabled = false;
                return;
            }
            
            // After this load, the maps and not the database answer isLinked and the other public
            // lookups.
            plugin.getLogger().info("📊 Loading existing linked accounts...");
            // Load existing links
            loadLinkedAccounts();
            
            // This registers only the Bukkit side (onPlayerJoin). The Discord handlers are
            // attached separately in setJDA.
            plugin.getLogger().info("🎯 Registering events...");
            // Register events
            Bukkit.getPluginManager().registerEvents(this, plugin);
            
            enabled = true;
            plugin.getLogger().info("✅ Linking feature enabled successfully!");
            plugin.getLogger().info("🔗 Account linking system is now active!");
            
        } catch (Exception e) {
            plugin.getLogger().severe("❌ Failed to enable Linking feature: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Closes the shared connection and then empties all three maps, so after a later enable() the
     * maps are filled only from what the database holds.
     */
    public void disable() {
        try {
            // Cleared first so that commands and events arriving during shutdown stop at their
            // enabled checks instead of reaching the connection being closed.
            enabled = false;
            
            if (database != null && !database.isClosed()) {
                database.close();
            }
            
            pendingVerifications.clear();
            minecraftToDiscord.clear();
            discordToMinecraft.clear();
            
            plugin.getLogger().info("Linking feature disabled");
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error disabling Linking feature: " + e.getMessage());
        }
    }
    
    /**
     * This is the only place the Discord listener is registered, and only when enable() has
     * already succeeded. Passing null just clears the field, and Discord paths then use their
     * fallbacks.
     */
    public void setJDA(JDA jda) {
        this.jda = jda;
        if (enabled && jda != null) {
            jda.addEventListener(this);
            plugin.getLogger().info("JDA instance set for Linking feature");
        }
    }
    
    /**
     * Opens a SQLite connection to links.db in the plugin data folder and creates both tables if
     * they are missing. It returns false on any exception so that enable() can back out.
     */
    private boolean initializeDatabase() {
        try {
            plugin.getLogger().info("🗄️ Initializing LinkingFeature database...");
            
            // Ensure plugin data folder exists
            if (!plugin.getDataFolder().exists()) {
                // SQLite creates the database file on first connect but not its missing parent
                // folder, so the folder is made first.
                plugin.getDataFolder().mkdirs();
                plugin.getLogger().info("Created plugin data folder: " + plugin.getDataFolder().getAbsolutePath());
            }
            
            // Absolute path, so the JDBC URL below does not depend on the server's working
            // directory.
            String dbPath = plugin.getDataFolder().getAbsolutePath() + "/links.db";
            plugin.getLogger().info("Database path: " + dbPath);
            
            // The single connection opened here is shared by every query in this class and stays
            // open until disable() closes it.
            database = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            
            // The UNIQUE constraints on minecraft_uuid and discord_id make any second insert for
            // an account that is already linked fail with SQLException, which backs up the
            // in-memory checks.
            String createLinksTable = """
                CREATE TABLE IF NOT EXISTS linked_accounts (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    minecraft_uuid TEXT UNIQUE NOT NULL,
                    minecraft_name TEXT NOT NULL,
                    discord_id TEXT UNIQUE NOT NULL,
                    discord_name TEXT NOT NULL,
                    linked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    last_sync TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
            """;
            
            // Log of rewards handed out. Each row holds the player's UUID, which the foreign key
            // ties to a linked account, and the reward type string.
            String createRewardsTable = """
                CREATE TABLE IF NOT EXISTS link_rewards (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    minecraft_uuid TEXT NOT NULL,
                    reward_type TEXT NOT NULL,
                    reward_value TEXT,
                    given_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (minecraft_uuid) REFERENCES linked_accounts(minecraft_uuid)
                )
            """;
            
            // Both statements are prepared on the same connection and executed in order, so
            // linked_accounts exists before the table whose foreign key names it.
            try (PreparedStatement stmt1 = database.prepareStatement(createLinksTable);
                 PreparedStatement stmt2 = database.prepareStatement(createRewardsTable)) {
                
                stmt1.execute();
                stmt2.execute();
            }
            
            plugin.getLogger().info("✅ Database initialized successfully!");
            return true;
            
        } catch (SQLException e) {
            plugin.getLogger().severe("❌ Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            plugin.getLogger().severe("❌ Unexpected error during database initialization: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Rebuilds roleMapping from linking.role-mapping and reads the four flags, each defaulting to
     * true when its key is absent. A missing linking section only logs a warning, and the defaults
     * then apply.
     */
    private void loadConfiguration() {
        plugin.getLogger().info("[Linking] Loading configuration...");
        
        // Check if config is loaded
        if (plugin.getConfig() == null) {
            plugin.getLogger().severe("[Linking] Config is null! Cannot load settings.");
            return;
        }
        
        // Check if linking section exists
        if (plugin.getConfig().getConfigurationSection("linking") == null) {
            plugin.getLogger().warning("[Linking] 'linking' section not found in config.yml");
            plugin.getLogger().warning("[Linking] Using default settings. Please add linking configuration to config.yml");
        }
        
        // Role mapping
        roleMapping = new HashMap<>();
        // roleMapping is replaced with a fresh map on each call, so a reload drops groups removed
        // from the config instead of merging them with the old mapping.
        if (plugin.getConfig().getConfigurationSection("linking.role-mapping") != null) {
            // getKeys(false) returns only direct children, so each key is a group name and its
            // value is a Discord role ID string; for example, an entry vip: "123" becomes vip ->
            // "123".
            for (String group : plugin.getConfig().getConfigurationSection("linking.role-mapping").getKeys(false)) {
                String roleId = plugin.getConfig().getString("linking.role-mapping." + group);
                roleMapping.put(group, roleId);
                plugin.getLogger().info("[Linking] Role mapping: " + group + " -> " + roleId);
            }
        } else {
            plugin.getLogger().warning("[Linking] No role mapping found in config.yml");
        }
        
        // Settings
        syncRoles = plugin.getConfig().getBoolean("linking.sync-roles", true);
        // Because every default is true, a config that omits these keys has all syncing and the
        // reward system turned on.
        syncNames = plugin.getConfig().getBoolean("linking.sync-names", true);
        syncBans = plugin.getConfig().getBoolean("linking.sync-bans", true);
        rewardSystem = plugin.getConfig().getBoolean("linking.rewards.enabled", true);
        
        plugin.getLogger().info("[Linking] Feature settings:");
        plugin.getLogger().info("[Linking] - Role sync: " + syncRoles);
        plugin.getLogger().info("[Linking] - Name sync: " + syncNames);
        plugin.getLogger().info("[Linking] - Ban sync: " + syncBans);
        plugin.getLogger().info("[Linking] - Reward system: " + rewardSystem);
        plugin.getLogger().info("[Linking] Configuration loaded successfully!");
    }
    
    /**
     * Rereads config.yml and the linking settings. It does not reopen the database, reload links
     * or change the enabled flag.
     */
    public void reloadConfiguration() {
        plugin.getLogger().info("[Linking] Manually reloading configuration...");
        plugin.reloadConfig();
        loadConfiguration();
        plugin.getLogger().info("[Linking] Configuration reloaded successfully!");
    }
    
    /**
     * Reads every row and writes each pair into both maps, so they start as exact inverses. A SQL
     * failure only logs, and the feature still enables with empty maps.
     */
    private void loadLinkedAccounts() {
        try {
            String query = "SELECT minecraft_uuid, discord_id FROM linked_accounts";
            try (PreparedStatement stmt = database.prepareStatement(query);
                 ResultSet rs = stmt.executeQuery()) {
                
                while (rs.next()) {
                    // UUID.fromString throws IllegalArgumentException on a malformed stored value.
                    // This method does not catch it, so it reaches the general catch in enable().
                    UUID mcUuid = UUID.fromString(rs.getString("minecraft_uuid"));
                    String discordId = rs.getString("discord_id");
                    
                    minecraftToDiscord.put(mcUuid, discordId);
                    discordToMinecraft.put(discordId, mcUuid);
                }
            }
            
            plugin.getLogger().info("Loaded " + minecraftToDiscord.size() + " linked accounts from database");
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load linked accounts: " + e.getMessage());
        }
    }
    
    // ===== COMMAND HANDLERS =====
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Get current state for debug
        boolean currentConfigValue = plugin.getConfig().getBoolean("linking.enabled", false);
        
        // When the feature is disabled, every command only explains why. The config value read
        // just above separates "turned off in config" from "turned on but initialization failed".
        if (!enabled) {
            sender.sendMessage("§c❌ Account linking system is disabled!");
            sender.sendMessage("§7Contact administration to enable it in config.yml");
            sender.sendMessage("§7Required setting: §elinking.enabled: true");
            sender.sendMessage("§7Current config value: §e" + currentConfigValue);
            
            if (currentConfigValue) {
                sender.sendMessage("§e⚠️ Config shows enabled but system didn't initialize properly!");
                sender.sendMessage("§7Try restarting the server or reload the plugin");
                sender.sendMessage("§7Check server logs for initialization errors");
            } else {
                sender.sendMessage("§c⚠️ Please set 'linking.enabled: true' in config.yml");
                sender.sendMessage("§7Then restart the server or reload the plugin");
            }
            return true;
        }
        
        // Without a bot, /discord (including /discord unlink) and /link are refused. /unlink and
        // /verify still run, and /unlink works from the maps and database alone.
        if (jda == null && (command.getName().equalsIgnoreCase("discord") || command.getName().equalsIgnoreCase("link"))) {
            sender.sendMessage("§c❌ Discord bot is not connected!");
            sender.sendMessage("§7Please wait for the bot to connect or contact an administrator.");
            return true;
        }
        
        String commandName = command.getName().toLowerCase();
        
        try {
            // Every branch returns true, unknown names included, so Bukkit never prints the
            // command's usage text from plugin.yml.
            switch (commandName) {
                case "discord":
                    return handleDiscordCommand(sender, args);
                case "link":
                    return handleLinkCommand(sender, args);
                case "unlink":
                    return handleUnlinkCommand(sender, args);
                case "verify":
                    return handleVerifyCommand(sender, args);
                default:
                    sender.sendMessage("§c❌ Unknown command. Type §7/discord §cfor help.");
                    return true;
            }
        } catch (Exception e) {
            // Any runtime exception thrown by a handler is reported to the sender and logged here
            // instead of reaching Bukkit.
            sender.sendMessage("§c❌ An error occurred while processing your command.");
            plugin.getLogger().severe("Error in command processing: " + e.getMessage());
            e.printStackTrace();
            return true;
        }
    }
    
    /**
     * Matches the first argument case-insensitively and ignores any further arguments. link and
     * unlink are passed an empty array because neither handler reads its arguments.
     */
    private boolean handleDiscordCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("§9📋 Discord Commands:");
            sender.sendMessage("§7/discord link - Link your Minecraft account to Discord");
            sender.sendMessage("§7/discord linked - Show linked players");
            sender.sendMessage("§7/discord info - Show your linking info");
            sender.sendMessage("§7/discord unlink - Unlink your accounts");
            // Here and in reload, admin means either the melrolio.admin permission or operator
            // status. handleLinkedCommand checks only the permission node.
            if (sender.hasPermission("melrolio.admin") || sender.isOp()) {
                sender.sendMessage("§7/discord reload - Reload configuration (Admin)");
            }
            return true;
        }
        
        // The subcommand is lowercased first, so "/discord LINK" reaches the same branch as
        // "/discord link".
        switch (args[0].toLowerCase()) {
            case "link":
                return handleLinkCommand(sender, new String[0]);
            case "linked":
                return handleLinkedCommand(sender);
            case "info":
                return handleInfoCommand(sender);
            case "unlink":
                return handleUnlinkCommand(sender, new String[0]);
            case "reload":
                if (!sender.hasPermission("melrolio.admin") && !sender.isOp()) {
                    sender.sendMessage("§c❌ You don't have permission to reload configuration!");
                } else {
                    // Applies new role mappings and flags right away, because sync code reads
                    // these fields on every run.
                    reloadConfiguration();
                    sender.sendMessage("§a✓ Linking system configuration reloaded!");
                    sender.sendMessage("§7Features:");
                    sender.sendMessage("§7• Role sync: §e" + syncRoles);
                    sender.sendMessage("§7• Name sync: §e" + syncNames);
                    sender.sendMessage("§7• Ban sync: §e" + syncBans);
                    sender.sendMessage("§7• Reward system: §e" + rewardSystem);
                }
                return true;
            default:
                sender.sendMessage("§c❌ Unknown command. Use §7/discord §cfor help.");
                return true;
        }
    }
    
    /**
     * Prints every entry of minecraftToDiscord with no limit, unlike the Discord-side !linked
     * list, which stops after twenty.
     */
    private boolean handleLinkedCommand(CommandSender sender) {
        if (!sender.hasPermission("melrolio.admin")) {
            sender.sendMessage("§c❌ You don't have permission to use this command!");
            return true;
        }
        
        sender.sendMessage("§9📋 Linked Accounts (" + minecraftToDiscord.size() + "):");
        
        for (Map.Entry<UUID, String> entry : minecraftToDiscord.entrySet()) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(entry.getKey());
            // getName is null for a UUID this server has never seen a player for, hence the
            // "Unknown" fallback.
            String playerName = player.getName() != null ? player.getName() : "Unknown";
            
            if (jda != null) {
                // getUserById reads JDA's user cache, so a linked user who is not cached is shown
                // as Unknown#0000 even though the link exists.
                User discordUser = jda.getUserById(entry.getValue());
                String discordName = discordUser != null ? discordUser.getAsTag() : "Unknown#0000";
                sender.sendMessage("§7- §e" + playerName + " §7<-> §b" + discordName);
            } else {
                sender.sendMessage("§7- §e" + playerName + " §7<-> §b" + entry.getValue());
            }
        }
        
        return true;
    }
    
    /**
     * Reads the link from memory, then needs both a connected bot and a cached Discord user to
     * print details. Each sync line is printed only when its flag is on.
     */
    private boolean handleInfoCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c❌ This command can only be used by players!");
            return true;
        }
        
        String discordId = minecraftToDiscord.get(player.getUniqueId());
        
        if (discordId == null) {
            sender.sendMessage("§c❌ Your account is not linked to Discord!");
            sender.sendMessage("§7Use §9/discord link §7to link your accounts.");
            return true;
        }
        
        // A user missing from JDA's cache gets the "outdated" message even though the link itself
        // is still stored.
        if (jda != null) {
            User discordUser = jda.getUserById(discordId);
            if (discordUser != null) {
                sender.sendMessage("§9📋 Your Linking Info:");
                sender.sendMessage("§7Minecraft: §e" + player.getName());
                sender.sendMessage("§7Discord: §b" + discordUser.getAsTag());
                sender.sendMessage("§7Status: §a✅ Linked");
                
                if (syncRoles) {
                    sender.sendMessage("§7Role Sync: §a✅ Enabled");
                }
                if (syncNames) {
                    sender.sendMessage("§7Name Sync: §a✅ Enabled");
                }
                if (syncBans) {
                    sender.sendMessage("§7Ban Sync: §a✅ Enabled");
                }
            } else {
                sender.sendMessage("§c❌ Discord user not found. Your link might be outdated.");
            }
        } else {
            sender.sendMessage("§c❌ Discord bot is not connected!");
        }
        
        return true;
    }
    
    /**
     * Deletes the database row first and changes the maps only after that succeeds, so a SQL
     * failure leaves memory and disk in agreement.
     */
    private boolean handleUnlinkCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c❌ This command can only be used by players!");
            return true;
        }
        
        // The link is found from memory. A player without an entry gets a message and nothing is
        // deleted.
        String discordId = minecraftToDiscord.get(player.getUniqueId());
        
        if (discordId == null) {
            sender.sendMessage("§c❌ Your account is not linked to Discord!");
            return true;
        }
        
        // Remove from database
        try {
            // Deleting by UUID removes this player's row. The UNIQUE constraints keep it to at
            // most one row.
            String deleteQuery = "DELETE FROM linked_accounts WHERE minecraft_uuid = ?";
            try (PreparedStatement stmt = database.prepareStatement(deleteQuery)) {
                stmt.setString(1, player.getUniqueId().toString());
                stmt.executeUpdate();
            }
            
            // Remove from memory
            minecraftToDiscord.remove(player.getUniqueId());
            // Removing the reverse entry under the same Discord ID keeps discordToMinecraft an
            // exact inverse of minecraftToDiscord.
            discordToMinecraft.remove(discordId);
            
            sender.sendMessage("§a✅ Successfully unlinked your accounts!");
            
            // Try to notify Discord user
            if (jda != null) {
                // The direct message is optional: no bot or an uncached user skips it, and the
                // unlink stands either way.
                User discordUser = jda.getUserById(discordId);
                if (discordUser != null) {
                    try {
                        // openPrivateChannel and the send are queued, so failures that happen
                        // later inside JDA are not caught by the surrounding try, which catches
                        // only exceptions thrown while queueing.
                        discordUser.openPrivateChannel().queue(channel -> {
                            EmbedBuilder embed = new EmbedBuilder()
                                .setTitle("🔗 Account Unlinked")
                                .setDescription("Your Discord account has been unlinked from **" + player.getName() + "**")
                                .setColor(Color.ORANGE)
                                .setTimestamp(OffsetDateTime.now());
                            
                            channel.sendMessageEmbeds(embed.build()).queue();
                        });
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to notify Discord user about unlink: " + e.getMessage());
                    }
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage("§c❌ Failed to unlink accounts: " + e.getMessage());
            plugin.getLogger().warning("Failed to unlink accounts: " + e.getMessage());
        }
        
        return true;
    }
    
    /**
     * One pending link request: a code, the requesting player, and an expiry fixed five minutes
     * after construction. None of its fields change after the constructor.
     */
    private static class VerificationCode {
        /**
         * Static, so all codes are drawn from one shared generator instead of a new one per
         * request.
         */
        private static final SecureRandom CODE_RANDOM = new SecureRandom();

        private final String code;
        private final UUID playerUuid;
        private final String playerName;
        private final long expiryTime;
        
        public VerificationCode(UUID playerUuid, String playerName) {
            // Six-digit code in the range 100000..999998
            this.code = String.format("%06d", 100000 + CODE_RANDOM.nextInt(899999));
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            // 5 * 60 * 1000 = 300000 milliseconds, added to the wall-clock time at creation.
            this.expiryTime = System.currentTimeMillis() + (5 * 60 * 1000); // 5 minutes
        }
        
        public String getCode() { return code; }
        public UUID getPlayerUuid() { return playerUuid; }
        public String getPlayerName() { return playerName; }
        /**
         * Uses a strict comparison, so a code checked at exactly expiryTime is still valid.
         */
        public boolean isExpired() { return System.currentTimeMillis() > expiryTime; }
        /**
         * Clamped at zero, so an expired code reports 0 instead of a negative remainder.
         */
        public long getTimeLeft() { return Math.max(0, expiryTime - System.currentTimeMillis()); }
    }
    
    /**
     * Refuses a player who is already linked. Otherwise it creates a code, stores it under its
     * code string and sends the steps. The link itself is made only when that code arrives on
     * Discord.
     */
    private boolean handleLinkCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c❌ This command can only be used by players!");
            return true;
        }
        
        // Check if already linked
        if (minecraftToDiscord.containsKey(player.getUniqueId())) {
            // Checked from memory only. Without a bot, the player gets the shorter message because
            // no tag can be looked up.
            String discordId = minecraftToDiscord.get(player.getUniqueId());
            if (jda != null) {
                User discordUser = jda.getUserById(discordId);
                String discordName = discordUser != null ? discordUser.getAsTag() : "Unknown#0000";
                sender.sendMessage("§c❌ Your account is already linked to §b" + discordName);
            } else {
                sender.sendMessage("§c❌ Your account is already linked!");
            }
            return true;
        }
        
        // Generate verification code
        VerificationCode verificationCode = new VerificationCode(player.getUniqueId(), player.getName());
        // Each call adds a new entry. Earlier codes for the same player stay in the map until one
        // is used or the expiry sweep removes them.
        pendingVerifications.put(verificationCode.getCode(), verificationCode);
        
        sender.sendMessage("§9🔗 Account Linking Process:");
        sender.sendMessage("§71. Go to Discord server");
        sender.sendMessage("§72. Type: §b!verify " + verificationCode.getCode());
        if (sender instanceof Player playerSender) {
            // The Spigot chat component adds a click action that copies the code to the clipboard,
            // and its hover text repeats the code.
            TextComponent codeMessage = new TextComponent("§73. Your verification code: §e" + verificationCode.getCode());
            TextComponent copyButton = new TextComponent(" §a[Click to Copy]");
            copyButton.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, verificationCode.getCode()));
            copyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Text("§aClick to copy verification code\n§7Code: §e" + verificationCode.getCode())));
            codeMessage.addExtra(copyButton);
            playerSender.spigot().sendMessage(codeMessage);
        } else {
            sender.sendMessage("§73. Your verification code: §e" + verificationCode.getCode());
        }
        sender.sendMessage("§7⏰ Code expires in 5 minutes");
        // Falls back to fixed text when discord.server-invite is not set in config.
        sender.sendMessage("§7📱 Discord Server: " + plugin.getConfig().getString("discord.server-invite", "Ask admin for invite"));
        
        return true;
    }
    
    /**
     * The Minecraft /verify only points the player to /discord link. Verification itself happens
     * in the Discord message listener.
     */
    private boolean handleVerifyCommand(CommandSender sender, String[] args) {
        // This command is only for Discord users, not Minecraft
        sender.sendMessage("§c❌ This command is for Discord use only!");
        sender.sendMessage("§7Use §9/discord link §7to start the linking process.");
        return true;
    }
    
    // ===== DISCORD EVENT HANDLERS =====
    
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Messages from bots, this one included, are ignored, so the bot's own replies can never
        // trigger a command.
        if (event.getAuthor().isBot()) return;
        if (jda == null) return;
        
        // The raw content is used, so matching is exact and case-sensitive; "!Verify 123456"
        // matches nothing.
        String message = event.getMessage().getContentRaw();
        
        // "!verify " is eight characters, so substring(8) keeps everything after the space; for
        // example, "!verify 123456 " becomes "123456" after trim. The other two commands must
        // match the whole message exactly.
        if (message.startsWith("!verify ")) {
            handleDiscordVerification(event, message.substring(8).trim());
        } else if (message.equals("!link")) {
            handleDiscordLinkInfo(event);
        } else if (message.equals("!linked")) {
            handleDiscordLinkedList(event);
        }
    }
    
    /**
     * Sweeps expired codes, looks the code up, and refuses a Discord account that is already
     * linked. It then inserts the row, and only after a successful insert updates both maps,
     * removes the code, replies, syncs and hands out rewards.
     */
    private void handleDiscordVerification(MessageReceivedEvent event, String code) {
        // Clean up expired codes
        pendingVerifications.entrySet().removeIf(entry -> entry.getValue().isExpired());
        
        // The sweep above runs first, so an expired code is already gone at this lookup and gets
        // the same reply as a code that never existed.
        VerificationCode verification = pendingVerifications.get(code);
        
        if (verification == null) {
            event.getChannel().sendMessage("❌ Invalid or expired verification code!").queue();
            return;
        }
        
        String discordId = event.getAuthor().getId();
        // Only the Discord side is checked in memory. The Minecraft side relies on /discord link
        // refusing linked players and on the UNIQUE constraint on minecraft_uuid, which makes the
        // insert throw.
        UUID playerUuid = verification.getPlayerUuid();
        
        // Check if Discord user already linked
        if (discordToMinecraft.containsKey(discordId)) {
            event.getChannel().sendMessage("❌ Your Discord account is already linked to a Minecraft account!").queue();
            return;
        }
        
        // Save to database
        try {
            // Four placeholders are bound below. linked_at and last_sync take their
            // CURRENT_TIMESTAMP column defaults.
            String insertQuery = """
                INSERT INTO linked_accounts (minecraft_uuid, minecraft_name, discord_id, discord_name)
                VALUES (?, ?, ?, ?)
            """;
            
            // The stored player name is the one captured when the code was created, not the
            // player's current name.
            try (PreparedStatement stmt = database.prepareStatement(insertQuery)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, verification.getPlayerName());
                stmt.setString(3, discordId);
                stmt.setString(4, event.getAuthor().getAsTag());
                stmt.executeUpdate();
            }
            
            // Update memory maps
            minecraftToDiscord.put(playerUuid, discordId);
            // The maps change only after executeUpdate returns, and the code is removed only after
            // that, so a failed insert leaves the code usable until it expires.
            discordToMinecraft.put(discordId, playerUuid);
            
            // Remove verification code
            pendingVerifications.remove(code);
            
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("🔗 Accounts Successfully Linked!")
                .setDescription("Your Discord account has been linked to **" + verification.getPlayerName() + "**")
                .addField("✅ Benefits",
                    "• Role synchronization\n• Name synchronization\n• Ban synchronization\n• Rewards",
                    false)
                .setColor(Color.GREEN)
                .setTimestamp(OffsetDateTime.now())
                .setFooter("MelroLio Plugin", null);
            
            // The reply goes to the channel where !verify was typed, not to a direct message.
            event.getChannel().sendMessageEmbeds(embed.build()).queue();
            
            // Notify Minecraft player
            Player onlinePlayer = Bukkit.getPlayer(playerUuid);
            // Bukkit.getPlayer returns null for an offline player, who gets no in-game notice.
            // Sync then runs for online players only, because performSync checks that too.
            if (onlinePlayer != null) {
                onlinePlayer.sendMessage("§a✅ Successfully linked to Discord account: §b" + event.getAuthor().getAsTag());
            }
            
            // Perform initial sync
            performSync(playerUuid, discordId);
            
            // Give rewards if enabled
            if (rewardSystem) {
                // givePlayerReward returns at once for an offline player, so rewards and their
                // database log happen only when the player is online at the moment of linking.
                givePlayerReward(playerUuid, "FIRST_LINK");
            }
            
        } catch (SQLException e) {
            // A UNIQUE conflict on either column also lands here, so that case gets the generic
            // database error reply.
            event.getChannel().sendMessage("❌ Database error occurred while linking accounts!").queue();
            plugin.getLogger().severe("Failed to save linked account: " + e.getMessage());
        }
    }
    
    /**
     * Replies with linking help when the author has no link. Otherwise it shows the linked
     * player's name, online state and the syncs that are switched on.
     */
    private void handleDiscordLinkInfo(MessageReceivedEvent event) {
        String discordId = event.getAuthor().getId();
        UUID playerUuid = discordToMinecraft.get(discordId);
        
        if (playerUuid == null) {
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("🔗 Account Not Linked")
                .setDescription("Your Discord account is not linked to any Minecraft account.")
                .addField("📋 How to Link",
                    "1. Join the Minecraft server\n2. Type `/discord link`\n3. Follow the instructions", false)
                .setColor(Color.ORANGE)
                .setTimestamp(OffsetDateTime.now());
            
            event.getChannel().sendMessageEmbeds(embed.build()).queue();
            return;
        }
        
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
        String playerName = player.getName() != null ? player.getName() : "Unknown";
        // isOnline on an OfflinePlayer reports whether that player is connected right now.
        boolean isOnline = player.isOnline();
        
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🔗 Linked Account Info")
            .addField("👤 Minecraft Player", playerName, true)
            .addField("📱 Discord User", event.getAuthor().getAsTag(), true)
            .addField("🟢 Status", isOnline ? "Online" : "Offline", true)
            .setColor(Color.BLUE)
            .setTimestamp(OffsetDateTime.now());
        
        StringBuilder syncStatus = new StringBuilder();
        if (syncRoles) syncStatus.append("✅ Role Sync\n");
        if (syncNames) syncStatus.append("✅ Name Sync\n");
        if (syncBans) syncStatus.append("✅ Ban Sync\n");
        
        // With all three flags off the field text would be empty, so a placeholder line is used
        // instead.
        if (syncStatus.length() == 0) {
            syncStatus.append("❌ No syncing enabled");
        }
        
        embed.addField("🔄 Synchronization", syncStatus.toString(), false);
        
        event.getChannel().sendMessageEmbeds(embed.build()).queue();
    }
    
    /**
     * Admin-only list. event.getMember() is null outside a guild, such as in a direct message, and
     * that case is refused before hasAdminRole is called.
     */
    private void handleDiscordLinkedList(MessageReceivedEvent event) {
        // Check if user has admin permissions
        if (event.getMember() == null || !hasAdminRole(event.getMember())) {
            event.getChannel().sendMessage("❌ You don't have permission to use this command!").queue();
            return;
        }
        
        StringBuilder linkedList = new StringBuilder();
        int count = 0;
        
        for (Map.Entry<UUID, String> entry : minecraftToDiscord.entrySet()) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(entry.getKey());
            String playerName = player.getName() != null ? player.getName() : "Unknown";
            
            User discordUser = jda.getUserById(entry.getValue());
            String discordName = discordUser != null ? discordUser.getAsTag() : "Unknown#0000";
            
            linkedList.append(String.format("**%s** ↔ %s\n", playerName, discordName));
            
            // Stops after twenty entries only when more than twenty exist. With 25 links it prints
            // 20 lines and then "... and 5 more"; with exactly 20, all are printed with no suffix.
            if (++count >= 20 && minecraftToDiscord.size() > 20) {
                linkedList.append("... and ").append(minecraftToDiscord.size() - 20).append(" more");
                break;
            }
        }
        
        // Empty only when there are no links at all, because every entry appends a line.
        if (linkedList.length() == 0) {
            linkedList.append("No linked accounts found.");
        }
        
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🔗 Linked Accounts (" + minecraftToDiscord.size() + ")")
            .setDescription(linkedList.toString())
            .setColor(Color.BLUE)
            .setTimestamp(OffsetDateTime.now());
        
        event.getChannel().sendMessageEmbeds(embed.build()).queue();
    }
    
    /**
     * When linking.admin-role-id is empty or missing, the Discord ADMINISTRATOR permission
     * decides. Otherwise only a role with that exact ID counts, and ADMINISTRATOR alone is not
     * enough.
     */
    private boolean hasAdminRole(Member member) {
        String adminRoleId = plugin.getConfig().getString("linking.admin-role-id", "");
        if (adminRoleId.isEmpty()) {
            return member.hasPermission(Permission.ADMINISTRATOR);
        }
        
        return member.getRoles().stream().anyMatch(role -> role.getId().equals(adminRoleId));
    }
    
    // ===== MINECRAFT EVENT HANDLERS =====
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // MONITOR priority means this runs after handlers of every other priority for the same
        // join.
        if (!enabled) return;

        Player player = event.getPlayer();
        // The link comes from memory, so no database query runs on the main thread during a join.
        String discordId = minecraftToDiscord.get(player.getUniqueId());

        // For a linked player, the sync is delayed by 20 ticks (about one second at the normal 20
        // ticks per second). performSync then schedules its Minecraft-side work onto the main
        // thread again.
        if (discordId != null) {
            // Perform sync after a delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> performSync(player.getUniqueId(), discordId), 20L);

            // Notify player of link status
            player.sendMessage("§a🔗 Your account is linked to Discord!");

            if (jda != null) {
                User discordUser = jda.getUserById(discordId);
                if (discordUser != null) {
                    player.sendMessage("§7Linked to: §b" + discordUser.getAsTag());
                }
            }
        } else {
            // Suggest linking after a delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // For an unlinked player, this reminder runs 60 ticks after join, about three
                // seconds.
                player.sendMessage("§e🔗 Link your Discord account for extra benefits!");
                player.sendMessage("§7Use §9/discord link §7to get started.");
            }, 60L);
        }
    }
    
    /**
     * Uses only the first guild JDA reports, and returns quietly when there is no bot, no guild,
     * or the Discord user is not a member of that guild. The name and role work runs on the main
     * server thread, and only if the player is online.
     */
    private void performSync(UUID playerUuid, String discordId) {
        if (jda == null) return;
        
        // When the bot is in several guilds, the first one in JDA's list is the only guild synced.
        Guild guild = jda.getGuilds().isEmpty() ? null : jda.getGuilds().get(0);
        if (guild == null) return;
        
        // getMemberById reads the guild's member cache, so a member who is not cached is treated
        // like a non-member and nothing is synced.
        Member discordMember = guild.getMemberById(discordId);
        if (discordMember == null) return;
        
        // Moved onto the main thread because player display names and permission checks are Bukkit
        // calls. Flag values are read when the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(playerUuid);
            if (player == null) return;
            
            if (syncNames) {
                performNameSync(player, discordMember);
            }
            
            if (syncRoles) {
                performRoleSync(player, discordMember, guild);
            }
        });
    }
    
    /**
     * Copies the Minecraft display name to the Discord nickname, cut to 32 characters; for
     * example, a 40-character name keeps its first 32. A request is sent only when the name
     * differs from the current effective name.
     */
    private void performNameSync(Player player, Member discordMember) {
        try {
            String minecraftName = player.getDisplayName();
            if (minecraftName.length() > 32) {
                minecraftName = minecraftName.substring(0, 32);
            }
            
            // getEffectiveName is the nickname if one is set and the username otherwise, so a name
            // that already matches sends no request.
            if (!minecraftName.equals(discordMember.getEffectiveName())) {
                // The change is queued asynchronously and both callbacks only log. A change
                // Discord rejects, for example for lack of permission, ends up in the error
                // callback.
                discordMember.modifyNickname(minecraftName).queue(
                    success -> plugin.getLogger().info("Updated Discord nickname for " + player.getName()),
                    error -> plugin.getLogger().warning("Failed to update Discord nickname: " + error.getMessage())
                );
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error in name sync: " + e.getMessage());
        }
    }
    
    /**
     * For each configured group and role pair, adds the role when the player has the group but not
     * the role, removes it in the opposite case, and leaves it alone when they already agree. Role
     * IDs missing from the guild are skipped, and roles absent from roleMapping are never touched.
     */
    private void performRoleSync(Player player, Member discordMember, Guild guild) {
        try {
            // The group set is computed once per sync and reused for every mapping.
            Set<String> playerGroups = getPlayerGroups(player);
            
            for (Map.Entry<String, String> mapping : roleMapping.entrySet()) {
                String minecraftGroup = mapping.getKey();
                String discordRoleId = mapping.getValue();
                
                // getRoleById returns null for an ID that is unknown in this guild, and such
                // mappings are skipped.
                Role discordRole = guild.getRoleById(discordRoleId);
                if (discordRole == null) continue;
                
                boolean hasGroup = playerGroups.contains(minecraftGroup);
                // Uses the member's roles as cached when this runs. The add and remove requests
                // below are queued, not awaited.
                boolean hasRole = discordMember.getRoles().contains(discordRole);
                
                if (hasGroup && !hasRole) {
                    // Add role
                    guild.addRoleToMember(discordMember, discordRole).queue(
                        success -> plugin.getLogger().info("Added role " + discordRole.getName() + " to " + player.getName()),
                        error -> plugin.getLogger().warning("Failed to add role: " + error.getMessage())
                    );
                } else if (!hasGroup && hasRole) {
                    // Remove role
                    guild.removeRoleFromMember(discordMember, discordRole).queue(
                        success -> plugin.getLogger().info("Removed role " + discordRole.getName() + " from " + player.getName()),
                        error -> plugin.getLogger().warning("Failed to remove role: " + error.getMessage())
                    );
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error in role sync: " + e.getMessage());
        }
    }
    
    /**
     * Groups come from permission nodes of the form group.<name> for four fixed names, plus
     * "default". A mapping for any other group name never matches, so a member who holds that role
     * has it removed.
     */
    private Set<String> getPlayerGroups(Player player) {
        Set<String> groups = new HashSet<>();

        // Simple permission-based group detection
        if (player.hasPermission("group.admin")) groups.add("admin");
        if (player.hasPermission("group.mod")) groups.add("mod");
        if (player.hasPermission("group.vip")) groups.add("vip");
        if (player.hasPermission("group.member")) groups.add("member");
        // Because "default" is always present, a role mapped to default is added to every synced
        // member.
        groups.add("default"); // Everyone gets default

        return groups;
    }
    
    /**
     * Returns at once for an offline player, so neither the reward commands nor the database log
     * happen. Only FIRST_LINK runs commands, but the log row is written for any reward type.
     */
    private void givePlayerReward(UUID playerUuid, String rewardType) {
        Player player = Bukkit.getPlayer(playerUuid);
        if (player == null) return;
        
        switch (rewardType) {
            case "FIRST_LINK" -> {
                // Commands are dispatched from the main thread because this method can be called
                // from a JDA thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Execute commands from config
                    String[] rewards = plugin.getConfig().getStringList("linking.rewards.first-link")
                        .toArray(new String[0]);
                    
                    // The command list is read from config when the task runs, so edits made after
                    // a reload apply to the next link.
                    for (String reward : rewards) {
                        try {
                            // Each command runs as the console, and every "{player}" is replaced
                            // by the name; for example, "give {player} diamond 1" for Steve
                            // becomes "give Steve diamond 1".
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                                reward.replace("{player}", player.getName()));
                            plugin.getLogger().info("Executed reward command: " + reward);
                        } catch (Exception e) {
                            // A failing command is logged and the loop moves on to the next one,
                            // so one bad entry does not block the rest.
                            plugin.getLogger().warning("Failed to execute reward command '" + reward + "': " + e.getMessage());
                        }
                    }
                    
                    player.sendMessage("§a🎁 You received rewards for linking your account!");
                });
            }
        }
        
        // Log reward in database
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The insert runs on an async Bukkit task using the shared connection. A failure only
            // logs and does not affect the rewards already given.
            try {
                String insertReward = "INSERT INTO link_rewards (minecraft_uuid, reward_type) VALUES (?, ?)";
                try (PreparedStatement stmt = database.prepareStatement(insertReward)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, rewardType);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to log reward: " + e.getMessage());
            }
        });
    }
    
    // ===== DISCORD BAN/UNBAN HANDLERS =====
    
    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
        // Runs for every removal, whether a leave, a kick or a ban. Which one it was is decided
        // below by asking Discord for a ban record.
        if (!enabled || !syncBans) return;
        
        String discordId = event.getUser().getId();
        UUID playerUuid = discordToMinecraft.get(discordId);
        
        // retrieveBan succeeds only when a ban exists, so its success callback means the user was
        // banned. The error callback is treated as an ordinary leave and does nothing.
        if (playerUuid != null) {
            // Check if this was a ban
            event.getGuild().retrieveBan(event.getUser()).queue(
                ban -> {
                    // Player was banned on Discord, ban them on Minecraft too
                    OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
                    // When Discord holds no ban reason, a fixed reason text is used instead.
                    String reason = ban.getReason() != null ? ban.getReason() : "Banned from Discord";
                    
                    // Adding to the ban list and kicking are Bukkit calls, so they move from the
                    // JDA callback thread to the main thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        try {
                            // A null name means the server has no record of this player, and then
                            // no ban is added.
                            if (player.getName() != null) {
                                // Adds a profile ban keyed by the UUID string. The null expiry
                                // makes it permanent, and the last argument is recorded as the
                                // ban's source.
                                Bukkit.getBanList(BanList.Type.PROFILE).addBan(
                                    playerUuid.toString(),
                                    "§c[Discord Ban] " + reason,
                                    null, // No expiration
                                    "MelroLio-AutoBan"
                                );
                                
                                plugin.getLogger().info("Auto-banned " + player.getName() + " due to Discord ban: " + reason);
                                
                                // Kick if online
                                if (player.isOnline()) {
                                    ((Player) player).kickPlayer("§c[Discord Ban] " + reason);
                                }
                            }
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to ban player: " + e.getMessage());
                        }
                    });
                },
                error -> {
                    // Not a ban, just a leave
                }
            );
        }
    }
    
    /**
     * Covers the opposite direction: a linked user who rejoins Discord while banned on the server
     * is banned from the guild.
     */
    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        if (!enabled || !syncBans) return;

        String discordId = event.getUser().getId();
        UUID playerUuid = discordToMinecraft.get(discordId);

        if (playerUuid != null) {
            // Check if we should auto-ban based on Minecraft ban status
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);

            // isBanned on an OfflinePlayer checks the server's ban list for that player. Unbanned
            // players are left alone.
            if (player.isBanned()) {
                // Uses a message-deletion window of 0 seconds, so the user's past messages stay.
                // The "§c" colour code becomes part of the Discord ban reason text.
                try {
                    String reason = "Banned in Minecraft - Account synchronization";

                    // Auto-ban in Discord
                    event.getGuild().ban(event.getUser(), 0, TimeUnit.SECONDS)
                        .reason("§c[Minecraft Ban] " + reason)
                        .queue(
                            success -> {
                                plugin.getLogger().info("Auto-banned Discord user " + event.getUser().getAsTag() + " due to Minecraft ban");
                            },
                            error -> {
                                plugin.getLogger().warning("Failed to ban Discord user: " + error.getMessage());
                            }
                        );
                } catch (Exception e) {
                    plugin.getLogger().warning("Error checking Minecraft ban: " + e.getMessage());
                }
            }
        }
    }
    
    // ===== ADMIN METHODS =====
    
    public boolean forceLink(CommandSender sender, String minecraftPlayer, String discordUserId) {
        // Checks only the melrolio.admin node, with no operator fallback. It returns false on
        // every refusal or failure and true only after the link is stored.
        if (!sender.hasPermission("melrolio.admin")) {
            sender.sendMessage("§c❌ You don't have permission to use this command!");
            return false;
        }
        
        // Find player
        OfflinePlayer player = null;
        // Scans every player the server has stored and matches the name case-insensitively. The
        // first match wins.
        for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(minecraftPlayer)) {
                player = p;
                break;
            }
        }
        
        // Players who never joined this server are not found by the scan above.
        if (player == null) {
            sender.sendMessage("§c❌ Player " + minecraftPlayer + " not found!");
            return false;
        }
        
        // Get Discord user
        if (jda == null) {
            sender.sendMessage("§c❌ Discord bot is not connected!");
            return false;
        }
        
        // Reads JDA's user cache, so a valid ID for an uncached user is reported as not found.
        User discordUser = jda.getUserById(discordUserId);
        if (discordUser == null) {
            sender.sendMessage("§c❌ Discord user not found!");
            return false;
        }
        
        try {
            // Unlike the Discord flow, this replaces any existing link on either side instead of
            // refusing, and no sync or reward runs. The old links are deleted first so the UNIQUE
            // constraints cannot reject the insert.
            UUID playerUuid = player.getUniqueId();
            
            // Remove existing links
            removeExistingLinks(playerUuid, discordUserId);
            
            // Create new link
            String insertQuery = """
                INSERT INTO linked_accounts (minecraft_uuid, minecraft_name, discord_id, discord_name)
                VALUES (?, ?, ?, ?)
            """;
            
            // The deletes and this insert are separate statements, so if the insert fails, the
            // earlier deletions have still taken effect.
            try (PreparedStatement stmt = database.prepareStatement(insertQuery)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, player.getName());
                stmt.setString(3, discordUserId);
                stmt.setString(4, discordUser.getAsTag());
                stmt.executeUpdate();
            }
            
            // Update memory
            minecraftToDiscord.put(playerUuid, discordUserId);
            // Both maps are updated after the insert, once the cleanup has already removed the old
            // pairs on both sides.
            discordToMinecraft.put(discordUserId, playerUuid);
            
            sender.sendMessage("§a✅ Successfully force-linked " + player.getName() + " to " + discordUser.getAsTag());
            
            // Notify player if online
            if (player.isOnline()) {
                ((Player) player).sendMessage("§a✅ Your account has been linked to Discord by an administrator!");
            }
            
            return true;
            
        } catch (SQLException e) {
            sender.sendMessage("§c❌ Database error: " + e.getMessage());
            plugin.getLogger().severe("Failed to force link accounts: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Deletes any row for either side, then clears both maps so they stay inverse. For example, if
     * player A was linked to Discord X and Discord Y to player B, forcing A to Y drops both A-X
     * and B-Y from the table and both maps.
     */
    private void removeExistingLinks(UUID playerUuid, String discordUserId) throws SQLException {
        String deleteMinecraft = "DELETE FROM linked_accounts WHERE minecraft_uuid = ?";
        try (PreparedStatement stmt = database.prepareStatement(deleteMinecraft)) {
            stmt.setString(1, playerUuid.toString());
            stmt.executeUpdate();
        }
        
        String deleteDiscord = "DELETE FROM linked_accounts WHERE discord_id = ?";
        try (PreparedStatement stmt = database.prepareStatement(deleteDiscord)) {
            stmt.setString(1, discordUserId);
            stmt.executeUpdate();
        }
        
        // Remove from memory
        String oldDiscordId = minecraftToDiscord.remove(playerUuid);
        // Removing the old partner's reverse entry keeps a stale X-to-A pointer out of
        // discordToMinecraft.
        if (oldDiscordId != null) {
            discordToMinecraft.remove(oldDiscordId);
        }
        
        // The same cleanup from the Discord side removes B's forward entry when Y was linked to
        // someone else.
        UUID oldPlayerUuid = discordToMinecraft.remove(discordUserId);
        if (oldPlayerUuid != null) {
            minecraftToDiscord.remove(oldPlayerUuid);
        }
    }
    
    /**
     * Totals come from memory and the weekly count from the database. The "Connected" line is
     * printed only when that query succeeded.
     */
    public void showLinkingStats(CommandSender sender) {
        if (!sender.hasPermission("melrolio.admin")) {
            sender.sendMessage("§c❌ You don't have permission to use this command!");
            return;
        }
        
        try {
            // The total is the map size, which matches the table as long as every change goes
            // through the paired updates above.
            int totalLinks = minecraftToDiscord.size();
            
            // Count online linked players
            long onlineLinked = minecraftToDiscord.keySet().stream()
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .count();
            
            // Get recent links from database
            String recentQuery = """
                SELECT COUNT(*) FROM linked_accounts
                WHERE linked_at > datetime('now', '-7 days')
            """;
            
            // datetime('now', '-7 days') is SQLite's UTC time seven days back, compared with
            // linked_at values written by CURRENT_TIMESTAMP, which are also UTC.
            int recentLinks = 0;
            try (PreparedStatement stmt = database.prepareStatement(recentQuery);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    recentLinks = rs.getInt(1);
                }
            }
            
            sender.sendMessage("§9📊 Linking Statistics:");
            sender.sendMessage("§7Total Linked Accounts: §e" + totalLinks);
            sender.sendMessage("§7Online Linked Players: §a" + onlineLinked);
            sender.sendMessage("§7Links This Week: §b" + recentLinks);
            sender.sendMessage("§7Database Status: §a✅ Connected");
            
        } catch (SQLException e) {
            sender.sendMessage("§c❌ Failed to retrieve statistics: " + e.getMessage());
        }
    }
    
    // Public API methods
    public boolean isLinked(UUID playerUuid) {
        // The public lookups answer from the in-memory maps, so they see links made since enable()
        // without running a query.
        return minecraftToDiscord.containsKey(playerUuid);
    }
    
    /**
     * Returns the same connection this class uses, which disable() closes.
     */
    public Connection getDatabase() {
        return database;
    }
    
    /**
     * Returns null for a player who has no link.
     */
    public String getDiscordId(UUID playerUuid) {
        return minecraftToDiscord.get(playerUuid);
    }
    
    /**
     * Returns null for a Discord ID that has no link.
     */
    public UUID getMinecraftUuid(String discordId) {
        return discordToMinecraft.get(discordId);
    }
}
