/*
 * Runs a once-per-cooldown reward claim for players whose Discord account is linked, backed by a
 * daily_rewards table on the connection that LinkingFeature owns. Call initialize() first: it
 * reads config, creates the table, fills the in-memory claim-time cache and, if configured, starts
 * the reminder reset timer. A /daily claim reads the stored streak, writes the new row, then
 * queues console commands on the scheduler and optionally posts an embed to Discord. Join events
 * share the cooldown cache and the remindedPlayers set to decide whether to send a delayed
 * reminder.
 */
package me.melrolio.features;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.melrolio.MelroLioPlugin;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Serves both as the command executor for /daily and as a listener for player joins, so both paths
 * read the same configuration fields and caches.
 */
public class DailyRewardFeature implements CommandExecutor, Listener {

    private final MelroLioPlugin plugin;
    private final LinkingFeature linkingFeature;
    /**
     * Borrowed from linkingFeature in initializeDatabase, not opened here, and null until then;
     * every query method assumes initialize() has succeeded.
     */
    private Connection database;
    /**
     * Set from outside through setJDA and may stay null, in which case Discord notifications are
     * skipped.
     */
    private JDA jda;

    // Configuration
    private boolean enabled;
    /**
     * Length of the cooldown in whole hours; it also sets the streak grace window, which is this
     * value plus 24 hours.
     */
    private int cooldownHours;
    private boolean streakRewards;
    private boolean discordNotifications;
    private String discordChannelId;
    private boolean joinRemindersEnabled;
    /**
     * Reminder delay in seconds, turned into ticks at 20 per second when the reminder is
     * scheduled.
     */
    private int joinReminderDelay;
    /**
     * When true, a player gets at most one join reminder until they claim or until the 24-hour
     * reset task clears the tracking set.
     */
    private boolean stopAfterClaim;

    // Reward configuration
    private List<String> guaranteedRewards;
    /**
     * Keyed by the pool name from config; the names "rare" and "ultra-rare" also choose the extra
     * chat message in giveDailyRewards.
     */
    private Map<String, RewardPool> rewardPools;
    /**
     * A bonus is paid only when the new streak equals a key exactly; with keys 7 and 14, streak 8
     * earns nothing.
     */
    private Map<Integer, List<String>> streakBonuses;
    private int maxStreak;

    /**
     * Cache of each player's last claim time, filled from the database at startup and updated
     * after each claim; the cooldown checks read only this map, never the table.
     */
    private final Map<UUID, LocalDateTime> lastClaimed = new ConcurrentHashMap<>();
    /**
     * Concurrent set, because the reset timer, the join reminder tasks and claims all change it.
     */
    private final Set<UUID> remindedPlayers = ConcurrentHashMap.newKeySet();

    // Reward pool class
    private static class RewardPool {
        /**
         * Number of distinct entries drawn from the pool when it fires, capped at the size of the
         * list.
         */
        private final int count;
        /**
         * Percent chance that the pool fires on a claim, compared against a roll of 0 to 99, so
         * 100 always fires and 0 never does.
         */
        private final int chance;
        private final List<String> rewards;

        public RewardPool(int count, int chance, List<String> rewards) {
            this.count = count;
            this.chance = chance;
            this.rewards = rewards;
        }

        public int getCount() {
            return count;
        }

        public int getChance() {
            return chance;
        }

        public List<String> getRewards() {
            return rewards;
        }
    }

    /**
     * Leaves the feature disabled until initialize() has read the config, so commands and join
     * events refuse to act before that.
     */
    public DailyRewardFeature(MelroLioPlugin plugin, LinkingFeature linkingFeature) {
        this.plugin = plugin;
        this.linkingFeature = linkingFeature;
        this.enabled = false; // Start disabled until config check
    }

