/*
 * Checks account linking from both sides through Console: chat and Discord output in order, and
 * the linked_accounts and link_rewards rows in links.db. Each test starts a fresh server with
 * Discord configured, alice being user 201 and bob 202, and links players with Console.link, which
 * takes the six-digit code from the player's answer and has the Discord user send it with !verify.
 * Restarts and direct calls on the plugin's LinkingFeature show what the database and the running
 * plugin keep.
 */
package me.melrolio;

import static me.melrolio.Console.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import me.melrolio.features.LinkingFeature;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkingFeatureTest {
    /**
     * Offline-mode servers derive a player's UUID like this, from "OfflinePlayer:" plus the name;
     * queries match minecraft_uuid against it and Bukkit.getPlayer finds Steve by it.
     */
    private static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();

    @TempDir
    Path folder;

    @Test
    void aCodeFromMinecraftSentWithVerifyLinksTheAccountsAndGivesTheReward() throws Exception {
        try (Console console = Console.withDiscord(folder)) {
            console.run("join Steve");
            // /link answers like /discord link: a !verify instruction and a click that copies the
            // code.
            assertInOrder(console.run("Steve: /link"), "[Steve] 2. Type: !verify ", "(click: COPY_TO_CLIPBOARD ");
            assertInOrder(console.run("discord say alice general !verify 000000"),
                    "[discord #general] ❌ Invalid or expired verification code!");

            // A successful verify posts the embed in #general, tells Steve alice's tag and runs
            // the first-link reward, eco give 100.
            assertInOrder(console.link("Steve", "alice"),
                    "[discord #general] embed: 🔗 Accounts Successfully Linked!", "linked to **Steve**",
                    "[Steve] ✅ Successfully linked to Discord account: alice#0000",
                    "[server] eco give Steve 100", "[Steve] 🎁 You received rewards for linking your account!");
            assertEquals("201", console.query("SELECT discord_id FROM linked_accounts WHERE minecraft_uuid = '" + STEVE + "'"));
            assertEquals("FIRST_LINK", console.query("SELECT reward_type FROM link_rewards WHERE minecraft_uuid = '" + STEVE + "'"));
        }
    }

    @Test
    void aLinkIsRefusedForALinkedPlayerALinkedDiscordAccountAndTheConsole() throws Exception {
        try (Console console = Console.withDiscord(folder)) {
            console.run("join Steve", "join Alex");
            console.link("Steve", "alice");
            assertInOrder(console.run("Steve: /discord link"), "[Steve] ❌ Your account is already linked to alice#0000");
            // Alex still gets a code (link fails the test otherwise), but alice's verify is
            // refused since she is already linked.
            assertInOrder(console.link("Alex", "alice"),
                    "[discord #general] ❌ Your Discord account is already linked to a Minecraft account!");
            assertInOrder(console.run("/link"), "[console] ❌ This command can only be used by players!");
            assertEquals("1", console.query("SELECT COUNT(*) FROM linked_accounts"));
        }
    }

    @Test
    void linkInfoAndUnlinking() throws Exception {
        try (Console console = Console.withDiscord(folder)) {
            console.run("join Steve", "join Alex", "op Alex");
            console.link("Steve", "alice");
            String help = console.run("Steve: /discord");
            assertInOrder(help, "[Steve] 📋 Discord Commands:", "[Steve] /discord unlink - Unlink your accounts");
            // Steve is not op, so his help omits reload; Alex, made op above, sees it.
            assertFalse(help.contains("reload"));
            assertInOrder(console.run("Alex: /discord"), "[Alex] /discord reload - Reload configuration (Admin)");

            assertInOrder(console.run("Steve: /discord info"), "[Steve] Discord: alice#0000", "[Steve] Status: ✅ Linked");
            assertInOrder(console.run("Steve: /verify"), "[Steve] ❌ This command is for Discord use only!");
            assertInOrder(console.run("discord say alice general !link"), "embed: 🔗 Linked Account Info",
                    "👤 Minecraft Player: Steve", "🟢 Status: Online");
            assertInOrder(console.run("discord say bob general !link"), "embed: 🔗 Account Not Linked");

            assertInOrder(console.run("Steve: /unlink"), "[Steve] ✅ Successfully unlinked your accounts!",
                    "[discord dm @alice] embed: 🔗 Account Unlinked", "unlinked from **Steve**");
            // With the only row gone, query finds no row and returns null.
            assertNull(console.query("SELECT discord_id FROM linked_accounts"));
            assertInOrder(console.run("Steve: /discord unlink"), "[Steve] ❌ Your account is not linked to Discord!");
        }
    }

    @Test
    void adminToolsAreForAdminsOnly() throws Exception {
        try (Console console = Console.withDiscord(folder)) {
            console.run("join Steve", "join Alex");
            console.link("Steve", "alice");
            // Alex has neither op nor melrolio.admin, so both admin commands are refused.
            assertInOrder(console.run("Alex: /discord linked", "Alex: /discord reload"),
                    "[Alex] ❌ You don't have permission to use this command!",
                    "[Alex] ❌ You don't have permission to reload configuration!");
            // melrolio.admin alone opens both: the list shows the one link and the reload reports
            // its settings.
            assertInOrder(console.run("perm Alex melrolio.admin", "Alex: /discord linked", "Alex: /discord reload"),
                    "[Alex] 📋 Linked Accounts (1):", "[Alex] - Steve <-> alice#0000",
                    "[Alex] ✓ Linking system configuration reloaded!", "[Alex] • Ban sync: true");

            // Discord !linked: members with Administrator while linking.admin-role-id is empty, else that role's
            assertInOrder(console.run("discord say bob general !linked"),
                    "[discord #general] ❌ You don't have permission to use this command!");
            assertInOrder(console.run("discord admin bob", "discord say bob general !linked"),
                    "embed: 🔗 Linked Accounts (1)", "**Steve** ↔ alice#0000");
            Path config = folder.resolve("plugins/MelroLio/config.yml");
            // The edit counts only after the reload on the next line; from then on role 310
            // decides instead of Administrator, so bob is refused and alice, given 310, is served.
            Files.writeString(config, Files.readString(config).replace("admin-role-id: \"\"", "admin-role-id: \"310\""));
            assertInOrder(console.run("Alex: /discord reload", "discord role 310 Staff", "discord give alice 310",
                    "discord say bob general !linked", "discord say alice general !linked"),
                    "bob: !linked", "❌ You don't have permission to use this command!",
                    "alice: !linked", "embed: 🔗 Linked Accounts (1)");

            // another plugin calls the public admin methods
            LinkingFeature linking = MelroLioPlugin.getInstance().getLinkingFeature();
            // Running no lines just clears the captured output, so printed() below holds only what
            // the direct calls print.
            console.run();
            // forceLink checks its sender: plain player Steve gets false and a permission message,
            // while the console links Alex to user 202, bob.
            assertFalse(linking.forceLink(Bukkit.getPlayer(UUID.fromString(STEVE)), "Alex", "202"));
            assertTrue(linking.forceLink(Bukkit.getConsoleSender(), "Alex", "202"));
            linking.showLinkingStats(Bukkit.getConsoleSender());
            assertInOrder(console.printed(), "[Steve] ❌ You don't have permission to use this command!",
                    "[console] ✅ Successfully force-linked Alex to bob#0000",
                    "[Alex] ✅ Your account has been linked to Discord by an administrator!",
                    "[console] Total Linked Accounts: 2", "[console] Online Linked Players: 2", "[console] Links This Week: 2");
            assertEquals("202", console.query("SELECT discord_id FROM linked_accounts WHERE minecraft_name = 'Alex'"));
        }
    }

    @Test
    void aLinkedPlayerJoiningGetsNicknameAndMappedRolesASecondLater() throws Exception {
        // The empty mapping becomes vip to role 301 and member to role 302.
        try (Console console = Console.withDiscord(folder, "role-mapping: {}", "role-mapping:\n    vip: \"301\"\n    member: \"302\"")) {
            console.run("discord role 301 VIP", "discord role 302 Member", "join Steve");
            console.link("Steve", "alice");
            // Discord forgets the member (nickname and roles) when alice leaves and comes back
            console.run("quit Steve", "discord leave alice", "discord user 201 alice", "discord give alice 302",
                    "perm Steve group.vip");

            // Nothing is synced at the join itself; it shows only after a wait of 20.
            String joined = console.run("join Steve", "join Alex");
            assertInOrder(joined, "[Steve] 🔗 Your account is linked to Discord!", "[Steve] Linked to: alice#0000");
            assertFalse(joined.contains("[discord] nickname"), joined);
            // Steve has group.vip but not group.member, so the Member role alice was given is
            // removed and VIP added.
            assertInOrder(console.run("wait 20"), "[discord] nickname of @alice set to Steve",
                    "[discord] role Member removed from @alice", "[discord] role VIP added to @alice");
            // Alex is unlinked and, 60 after joining, is asked to link.
            assertInOrder(console.run("wait 40"), "[Alex] 🔗 Link your Discord account for extra benefits!");
        }
    }

    @Test
    void bansFollowFromDiscordToMinecraftAndBack() throws Exception {
        try (Console console = Console.withDiscord(folder)) {
            console.run("join Steve", "join Alex");
            console.link("Steve", "alice");
            console.link("Alex", "bob");

            // Leaving the guild is not a ban, so Steve rejoins freely.
            String left = console.run("discord leave alice", "quit Steve", "join Steve");
            assertFalse(left.contains("banned"), left);

            // Back in the guild and banned there, alice's ban bans and kicks Steve in game with
            // the Discord reason.
            assertInOrder(console.run("discord user 201 alice", "discord ban alice Griefing"),
                    "[server] Steve was banned by MelroLio-AutoBan: [Discord Ban] Griefing",
                    "[Steve] (kicked) [Discord Ban] Griefing");
            assertInOrder(console.run("join Steve"), "[Steve] (kicked) You are banned from this server.");

            // The other way round, Alex's game ban is expected to ban bob on Discord once he has
            // left and come back.
            assertInOrder(console.run("ban Alex", "discord leave bob", "discord user 202 bob"),
                    "[discord] @bob banned: [Minecraft Ban] Banned in Minecraft - Account synchronization",
                    "Auto-banned Discord user bob#0000 due to Minecraft ban");
        }
    }

    @Test
    void linksAreStillThereAfterARestart() throws Exception {
        try (Console console = Console.withDiscord(folder)) {
            console.run("join Steve");
            console.link("Steve", "alice");
            console.restart();
            assertInOrder(console.started(), "Loaded 1 linked accounts from database");
            // Nobody has joined since the restart, so Steve shows offline.
            assertInOrder(console.run("discord say alice general !link"), "👤 Minecraft Player: Steve", "🟢 Status: Offline");
            assertInOrder(console.run("join Steve", "Steve: /discord info", "Steve: /link"),
                    "[Steve] Discord: alice#0000", "[Steve] ❌ Your account is already linked to alice#0000");
        }
    }
}
