/*
 * Starts the Discord integration: on enable it writes the default config, creates the welcome,
 * linking, daily-reward and ticketing features, binds commands to them, and 40 ticks later hands
 * the Discord client built by the welcome feature to the other three. The daily-reward feature
 * becomes an event listener only when its initialize call returns true. A static instance exposes
 * the running plugin to other code. On disable, just the linking and then the welcome feature are
 * shut down.
 */
package me.melrolio;

import me.melrolio.features.DailyRewardFeature;
import me.melrolio.features.LinkingFeature;
import me.melrolio.features.TicketingFeature;
import me.melrolio.features.WelcomeFeature;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for MelroLio
 * 
 * A Discord integration plugin for Minecraft servers.
 */
public class MelroLioPlugin extends JavaPlugin {
    
    /**
     * Assigned at the start of onEnable, so it is null until the plugin has been enabled.
     */
    private static MelroLioPlugin instance;
    private WelcomeFeature welcomeFeature;
    private LinkingFeature linkingFeature;
    private DailyRewardFeature dailyRewardFeature;
    private TicketingFeature ticketingFeature;
    
    @Override
    public void onEnable() {
        // Set instance
        instance = this;
        
        // Log startup
        getLogger().info("Starting MelroLio Plugin...");
        
        // Load configuration
        saveDefaultConfig();
        getLogger().info("Configuration loaded");
        
        // Initialize welcome feature
        getLogger().info("Initializing Welcome feature...");
        // The Discord client is started here, but getJDA stays null when the token or channel ID
        // is unset or the connection attempt throws.
        welcomeFeature = new WelcomeFeature(this);
        welcomeFeature.enable();
        
        // Initialize linking feature
        getLogger().info("Initializing Linking feature...");
        linkingFeature = new LinkingFeature(this);
        linkingFeature.enable();
        
        // Initialize daily reward feature
        getLogger().info("Initializing Daily Reward feature...");
        // Takes the linking feature, so it has to be created after linkingFeature is assigned and
        // enabled.
        dailyRewardFeature = new DailyRewardFeature(this, linkingFeature);
        if (dailyRewardFeature.initialize()) {
            Bukkit.getPluginManager().registerEvents(dailyRewardFeature, this);
            getLogger().info("Daily Reward feature enabled!");
        } else {
            getLogger().info("Daily Reward feature disabled in config");
        }
        
        // Initialize Ticketing feature
        getLogger().info("Initializing Ticketing feature...");
        // Only constructed here; it gets the Discord client later, in the delayed task, via
        // initialize.
        ticketingFeature = new TicketingFeature(this, linkingFeature);
        
        // Register commands
        getLogger().info("Registering commands...");
        // Must run after all four features are assigned, because each command's executor is one of
        // these fields and an earlier call would bind null executors.
        registerCommands();
        
        // Initialize JDA connections in features after a short delay
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Checked only once, when the delayed task runs; if the welcome feature never built a
            // client, nothing retries and ticketing is never initialized.
            if (welcomeFeature.getJDA() != null) {
                linkingFeature.setJDA(welcomeFeature.getJDA());
                dailyRewardFeature.setJDA(welcomeFeature.getJDA());
                ticketingFeature.initialize(welcomeFeature.getJDA());
                getLogger().info("JDA connected to all features successfully!");
            } else {
                getLogger().warning("JDA not available for features!");
            }
        }, 40L); // 2 seconds delay
        
        // Log completion
        getLogger().info("MelroLio Plugin enabled successfully!");
    }
    
    @Override
    public void onDisable() {
        // Disable features in reverse order
        if (linkingFeature != null) {
            linkingFeature.disable();
        }
        if (welcomeFeature != null) {
            // Runs after the linking feature is disabled; the welcome feature posts the offline
            // message and shuts down the client that the other features were given.
            welcomeFeature.disable();
        }
        
        getLogger().info("MelroLio Plugin disabled!");
    }
    
    /**
     * Returns null until onEnable has run.
     */
    public static MelroLioPlugin getInstance() {
        return instance;
    }
    
    public WelcomeFeature getWelcomeFeature() {
        return welcomeFeature;
    }
    
    public LinkingFeature getLinkingFeature() {
        return linkingFeature;
    }
    
    /**
     * Registers all plugin commands
     */
    private void registerCommands() {
        // A single try covers every registration, so an exception part-way through skips the
        // commands after it.
        try {
            // /discord command
            if (getCommand("discord") != null) {
                // The same LinkingFeature object is the executor for discord, link, unlink and
                // verify.
                getCommand("discord").setExecutor(linkingFeature);
                getLogger().info("Registered /discord command");
            } else {
                getLogger().warning("/discord command not found in plugin.yml!");
            }
            
            // /link command
            if (getCommand("link") != null) {
                getCommand("link").setExecutor(linkingFeature);
                getLogger().info("Registered /link command");
            } else {
                getLogger().warning("/link command not found in plugin.yml!");
            }
            
            // /unlink command
            if (getCommand("unlink") != null) {
                getCommand("unlink").setExecutor(linkingFeature);
                getLogger().info("Registered /unlink command");
            } else {
                getLogger().warning("/unlink command not found in plugin.yml!");
            }
            
            // /verify command
            if (getCommand("verify") != null) {
                getCommand("verify").setExecutor(linkingFeature);
                getLogger().info("Registered /verify command");
            } else {
                getLogger().warning("/verify command not found in plugin.yml!");
            }
            
            // /daily command
            if (getCommand("daily") != null) {
                getCommand("daily").setExecutor(dailyRewardFeature);
                getLogger().info("Registered /daily command");
            } else {
                getLogger().warning("/daily command not found in plugin.yml!");
            }
            
            // /ticket command
            if (getCommand("ticket") != null) {
                getCommand("ticket").setExecutor(ticketingFeature);
                getLogger().info("Registered /ticket command");
            } else {
                getLogger().warning("/ticket command not found in plugin.yml!");
            }
        } catch (Exception e) {
            getLogger().severe("Failed to register commands: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
