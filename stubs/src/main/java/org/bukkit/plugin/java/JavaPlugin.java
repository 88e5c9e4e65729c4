// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: the members MelroLio calls, and the
// init(...) call through which the server stand-in gives the plugin its name, logger, data folder and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private Logger logger;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    public final void init(Server server, String name, Logger logger, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.logger = logger;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Copies the plugin's own config.yml resource into the data folder, unless it is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (resource == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            dataFolder.mkdirs();
            Files.copy(resource, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml to " + file + ": " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike JavaPlugin, which sets the embedded config.yml as defaults on the reloaded
        // configuration, this stub loads the file alone, so a key absent from it gives the
        // getter's own default.
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }
}
