// Stand-in for a Minecraft server (Spigot/Paper can't be had here): a console program that loads the plugin that
// plugin.yml on the classpath names and plays the console lines of ../shared/STANDINS.md section 2. Its scheduler
// counts virtual ticks on the console's thread; asynchronous tasks run the same way, which is a simplification.
package me.melrolio.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler, BanList {
    private static final Comparator<Task> TASK_ORDER = Comparator.comparingLong((Task task) -> task.due)
            .thenComparingLong(task -> task.order);

    private final File folder;
    private final PrintStream out;
    private final Discord discord = new Discord(this);
    private final Map<String, ConsolePlayer> players = new LinkedHashMap<>();
    private final Set<UUID> bans = new HashSet<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public boolean isOp() {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private long tick;
    private long taskCount;

    private static final class Task implements BukkitTask {
        private long due;
        private final long period;
        private final long order;
        private final Runnable runnable;

        private Task(long due, long period, long order, Runnable runnable) {
            this.due = due;
            this.period = period;
            this.order = order;
            this.runnable = runnable;
        }
    }

    public ConsoleServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
    }

    /** Loads the plugin named by plugin.yml, gives it its name, logger, data folder and commands, and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Map<String, Object> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands.clear();
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(command -> commands.put(command.toLowerCase(), new PluginCommand(command)));

        File known = new File(folder, "players.txt");
        if (known.exists()) {
            for (String line : Files.readAllLines(known.toPath())) {
                String[] nameAndBan = line.split(" ");
                ConsolePlayer player = player(nameAndBan[0]);
                if (nameAndBan.length > 1) {
                    bans.add(player.getUniqueId());
                }
            }
        }
        Bukkit.setServer(this);
        discord.install();
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, logger(name), new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
        runUntil(tick);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[" + name + "] " + level + record.getMessage()
                        + (record.getThrown() != null ? ": " + record.getThrown() : ""));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }

    public boolean isRunning() {
        return plugin != null;
    }

    /** Disables the plugin, unregisters every listener, closes the Discord stand-in and saves who has played and who is banned. */
    public void stop() {
        if (plugin == null) {
            return;
        }
        plugin.onDisable();
        HandlerList.unregisterAll();
        discord.close();
        tasks.clear();
        plugin = null;
        try {
            Files.write(new File(folder, "players.txt").toPath(), players.values().stream()
                    .map(player -> player.getName() + (player.isBanned() ? " banned" : "")).toList());
        } catch (IOException e) {
            print("[server] Cannot save players.txt: " + e);
        }
    }

    /** Plays one console line, then runs the tasks that have fallen due. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(player(words[1]));
                case "quit" -> quit(player(words[1]));
                case "op" -> player(words[1]).op = true;
                case "perm" -> player(words[1]).permissions.add(words[2]);
                case "ban" -> ban(words[1], words.length > 2 ? line.trim().split(" +", 3)[2] : "Banned by an operator.");
                case "wait" -> runUntil(tick + Long.parseLong(words[1]));
                case "stop" -> stop();
                case "discord" -> discord.run(words, line.trim());
                default -> type(line.trim());
            }
            runUntil(tick);
        } catch (RuntimeException e) {
            print("[console] Cannot play '" + line + "': " + e);
        }
    }

    private void type(String line) {
        if (line.startsWith("/")) {
            dispatchCommand(console, line.substring(1));
            return;
        }
        String[] nameAndCommand = line.split(": /", 2);
        ConsolePlayer player = players.get(nameAndCommand[0].toLowerCase());
        if (nameAndCommand.length < 2 || player == null || !player.isOnline()) {
            print("[console] Unknown line (or player not online): " + line);
            return;
        }
        dispatchCommand(player, nameAndCommand[1]);
    }

    void print(String text) {
        out.println(text.replaceAll("\u00a7.", ""));
    }

    // ===== players =====

    private ConsolePlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new ConsolePlayer(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
    }

    private void join(ConsolePlayer player) {
        if (isBanned(player.getUniqueId())) {
            print("[" + player.getName() + "] (kicked) You are banned from this server.");
        } else if (!player.online) {
            player.online = true;
            callEvent(new PlayerJoinEvent(player));
        }
    }

    void quit(ConsolePlayer player) {
        if (player.online) {
            callEvent(new PlayerQuitEvent(player));
            player.online = false;
        }
    }

    private void ban(String name, String reason) {
        ConsolePlayer player = player(name);
        addBan(name, reason, null, "console");
        if (player.online) {
            player.kickPlayer(reason);
        }
    }

    boolean isBanned(UUID id) {
        return bans.contains(id);
    }

    /** Bans the profile that the target names: a UUID, or the name of a player. */
    @Override
    public BanEntry addBan(String target, String reason, Date expires, String source) {
        // The expiry date is never read, so a ban meant to end stays in force here, unlike Bukkit.
        // The entry returned carries none of the ban's details.
        ConsolePlayer player = players.values().stream()
                .filter(known -> known.getUniqueId().toString().equals(target)).findFirst()
                .orElseGet(() -> player(target));
        bans.add(player.getUniqueId());
        print("[server] " + player.getName() + " was banned by " + source + ": " + reason);
        return new BanEntry() {
        };
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Bukkit returns a live view of the online players. This list is taken at the call and
        // does not follow later joins or quits.
        return players.values().stream().filter(ConsolePlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.online && player.getUniqueId().equals(id))
                .findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new ConsolePlayer(this, null, id));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        // The type is ignored, so every kind of ban list, IP bans included, is this one list of
        // player bans. Bukkit keeps a separate list for each type.
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A plugin command goes to its executor; any other command line is not rebuilt here, only printed. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            print("[server] " + commandLine);
            return false;
        }
        // The executor is called directly. Unlike Bukkit's PluginCommand, no permission from
        // plugin.yml is checked first, and no usage message is sent when the executor returns
        // false. Aliases from plugin.yml are not registered either, since only command names go
        // into the map.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    // ===== events =====

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here. Bukkit also registers handler methods that the
        // listener class declares without public access.
        for (var method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1) {
                continue;
            }
            try {
                HandlerList handlers = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                // The annotation's ignoreCancelled flag is never read, so this handler is called
                // even for a cancelled event. Bukkit skips such a handler.
                handlers.register(new HandlerList.Handler(listener, annotation.priority(), event -> {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                                + " to " + plugin.getName(), e.getCause());
                    }
                }));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No handler list for " + method, e);
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        event.getHandlers().getHandlers().forEach(handler -> handler.executor().accept(event));
    }

    // ===== scheduler =====

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(tick + Math.max(0, delay), period, taskCount++, runnable);
        tasks.add(task);
        return task;
    }

    /** Lets the ticks up to the target pass, running each task as it falls due. */
    private void runUntil(long target) {
        Task next;
        while (plugin != null
                && (next = tasks.stream().filter(task -> task.due <= target).min(TASK_ORDER).orElse(null)) != null) {
            tick = Math.max(tick, next.due);
            tasks.remove(next);
            if (next.period > 0) {
                next.due += next.period;
                tasks.add(next);
            }
            try {
                next.runnable.run();
            } catch (RuntimeException e) {
                print("[server] A scheduled task failed: " + e);
            }
        }
        tick = target;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Bukkit runs this on the next server tick. Here the task falls due in the current tick,
        // so it runs as soon as the current console line or startup finishes, with no tick
        // passing.
        return schedule(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }
}
