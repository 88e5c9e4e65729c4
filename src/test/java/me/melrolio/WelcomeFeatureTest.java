package me.melrolio;

import static me.melrolio.Console.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WelcomeFeatureTest {
    /**
     * JUnit gives each test method its own empty directory, so nothing written under it carries
     * over to the next test.
     */
    @TempDir
    Path folder;

    @Test
    void announcesServerAndPlayersWithTheBotStatusFollowingTheCount() throws Exception {
        try (Console console = Console.withDiscord(folder, "title: \"🎉 Player Joined!\"", "title: \"Welcome aboard\"")) {
            assertInOrder(console.started(), "[discord status] playing Minecraft Server",
                    "[discord #general] 🟢 **Server Online** - Minecraft server is now running!",
                    "[discord status] playing 0 players online", "JDA connected to all features successfully!");

            // Each announcement and its count come before the status with the same count: 1, then
            // 2, then 1 again once Alex quits.
            assertInOrder(console.run("join Steve", "join Alex", "quit Alex"),
                    "[discord #general] embed: Welcome aboard", "**Steve** has joined the server!", "👥 Players Online: 1",
                    "[discord status] playing 1 players online",
                    "[discord #general] embed: Welcome aboard", "**Alex** has joined the server!", "👥 Players Online: 2",
                    "[discord status] playing 2 players online",
                    "[discord #general] embed: 👋 Player Left", "**Alex** has left the server!", "👥 Players Online: 1",
                    "[discord status] playing 1 players online");

            assertInOrder(console.run("stop"), "[discord #general] 🔴 **Server Offline** - Minecraft server is shutting down!",
                    "Disconnected from Discord");
        }
    }

    @Test
    void aReloadFromAnotherPluginReconnectsOnceAndKeepsAnnouncing() throws Exception {
        try (Console console = Console.withDiscord(folder)) {
            console.run("join Steve");
            MelroLioPlugin.getInstance().getWelcomeFeature().reload();
            String output = console.printed() + console.run("wait 1", "join Alex");
            assertInOrder(output, "[discord #general] 🔴 **Server Offline**", "Connecting to Discord...",
                    "[discord #general] 🟢 **Server Online**", "**Alex** has joined the server!");
            // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts
            // every match, even one at the very end. For example, "x Server Online" gives 2
            // pieces, which is one match.
            assertEquals(1, output.split("Server Online", -1).length - 1, output);
        }
    }

    @Test
    void plainTextWithoutEmbedsAndNothingForJoinsWhenTurnedOff() throws Exception {
        try (Console console = Console.withDiscord(folder, "join-messages: true", "join-messages: false",
                "use-embeds: true", "use-embeds: false")) {
            String output = console.run("join Steve", "join Alex", "quit Alex");
            assertFalse(output.contains("joined"), output);
            assertInOrder(output, "[discord #general] 👋 **Alex** left the server! (1 players online)");
        }
    }
}