    /**
     * Runs the steps in a fixed order (config, table, cache, timer) because the later steps need
     * the database and settings the earlier ones set. Returns false without touching the database
     * when disabled, and catches any failure, logs it and returns false.
     */
    public boolean initialize() {
        try {
            loadConfiguration();

            if (!enabled) {
                plugin.getLogger().info("Daily Reward system is disabled in config");
                return false;
            }

            initializeDatabase();
            loadPlayerData();

            // The reset timer only matters when reminders are limited to one per player, so it is
            // started just in that case.
            if (joinRemindersEnabled && stopAfterClaim) {
                startDailyResetTask();
            }

            plugin.getLogger().info("Daily Reward system initialized successfully!");
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize Daily Reward system: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public void setJDA(JDA jda) {
        this.jda = jda;
    }

    /**
     * Reads every setting under daily-rewards into fields and puts in built-in defaults for empty
     * reward lists, pools and streak bonuses.
     */
    private void loadConfiguration() {
        plugin.getLogger().info("[DailyReward] Loading configuration...");

        if (plugin.getConfig() == null) {
            plugin.getLogger().severe("[DailyReward] Config is null! Cannot load settings.");
            this.enabled = false;
            return;
        }

        // Debug the raw config value first
        Object rawValue = plugin.getConfig().get("daily-rewards.enabled");
        plugin.getLogger().info("[DailyReward] Raw config value for 'daily-rewards.enabled': " + rawValue +
                " (type: " + (rawValue != null ? rawValue.getClass().getSimpleName() : "null") + ")");

        // A missing key gives false, so the system stays off unless the config turns it on.
        this.enabled = plugin.getConfig().getBoolean("daily-rewards.enabled", false);

        plugin.getLogger().info("[DailyReward] Daily rewards enabled setting: " + this.enabled);

        // Returning here leaves the reward fields unset (null on the first load), which is why the
        // command and join paths check enabled before reading them.
        if (!enabled) {
            plugin.getLogger().warning("[DailyReward] Daily rewards are disabled in config.yml");
            plugin.getLogger().warning("[DailyReward] To enable: set 'daily-rewards.enabled: true'");
            return;
        }

        // Defaults when keys are missing: 24 hours cooldown, streak bonuses and Discord posts on,
        // reminders on after 5 seconds, and one reminder per claim cycle.
        this.cooldownHours = plugin.getConfig().getInt("daily-rewards.cooldown-hours", 24);
        this.streakRewards = plugin.getConfig().getBoolean("daily-rewards.streak-rewards", true);
        this.discordNotifications = plugin.getConfig().getBoolean("daily-rewards.discord-notifications", true);
        this.discordChannelId = plugin.getConfig().getString("daily-rewards.discord-channel-id", "");
        this.joinRemindersEnabled = plugin.getConfig().getBoolean("daily-rewards.join-reminders.enabled", true);
        this.joinReminderDelay = plugin.getConfig().getInt("daily-rewards.join-reminders.delay-seconds", 5);
        this.stopAfterClaim = plugin.getConfig().getBoolean("daily-rewards.join-reminders.stop-after-claim", true);

        // Load guaranteed rewards
        this.guaranteedRewards = plugin.getConfig().getStringList("daily-rewards.reward-system.guaranteed-rewards");
        // Bukkit returns an empty list for a missing key, so an absent or empty list falls back to
        // the two default commands.
        if (guaranteedRewards.isEmpty()) {
            // Default rewards
            this.guaranteedRewards = Arrays.asList(
                    "eco give {player} 50",
                    "xp add {player} 50");
        }

        // Load random reward pools
        this.rewardPools = new HashMap<>();
        // Each child of random-pools becomes one pool, with count defaulting to 1 and chance to
        // 100.
        if (plugin.getConfig().getConfigurationSection("daily-rewards.reward-system.random-pools") != null) {
            for (String poolName : plugin.getConfig()
                    .getConfigurationSection("daily-rewards.reward-system.random-pools").getKeys(false)) {
                int count = plugin.getConfig()
                        .getInt("daily-rewards.reward-system.random-pools." + poolName + ".count", 1);
                int chance = plugin.getConfig()
                        .getInt("daily-rewards.reward-system.random-pools." + poolName + ".chance", 100);
                List<String> rewards = plugin.getConfig()
                        .getStringList("daily-rewards.reward-system.random-pools." + poolName + ".rewards");

                // A pool with no reward commands is dropped, so an empty pool is never kept or
                // rolled.
                if (!rewards.isEmpty()) {
                    rewardPools.put(poolName, new RewardPool(count, chance, rewards));
                }
            }
        }

        // Default reward pools if none configured
        if (rewardPools.isEmpty()) {
            // Fallback pool used only when no valid pool was loaded: it always fires and hands out
            // 2 of its 3 commands.
            rewardPools.put("common", new RewardPool(2, 100, Arrays.asList(
                    "give {player} diamond 1",
                    "give {player} emerald 2",
                    "eco give {player} 75")));
        }

        // Load streak rewards
        this.streakBonuses = new HashMap<>();
        // Each child key under streak-bonuses must be a day number, and its value is the list of
        // commands for that day.
        if (plugin.getConfig().getConfigurationSection("daily-rewards.streak-bonuses") != null) {
            for (String day : plugin.getConfig().getConfigurationSection("daily-rewards.streak-bonuses").getKeys(false)) {
                try {
                    // Keys that are not integers, such as "week", are logged and skipped, and the
                    // rest still load.
                    int dayNum = Integer.parseInt(day);
                    List<String> commands = plugin.getConfig().getStringList("daily-rewards.streak-bonuses." + day);
                    streakBonuses.put(dayNum, commands);
                    // Keeps the largest configured day seen so far.
                    maxStreak = Math.max(maxStreak, dayNum);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid streak day: " + day);
                }
            }
        }

        // Default streak rewards if none configured
        if (streakBonuses.isEmpty()) {
            // Built-in milestones at 7, 14 and 30 days, used only when no numeric streak keys were
            // loaded.
            streakBonuses.put(7, Arrays.asList("give {player} diamond 5"));
            streakBonuses.put(14, Arrays.asList("give {player} emerald 20"));
            streakBonuses.put(30, Arrays.asList("give {player} netherite_ingot 1"));
            maxStreak = 30;
        }
    }

    /**
     * Rereads the config file from disk and refreshes the settings only; the database connection,
     * claim cache and reset timer stay as initialize() left them.
     */
    public void reloadConfiguration() {
        plugin.getLogger().info("[DailyReward] Manually reloading configuration...");

        // Force reload of config file
        plugin.reloadConfig();

        // Reload our settings
        loadConfiguration();

        plugin.getLogger().info("[DailyReward] Configuration reloaded. Enabled: " + this.enabled);
    }

    /**
     * Needs LinkingFeature to have opened its connection first, and throws if it has not. The
     * table is keyed by the player UUID as text, so each player has at most one row.
     */
    private void initializeDatabase() throws SQLException {
        this.database = linkingFeature.getDatabase();
        if (database == null) {
            throw new SQLException("Cannot access database - LinkingFeature not initialized");
        }

        // Create daily rewards table
        String createTable = """
                CREATE TABLE IF NOT EXISTS daily_rewards (
                    minecraft_uuid TEXT PRIMARY KEY,
                    minecraft_name TEXT NOT NULL,
                    last_claimed TEXT NOT NULL,
                    current_streak INTEGER DEFAULT 1,
                    total_claims INTEGER DEFAULT 1,
                    created_at TEXT DEFAULT CURRENT_TIMESTAMP
                )
                """;

        // Try-with-resources closes the statement but keeps the shared connection open.
        try (Statement stmt = database.createStatement()) {
            stmt.execute(createTable);
        }

        plugin.getLogger().info("Daily rewards database initialized");
    }

    /**
     * Fills the claim cache from the table. An error is logged, not thrown, so initialize() still
     * succeeds with whatever rows were read before the failure.
     */
    private void loadPlayerData() {
        try {
            // Batch load all last claim times
            String query = "SELECT minecraft_uuid, last_claimed FROM daily_rewards";
            try (Statement stmt = database.createStatement();
                    ResultSet rs = stmt.executeQuery(query)) {

                while (rs.next()) {
                    UUID uuid = UUID.fromString(rs.getString("minecraft_uuid"));
                    String lastClaimedStr = rs.getString("last_claimed");
                    // Timestamps are stored with LocalDateTime.toString in updatePlayerData, so
                    // parse reads them back; they carry no time zone and are taken as server-local
                    // time.
                    LocalDateTime lastClaimed = LocalDateTime.parse(lastClaimedStr);
                    this.lastClaimed.put(uuid, lastClaimed);
                }
            }

            plugin.getLogger().info("Loaded daily reward data for " + lastClaimed.size() + " players");

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load player data: " + e.getMessage());
        }
    }

    /**
     * Checks in order: the system is enabled, the sender is a player, and the player's Discord
     * account is linked. Only then is the command routed, and any exception is turned into a chat
     * error and a log entry.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Current config value, shown to help diagnose a disabled system
        boolean currentConfigValue = plugin.getConfig().getBoolean("daily-rewards.enabled", false);

        // The reason the system is off is explained by comparing the live config value with the
        // flag set at the last load.
        if (!enabled) {
            sender.sendMessage("§c❌ Daily rewards system is disabled!");
            sender.sendMessage("§7Contact administration to enable it in config.yml");
            sender.sendMessage("§7Required setting: §edaily-rewards.enabled: true");
            sender.sendMessage("§7Current config value: §e" + currentConfigValue);

            if (currentConfigValue) {
                sender.sendMessage("§e⚠️ Config shows enabled but system didn't initialize properly!");
                sender.sendMessage("§7Try restarting the server or reload the plugin");
                sender.sendMessage("§7Check server logs for initialization errors");
            } else {
                sender.sendMessage("§c⚠️ Please set 'daily-rewards.enabled: true' in config.yml");
                sender.sendMessage("§7Then restart the server or reload the plugin");
            }
            return true;
        }

        // Console and command blocks are refused because claims are stored per player UUID.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c❌ This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // Check if player has Discord linked
        if (!linkingFeature.isLinked(player.getUniqueId())) {
            // Linking is required for every subcommand, including info and reload.
            player.sendMessage("§c❌ You must link your Discord account first!");
            player.sendMessage("§7Use §9/discord link §7to get started.");
            return true;
        }

        // Only the command named "daily" is handled; returning false for others makes Bukkit show
        // the usage text.
        String commandName = command.getName().toLowerCase();

        try {
            switch (commandName) {
                case "daily":
                    return handleDailyCommand(player, args);
                default:
                    return false;
            }

        } catch (Exception e) {
            player.sendMessage("§c❌ An error occurred while processing your request!");
            plugin.getLogger().severe("Error in daily reward command: " + e.getMessage());
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Handle the daily reward command
     */
    private boolean handleDailyCommand(Player player, String[] args) {
        // With no arguments /daily claims. The first argument is matched without regard to case,
        // "info" and "status" do the same thing, and reload is limited to the melrolio.admin
        // permission or operators.
        if (args.length == 0) {
            // Default action - claim daily reward
            return claimDailyReward(player);
        }

        // Only the first argument matters; any further arguments are ignored.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "claim":
                return claimDailyReward(player);

            case "info":
            case "status":
                return showDailyInfo(player);

            case "streak":
                return showStreakInfo(player);

            case "reload":
                // A reload that turns the system off takes effect at once, since the next command
                // checks enabled again.
                if (player.hasPermission("melrolio.admin") || player.isOp()) {
                    reloadConfiguration();
                    player.sendMessage("§a✓ Daily rewards configuration reloaded!");
                    player.sendMessage("§7System enabled: §e" + enabled);
                } else {
                    player.sendMessage("§c❌ You don't have permission to reload configuration!");
                }
                return true;

            default:
                player.sendMessage("§c❌ Unknown subcommand!");
                player.sendMessage("§7Available commands:");
                player.sendMessage("§7• §9/daily §7- Claim your daily reward");
                player.sendMessage("§7• §9/daily info §7- View your reward status");
                player.sendMessage("§7• §9/daily streak §7- View your streak information");
                if (player.hasPermission("melrolio.admin") || player.isOp()) {
                    player.sendMessage("§7• §9/daily reload §7- Reload configuration (Admin)");
                }
                return true;
        }
    }

    /**
     * Claim the daily reward for a player
     */
    private boolean claimDailyReward(Player player) {
        // The streak is worked out before anything is written. A claim within cooldown plus 24
        // hours of the last one adds 1 to the stored streak, and a later claim or a first claim
        // starts again at 1. Example with a 24-hour cooldown: last claim 30 hours ago gives 30,
        // which is at most 48, so a stored streak of 6 becomes 7.
        UUID playerUuid = player.getUniqueId();

        // Check cooldown
        if (isOnCooldown(playerUuid)) {
            // The cooldown is confirmed here, so the formatted time is always in the future or
            // "Available now" if it expires between the calls.
            LocalDateTime nextClaim = getNextClaimTime(playerUuid);
            String timeLeft = formatTimeLeft(nextClaim);

            player.sendMessage("§c❌ Daily reward is on cooldown!");
            player.sendMessage("§7Next claim available in: §e" + timeLeft);
            return true;
        }

        // Process the claim
        try {
            // Returns 0 when the player has no row, which the branches below replace with 1 or a
            // value of 1 or more.
            int currentStreak = getCurrentStreak(playerUuid);
            boolean isNewStreak = false;

            // Check if streak should be broken (missed a day)
            LocalDateTime lastClaimed = this.lastClaimed.get(playerUuid);
            // This local shadows the cache field and holds the time before this claim; it is read
            // again later to decide whether to show the reset warning.
            if (lastClaimed != null) {
                // toHours truncates, so 48 hours 59 minutes counts as 48 and still keeps the
                // streak with a 24-hour cooldown.
                long hoursSinceLastClaim = Duration.between(lastClaimed, LocalDateTime.now()).toHours();

                // If more than cooldown + 24 hours, reset streak
                if (hoursSinceLastClaim > (cooldownHours + 24)) {
                    // A reset streak of 1 can itself match a day-1 bonus key if one is configured.
                    currentStreak = 1;
                    isNewStreak = true;
                } else {
                    currentStreak++;
                }
            } else {
                // First time claiming
                currentStreak = 1;
                isNewStreak = true;
            }

            // Update database first, so that a failed claim gives nothing
            updatePlayerData(playerUuid, player.getName(), currentStreak);

            // Give the daily rewards
            giveDailyRewards(player);

            // Check for streak bonus
            boolean hasStreakBonus = false;
            // The bonus is checked against the new streak value; the commands run on the main
            // thread after the daily reward commands queued just before.
            if (streakRewards && streakBonuses.containsKey(currentStreak)) {
                giveStreakBonus(player, currentStreak);
                hasStreakBonus = true;
            }

            // Update cache
            this.lastClaimed.put(playerUuid, LocalDateTime.now());

            // Remove from in-memory reminder list if stopAfterClaim is enabled
            if (stopAfterClaim) {
                // Taking the player out of the reminded set lets the next join reminder run once
                // the new cooldown ends.
                remindedPlayers.remove(playerUuid);
            }

            // Success message
            player.sendMessage("§a🎁 Daily reward claimed successfully!");
            player.sendMessage("§7Current streak: §e" + currentStreak + " day" + (currentStreak > 1 ? "s" : ""));

            if (hasStreakBonus) {
                player.sendMessage("§6✨ Streak bonus received for " + currentStreak + " days!");
            }

            // Shown only when a previous claim existed, so a first-ever claim does not see a reset
            // warning.
            if (isNewStreak && currentStreak == 1 && lastClaimed != null) {
                player.sendMessage("§c⚠️ Your streak was reset due to inactivity");
            }

            // Show next milestone
            int nextMilestone = getNextStreakMilestone(currentStreak);
            // The next milestone is 0 when no bonus day is above the current streak, and then no
            // line is shown.
            if (nextMilestone > 0) {
                player.sendMessage("§7Next streak bonus: §6" + nextMilestone + " days");
            }

            // Send Discord notification
            if (discordNotifications && jda != null && !discordChannelId.isEmpty()) {
                // The claim is already saved, so a Discord failure does not undo it;
                // sendDiscordNotification also catches its own errors.
                sendDiscordNotification(player, currentStreak, hasStreakBonus);
            }

            return true;

        } catch (Exception e) {
            player.sendMessage("§c❌ Failed to claim daily reward!");
            plugin.getLogger().severe("Failed to process daily reward for " + player.getName() + ": " + e.getMessage());
            return true;
        }
    }

    /**
     * Show daily reward information
     */
    private boolean showDailyInfo(Player player) {
        // Cooldown status comes from the cache, while streak and total come from the database; a
        // database error hides only the streak lines.
        UUID playerUuid = player.getUniqueId();

        player.sendMessage("§9📋 Daily Reward Info:");
        player.sendMessage("§7Account Status: §a✅ Linked");

        if (isOnCooldown(playerUuid)) {
            LocalDateTime nextClaim = getNextClaimTime(playerUuid);
            String timeLeft = formatTimeLeft(nextClaim);
            player.sendMessage("§7Status: §c⏰ On Cooldown");
            player.sendMessage("§7Next claim: §e" + timeLeft);
        } else {
            player.sendMessage("§7Status: §a✅ Available");
        }

        // Get streak info
        try {
            // A player with no row shows streak 0 and total 0.
            int streak = getCurrentStreak(playerUuid);
            int totalClaims = getTotalClaims(playerUuid);

            player.sendMessage("§7Current streak: §e" + streak + " day" + (streak > 1 ? "s" : ""));
            player.sendMessage("§7Total claims: §e" + totalClaims);

            int nextMilestone = getNextStreakMilestone(streak);
            if (nextMilestone > 0) {
                player.sendMessage("§7Next streak bonus: §6" + nextMilestone + " days");
            }

        } catch (Exception e) {
            player.sendMessage("§c❌ Failed to load reward data");
        }

        return true;
    }

    /**
     * Show streak information
     */
    private boolean showStreakInfo(Player player) {
        // Lists each bonus day with the number of commands it runs, not the commands themselves.
        player.sendMessage("§6🏆 Streak Milestones:");

        if (streakBonuses.isEmpty()) {
            player.sendMessage("§7No streak bonuses configured");
            return true;
        }

        // Sort streak milestones
        List<Integer> sortedDays = new ArrayList<>(streakBonuses.keySet());
        // The map is a HashMap with no order, so the days are copied and sorted ascending for
        // display.
        sortedDays.sort(Integer::compareTo);

        for (int day : sortedDays) {
            List<String> rewards = streakBonuses.get(day);
            // The plural "s" is added only for more than one reward, so a single-command day reads
            // "1 bonus reward".
            player.sendMessage("§7Day §e" + day + "§7: §a" + rewards.size() + " bonus reward" +
                    (rewards.size() > 1 ? "s" : ""));
        }

        return true;
    }

    /**
     * Give the daily rewards to a player
     */
    private void giveDailyRewards(Player player) {
        // Builds the full command list on the calling thread: all guaranteed commands, then for
        // each pool that passes its chance roll, count distinct entries in random order. The
        // commands then run on the main thread with "{player}" replaced by the player's name.
        List<String> rewardsToGive = new ArrayList<>();
        List<String> rarityMessages = new ArrayList<>();

        // Add guaranteed rewards
        rewardsToGive.addAll(guaranteedRewards);

        // Process random reward pools
        Random random = new Random();
        // HashMap iteration order is unspecified, so the order of pools, and of their commands and
        // messages, can vary.
        for (Map.Entry<String, RewardPool> entry : rewardPools.entrySet()) {
            String poolName = entry.getKey();
            RewardPool pool = entry.getValue();

            // Check if this pool should give rewards this time
            if (random.nextInt(100) < pool.getChance()) {
                // Shuffle and pick random rewards from this pool
                List<String> availableRewards = new ArrayList<>(pool.getRewards());
                // The copy is shuffled so the configured list keeps its order, and taking the
                // first count entries gives distinct picks. Example: count 2 from three entries
                // gives two different commands.
                Collections.shuffle(availableRewards);

                // A count bigger than the list hands out the whole list, and zero or negative
                // hands out nothing.
                int count = Math.min(pool.getCount(), availableRewards.size());
                for (int i = 0; i < count; i++) {
                    rewardsToGive.add(availableRewards.get(i));
                }

                // Add special message
                if (poolName.equals("rare")) {
                    // The message depends only on the pool name matching exactly, and is sent
                    // whenever that pool fires.
                    rarityMessages.add("§6✨ You got a RARE reward!");
                } else if (poolName.equals("ultra-rare")) {
                    rarityMessages.add("§c🌟 You got an ULTRA RARE reward! §c🌟");
                }
            }
        }

        // Execute all reward commands
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Each command runs as the console, so it is not bound by the player's permissions;
            // one failing command is logged and the rest still run.
            for (String command : rewardsToGive) {
                try {
                    // Plain text replacement: every "{player}" in the command becomes the player's
                    // name.
                    String processedCommand = command.replace("{player}", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
                } catch (Exception e) {
                    plugin.getLogger()
                            .warning("Failed to execute daily reward command: " + command + " - " + e.getMessage());
                }
            }

            // Send rarity messages
            for (String message : rarityMessages) {
                player.sendMessage(message);
            }

            // The count is the number of commands run, including any that failed.
            player.sendMessage("§7You received §e" + rewardsToGive.size() + " §7rewards!");
        });
    }

