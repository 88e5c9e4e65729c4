package me.melrolio;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.melrolio.stubs.ConsoleServer;

/**
 * The README's start command in a test: the server stand-in on a server folder of the test's own, fed console lines.
 * The plugin's shipped config.yml is written first, with the test's changes (pairs of text and replacement).
 */
final class Console implements AutoCloseable {
    /** Discord set up as the README shows it: token, announcement channel 101, guild 100. */
    static final String[] DISCORD_CONFIG = {
        "\"YOUR_BOT_TOKEN_HERE\"", "stand-in", "\"YOUR_CHANNEL_ID_HERE\"", "\"101\"", "\"YOUR_GUILD_ID_HERE\"", "\"100\""};

    private final Path folder;
    private final boolean discord;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;
    private String started;

    private Console(Path folder, boolean discord, String... configChanges) throws Exception {
        this.folder = folder;
        this.discord = discord;
        // Without Discord and without changes, no config.yml is written, so the plugin copies its
        // own on first start. StartTest checks that the file then exists.
        if (!discord && configChanges.length == 0) {
            start();
            return;
        }
        String config;
        try (InputStream shipped = Console.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(shipped.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Changes come as pairs of text and replacement. They are applied in order, each to every
        // occurrence, so a later pair sees the results of earlier ones and can replace a
        // replacement again.
        for (int i = 0; i < configChanges.length; i += 2) {
            // A text missing from the shipped file fails here, instead of leaving the config
            // quietly unchanged.
            assertTrue(config.contains(configChanges[i]), "config.yml has " + configChanges[i]);
            config = config.replace(configChanges[i], configChanges[i + 1]);
        }
        Files.createDirectories(folder.resolve("plugins/MelroLio"));
        Files.writeString(folder.resolve("plugins/MelroLio/config.yml"), config);
        start();
    }

    /** The shipped config.yml, with the changes given; without changes, the plugin writes it itself. */
    static Console start(Path folder, String... configChanges) throws Exception {
        return new Console(folder, false, configChanges);
    }

    /** Discord configured and the bot handed to the features; alice (201) and bob (202) are in the guild. */
    static Console withDiscord(Path folder, String... configChanges) throws Exception {
        String[] changes = new String[DISCORD_CONFIG.length + configChanges.length];
        System.arraycopy(DISCORD_CONFIG, 0, changes, 0, DISCORD_CONFIG.length);
        System.arraycopy(configChanges, 0, changes, DISCORD_CONFIG.length, configChanges.length);
        return new Console(folder, true, changes);
    }

    /** A fresh server start on the same folder; Discord's state is set up again, with the same ids. */
    void restart() throws Exception {
        server.stop();
        start();
    }

    private void start() throws Exception {
        // Cleared so that, after a restart, started() holds only this start's output.
        output.reset();
        server = new ConsoleServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
        // This runs on every start, so a restart brings back the same guild, channel and users.
        // Anything else a test made in Discord has to be made again.
        if (discord) {
            server.run("discord guild 100 Test");
            server.run("discord channel 101 general");
            server.run("discord user 201 alice");
            server.run("discord user 202 bob");
            // Waited out so that the bot's hand-off is part of started().
            server.run("wait 60");
        }
        started = output.toString(StandardCharsets.UTF_8);
    }

    /** What the start printed, up to the bot's hand-off when Discord is configured. */
    String started() {
        return started;
    }

    /** Plays the lines and gives back what they printed. */
    String run(String... lines) {
        // Only the lines played here count. Output from direct calls made afterwards stays in the
        // buffer for printed() until the next run. run() with no lines just clears it.
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** What was printed since the last lines were played, calls from the test included. */
    String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** The player asks for a code in game and the Discord user sends it with !verify in #general. */
    String link(String player, String discordUser) {
        // The code is six digits. fail() throws, so group(1) is only read after a match.
        Matcher code = Pattern.compile("Type: !verify (\\d{6})").matcher(run(player + ": /discord link"));
        if (!code.find()) {
            fail(player + " got no code");
        }
        return run("discord say " + discordUser + " general !verify " + code.group(1));
    }

    /** One value from links.db. */
    String query(String sql) throws SQLException {
        // A fresh connection each time. Returns the first column of the first row, or null when
        // there is no row.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/MelroLio/links.db"));
             Statement statement = db.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        }
    }

    void update(String sql) throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/MelroLio/links.db"));
             Statement statement = db.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Each text appears in the output, in this order. */
    static void assertInOrder(String output, String... texts) {
        // Each search starts after the previous match, so a text listed twice must appear twice.
        int from = 0;
        for (String text : texts) {
            int at = output.indexOf(text, from);
            if (at < 0) {
                fail("Expected, after position " + from + ": " + text + "\nin output:\n" + output);
            }
            from = at + text.length();
        }
    }
}
