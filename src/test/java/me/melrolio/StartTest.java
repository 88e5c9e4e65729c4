/*
 * Starts the plugin first with its own default config and no Discord token, then with Discord
 * configured and every feature off, checking the start log and how /discord, /link, /unlink,
 * /verify, /daily and /ticket answer.
 */
package me.melrolio;

import static me.melrolio.Console.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path folder;

    @Test
    void startsFromPluginYmlAndEachCommandReachesItsFeature() throws Exception {
        // No changes, so the plugin writes config.yml itself, checked below.
        try (Console console = Console.start(folder)) {
            assertInOrder(console.started(), "[MelroLio] Starting MelroLio Plugin...",
                    "WARNING: Discord bot token not configured!", "Registered /ticket command",
                    "MelroLio Plugin enabled successfully!");
            assertTrue(Files.exists(folder.resolve("plugins/MelroLio/config.yml")));

            String answers = console.run("join Steve", "Steve: /discord", "Steve: /link", "Steve: /unlink",
                    "Steve: /verify", "Steve: /daily", "Steve: /ticket");
            // Without a token the bot never connects, so /discord and /link both say so; /daily
            // still asks for a link first.
            assertInOrder(answers, "[Steve] ❌ Discord bot is not connected!", "[Steve] ❌ Discord bot is not connected!",
                    "[Steve] ❌ Your account is not linked to Discord!", "[Steve] ❌ This command is for Discord use only!",
                    "[Steve] ❌ You must link your Discord account first!", "[Steve] ❌ Ticketing system is disabled!",
                    "Config shows enabled but system didn't initialize properly!");

            // The stop line disables the plugin, logging the linking feature's shutdown before the
            // plugin's.
            assertInOrder(console.run("stop"), "Linking feature disabled", "MelroLio Plugin disabled!");
        }
    }

    @Test
    void aFeatureTurnedOffInConfigSaysHowToTurnItOn() throws Exception {
        // Each pair flips one feature's enabled flag to false; each then logs it at start and
        // names the setting when its command is used.
        try (Console console = Console.withDiscord(folder, "linking:\n  enabled: true", "linking:\n  enabled: false",
                "daily-rewards:\n  enabled: true", "daily-rewards:\n  enabled: false",
                "ticketing:\n  enabled: true", "ticketing:\n  enabled: false")) {
            assertInOrder(console.started(), "Linking feature is disabled in config.yml!",
                    "Daily Reward feature disabled in config", "Ticketing feature is disabled in config.yml!");
            assertInOrder(console.run("join Steve", "Steve: /discord link", "Steve: /daily", "Steve: /ticket"),
                    "❌ Account linking system is disabled!", "Please set 'linking.enabled: true' in config.yml",
                    "❌ Daily rewards system is disabled!", "Please set 'daily-rewards.enabled: true' in config.yml",
                    "❌ Ticketing system is disabled!", "Please set 'ticketing.enabled: true' in config.yml");
        }
    }
}