    /**
     * Give streak bonus rewards
     */
    private void giveStreakBonus(Player player, int streak) {
        // Runs the bonus commands for this exact streak day; a day with no entry returns quietly.
        List<String> bonusCommands = streakBonuses.get(streak);
        if (bonusCommands == null) {
            return;
        }

        // Dispatched on the main thread with the same placeholder replacement and per-command
        // error logging as the daily rewards.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (String command : bonusCommands) {
                try {
                    String processedCommand = command.replace("{player}", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
                } catch (Exception e) {
                    plugin.getLogger()
                            .warning("Failed to execute streak bonus command: " + command + " - " + e.getMessage());
                }
            }
        });
    }

    /**
     * Check if a player is on daily reward cooldown
     */
    private boolean isOnCooldown(UUID playerUuid) {
        // Works only from the cache; a player not in it is never on cooldown.
        LocalDateTime lastClaimed = this.lastClaimed.get(playerUuid);
        if (lastClaimed == null) {
            return false; // Never claimed before
        }

        LocalDateTime now = LocalDateTime.now();
        long hoursSince = Duration.between(lastClaimed, now).toHours();

        // Whole hours, truncated: with 24 hours, 23 hours 59 minutes gives 23 and is still on
        // cooldown, while exactly 24 hours is free.
        return hoursSince < cooldownHours;
    }

    /**
     * Get the next time a player can claim their reward
     */
    private LocalDateTime getNextClaimTime(UUID playerUuid) {
        // A player not in the cache can claim now, so the current time is returned.
        LocalDateTime lastClaimed = this.lastClaimed.get(playerUuid);
        if (lastClaimed == null) {
            return LocalDateTime.now(); // Can claim immediately
        }

        // The minute-level moment the cooldown ends, while isOnCooldown counts only whole hours.
        return lastClaimed.plusHours(cooldownHours);
    }

    /**
     * Format remaining time until next claim
     */
    private String formatTimeLeft(LocalDateTime nextClaim) {
        // Returns "Available now" once the time has passed. Otherwise the whole remaining minutes
        // are split into hours and minutes, so 95 minutes gives "1h 35m" and 40 seconds gives
        // "0m".
        LocalDateTime now = LocalDateTime.now();
        if (now.isAfter(nextClaim)) {
            return "Available now";
        }

        // toMinutes truncates, so any leftover seconds are dropped from the shown time.
        long totalMinutes = Duration.between(now, nextClaim).toMinutes();
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }

    /**
     * Get current streak for a player
     */
    private int getCurrentStreak(UUID playerUuid) throws SQLException {
        // Reads the stored streak with a bound parameter for the UUID; the caller handles
        // SQLException.
        String query = "SELECT current_streak FROM daily_rewards WHERE minecraft_uuid = ?";

        try (PreparedStatement stmt = database.prepareStatement(query)) {
            stmt.setString(1, playerUuid.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("current_streak");
                }
            }
        }

        // No row means the player has never claimed, shown as a streak of 0.
        return 0;
    }

    /**
     * Get total claims for a player
     */
    private int getTotalClaims(UUID playerUuid) throws SQLException {
        // Same single-row lookup as getCurrentStreak, but for the running claim count, with 0 when
        // there is no row.
        String query = "SELECT total_claims FROM daily_rewards WHERE minecraft_uuid = ?";

        try (PreparedStatement stmt = database.prepareStatement(query)) {
            stmt.setString(1, playerUuid.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("total_claims");
                }
            }
        }

        return 0;
    }

    /**
     * Update player data after claiming reward
     */
    private void updatePlayerData(UUID playerUuid, String playerName, int currentStreak) throws SQLException {
        // SQLite's INSERT OR REPLACE writes one row per UUID. The subquery reads the old total
        // before the row is replaced and adds 1, so a total of 4 becomes 5 and a first claim gets
        // 1. The claim time is stored as ISO text for loadPlayerData to parse.
        String query = """
                INSERT OR REPLACE INTO daily_rewards
                (minecraft_uuid, minecraft_name, last_claimed, current_streak, total_claims)
                VALUES (?, ?, ?, ?,
                    COALESCE((SELECT total_claims FROM daily_rewards WHERE minecraft_uuid = ?), 0) + 1)
                """;

        try (PreparedStatement stmt = database.prepareStatement(query)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setString(2, playerName);
            stmt.setString(3, LocalDateTime.now().toString());
            stmt.setInt(4, currentStreak);
            // The UUID is bound a second time because the subquery has its own placeholder.
            stmt.setString(5, playerUuid.toString());

            stmt.executeUpdate();
        }
    }

    /**
     * Start daily reset task for join reminders
     */
    private void startDailyResetTask() {
        // Runs immediately, then repeats every 24 hours of ticks
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // stopAfterClaim is checked on each run, so after a reload turns it off the timer
            // still fires but clears nothing.
            if (stopAfterClaim) {
                // Clear all in-memory reminder tracking
                remindedPlayers.clear();
                plugin.getLogger().info("Daily reward reminders reset for all players");
            }
        }, 0L, 20L * 60L * 60L * 24L); // Run every 24 hours
    }

    /**
     * Get the next streak milestone for a player
     */
    private int getNextStreakMilestone(int currentStreak) {
        // Iterate in ascending order so the nearest milestone is found
        for (int milestone : new TreeSet<>(streakBonuses.keySet())) {
            // The TreeSet gives ascending order, so the first key above the streak is the nearest
            // milestone. With keys 7, 14 and 30, a streak of 7 gives 14, and 30 gives 0.
            if (milestone > currentStreak) {
                return milestone;
            }
        }
        // 0 means the streak is at or past the highest bonus day.
        return 0; // No more milestones
    }

    /**
     * Send Discord notification for reward claim
     */
    private void sendDiscordNotification(Player player, int streak, boolean hasStreakBonus) {
        // Does nothing without a JDA instance or a channel ID, and also when JDA cannot find a
        // text channel with that ID.
        if (jda == null || discordChannelId.isEmpty()) {
            return;
        }

        try {
            // The ID is looked up by JDA, which returns null when it knows no such text channel;
            // that case is skipped silently.
            TextChannel channel = jda.getTextChannelById(discordChannelId);
            if (channel == null) {
                return;
            }

            // Gold embed when a streak bonus was paid, green otherwise; the timestamp is the
            // moment the claim was sent.
            EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("🎁 Daily Reward Claimed")
                    .setColor(hasStreakBonus ? new Color(255, 215, 0) : new Color(0, 255, 0))
                    .addField("Player", player.getName(), true)
                    .addField("Streak", streak + " day" + (streak > 1 ? "s" : ""), true)
                    .setTimestamp(Instant.now());

            if (hasStreakBonus) {
                embed.addField("Bonus", "✨ Streak bonus received!", false);
            }

            // queue() sends the message asynchronously, so a send failure after this point is not
            // caught by the block below.
            channel.sendMessageEmbeds(embed.build()).queue();

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send Discord notification: " + e.getMessage());
        }
    }

    // Event handlers

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Schedules one reminder per join for linked players, delayed by the configured seconds.
        // When stopAfterClaim is set, players already in remindedPlayers are skipped both now and
        // when the task runs.
        if (!enabled || !joinRemindersEnabled) {
            return;
        }

        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();

        // Check if player has linked account
        if (!linkingFeature.isLinked(playerUuid)) {
            return;
        }

        // Check if we should skip reminders for this player
        if (stopAfterClaim && remindedPlayers.contains(playerUuid)) {
            // Early skip so no task is scheduled for a player already reminded in this cycle.
            return;
        }

        // Schedule reminder
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Checked when the task runs, not at join, so a player who logged off or claimed
            // during the delay gets nothing.
            if (player.isOnline() && !isOnCooldown(playerUuid)) {
                // Double-check they haven't been reminded in the meantime
                if (stopAfterClaim && remindedPlayers.contains(playerUuid)) {
                    // A second join within the delay schedules a second task, and this check stops
                    // both from sending the reminder.
                    return;
                }

                try {
                    // Get player's current streak info
                    int currentStreak = getCurrentStreak(playerUuid);
                    // With a streak of 0, all milestones count, so the lowest bonus day is shown.
                    int nextMilestone = getNextStreakMilestone(currentStreak);

                    player.sendMessage("§a🎁 Your daily reward is available!");
                    player.sendMessage("§7Use §9/daily §7to claim your rewards.");

                    // Only players who have claimed before see a streak line, always worded with
                    // "days".
                    if (currentStreak > 0) {
                        player.sendMessage("§7Current streak: §e" + currentStreak + " days");
                    }

                    if (nextMilestone > 0) {
                        player.sendMessage("§7Next streak bonus: §6" + nextMilestone + " days");
                    }

                    // Mark as reminded if stop-after-claim is enabled
                    if (stopAfterClaim) {
                        // Recorded only after the reminder is sent successfully; if the database
                        // lookup fails, the basic reminder below is sent without marking the
                        // player.
                        remindedPlayers.add(playerUuid);
                    }

                } catch (Exception e) {
                    // If we can't get streak info, still send basic reminder
                    player.sendMessage("§a🎁 Your daily reward is available!");
                    player.sendMessage("§7Use §9/daily §7to claim it.");
                }
            }
        }, joinReminderDelay * 20L); // Convert seconds to ticks
    }

    // Utility methods

    /**
     * Check if a player has a linked Discord account
     */
    public boolean isPlayerLinked(UUID playerUuid) {
        // Passes the check straight to linkingFeature.
        return linkingFeature.isLinked(playerUuid);
    }

    /**
     * Get whether the system is enabled
     */
    public boolean isEnabled() {
        // Reflects the last config load, which reloadConfiguration can change at runtime.
        return enabled;
    }

    /**
     * Get database connection
     */
    public Connection getDatabase() {
        // The connection shared with LinkingFeature, or null if initialize() stopped before
        // initializeDatabase.
        return database;
    }
}
