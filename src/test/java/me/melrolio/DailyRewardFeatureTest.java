/*
 * Plays the daily reward feature through console lines on a server where Steve is linked to alice,
 * checking chat and Discord output and the daily_rewards rows in links.db. Hours are made to pass
 * by rewriting last_claimed in the database and restarting, so the plugin reads the older claim
 * back. Most tests zero the rare and ultra-rare pools, which leaves only the common pool's pick in
 * the output.
 */
package me.melrolio;

import static me.melrolio.Console.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DailyRewardFeatureTest {
    /** Only the common pool gives: the rare and ultra-rare pools get a chance of 0 %. */
    private static final String[] COMMON_ONLY = {"chance: 20", "chance: 0", "chance: 5", "chance: 0"};

    @TempDir
    Path folder;

    /**
     * Steve must be online before link, since link reads the verify code from his /discord link
     * answer.
     */
    private Console linkedSteve(String... configChanges) throws Exception {
        Console console = Console.withDiscord(folder, configChanges);
        console.run("join Steve");
        console.link("Steve", "alice");
        return console;
    }

    /** Lets time pass: the last claim moves back, and the restarted plugin reads it again. */
    private void lastClaimedHoursAgo(Console console, int hours, int streak) throws Exception {
        // The UPDATE has no WHERE, so it rewrites every row; these tests only ever create Steve's.
        console.update("UPDATE daily_rewards SET current_streak = " + streak + ", last_claimed = '"
                + LocalDateTime.now().minusHours(hours) + "'");
        // Only the restart makes the change count, as the new start loads the claim from links.db.
        console.restart();
        // A restart leaves nobody online, so Steve joins again before the next /daily.
        console.run("join Steve");
    }

    @Test
    void aClaimRunsTheRewardsStoresItAndPostsToDiscord() throws Exception {
        // Besides zeroing the rare pools, the claim embed is sent to channel 102, which the next
        // line creates.
        try (Console console = linkedSteve("chance: 20", "chance: 0", "chance: 5", "chance: 0",
                "discord-channel-id: \"\"", "discord-channel-id: \"102\"")) {
            console.run("discord channel 102 rewards");
            String claim = console.run("Steve: /daily");
            assertInOrder(claim, "[Steve] 🎁 Daily reward claimed successfully!", "[Steve] Current streak: 1 day",
                    "[Steve] Next streak bonus: 7 days", "[discord #rewards] embed: 🎁 Daily Reward Claimed",
                    "Player: Steve", "Streak: 1 day",
                    "[server] eco give Steve 50", "[server] xp add Steve 50", "[Steve] You received 4 rewards!");
            // Two fixed rewards and the common pool make 4; the test expects exactly two of these
            // three, whichever they are, so only the count is checked.
            assertEquals(2, Stream.of("give Steve diamond 1", "give Steve emerald 2", "eco give Steve 75")
                    .filter(claim::contains).count(), claim);
            // SQLite's || joins the numbers as text: streak 1 and 1 total claim give "11".
            assertEquals("11", console.query("SELECT current_streak || total_claims FROM daily_rewards"));
        }
    }

    @Test
    void theStreakCountsUpWithinCooldownPlus24HoursWithBonusesAndResetsAfter() throws Exception {
        try (Console console = linkedSteve(COMMON_ONLY)) {
            console.run("Steve: /daily");
            // A fresh claim shows a 24-hour cooldown less the seconds just spent, hence 23h 59m.
            assertInOrder(console.run("Steve: /daily claim"), "[Steve] ❌ Daily reward is on cooldown!",
                    "[Steve] Next claim available in: 23h 59m");

            // 25 hours lies inside the 48-hour window (cooldown plus 24), so streak 6 becomes 7
            // and the day-7 bonus of 5 diamonds is paid.
            lastClaimedHoursAgo(console, 25, 6);
            assertInOrder(console.run("Steve: /daily"), "[Steve] Current streak: 7 days",
                    "[Steve] ✨ Streak bonus received for 7 days!", "[Steve] Next streak bonus: 14 days",
                    "[server] give Steve diamond 5");

            // 49 hours is past that window, so streak 7 falls to 1 with no bonus.
            lastClaimedHoursAgo(console, 49, 7);
            String reset = console.run("Steve: /daily");
            assertInOrder(reset, "[Steve] Current streak: 1 day", "[Steve] ⚠️ Your streak was reset due to inactivity");
            assertFalse(reset.contains("Streak bonus"), reset);
            // Three claims counted (the refused one is not), streak 1: "1" and "3" give "13".
            assertEquals("13", console.query("SELECT current_streak || total_claims FROM daily_rewards"));
        }
    }

    @Test
    void rarePoolsSayHowRareAndAPoolAtZeroPercentGivesNothing() throws Exception {
        // Pairs apply in order: the common pool's 100 becomes 0 first, then 20 and 5 become 100;
        // the other order would turn those new 100s into 0 too.
        try (Console console = linkedSteve("chance: 100", "chance: 0", "chance: 20", "chance: 100", "chance: 5", "chance: 100")) {
            String claim = console.run("Steve: /daily");
            assertInOrder(claim, "[Steve] ✨ You got a RARE reward!", "[Steve] You received 4 rewards!");
            assertInOrder(claim, "[Steve] 🌟 You got an ULTRA RARE reward! 🌟", "[Steve] You received 4 rewards!");
            assertInOrder(claim, "[server] give Steve enchanted_golden_apple 1");
            assertFalse(claim.contains("diamond") || claim.contains("emerald") || claim.contains("eco give Steve 75"), claim);
        }
    }

    @Test
    void infoStreakReloadAndHelpAnswers() throws Exception {
        try (Console console = linkedSteve(COMMON_ONLY)) {
            assertInOrder(console.run("Steve: /daily info"), "[Steve] 📋 Daily Reward Info:", "[Steve] Status: ✅ Available",
                    "[Steve] Current streak: 0 day", "[Steve] Total claims: 0");
            console.run("Steve: /daily");
            assertInOrder(console.run("Steve: /daily status"), "[Steve] Status: ⏰ On Cooldown", "[Steve] Next claim: 23h 59m",
                    "[Steve] Current streak: 1 day", "[Steve] Total claims: 1", "[Steve] Next streak bonus: 7 days");
            assertInOrder(console.run("Steve: /daily streak"), "[Steve] 🏆 Streak Milestones:", "[Steve] Day 7: 1 bonus reward",
                    "[Steve] Day 14: 1 bonus reward", "[Steve] Day 30: 1 bonus reward");

            // Steve is not op yet, so reload is refused and help, an unknown subcommand, lists the
            // commands without reload.
            String help = console.run("Steve: /daily reload", "Steve: /daily help");
            assertInOrder(help, "[Steve] ❌ You don't have permission to reload configuration!", "[Steve] ❌ Unknown subcommand!",
                    "[Steve] • /daily streak - View your streak information");
            assertFalse(help.contains("/daily reload"), help);
            assertInOrder(console.run("op Steve", "Steve: /daily reload"), "[Steve] ✓ Daily rewards configuration reloaded!",
                    "[Steve] System enabled: true");

            // Carl never linked, and the bare /daily comes from the console sender, not a player.
            assertInOrder(console.run("join Carl", "Carl: /daily", "/daily"), "[Carl] ❌ You must link your Discord account first!",
                    "[console] ❌ This command can only be used by players!");
        }
    }

    @Test
    void aLinkedPlayerWithARewardWaitingIsRemindedOnceAfterJoining() throws Exception {
        try (Console console = linkedSteve(COMMON_ONLY)) {
            console.run("join Alex", "join Carl", "Steve: /daily");
            console.link("Alex", "bob");
            // After rejoining, Steve has already claimed and Carl is unlinked, so only Alex has a
            // reward waiting.
            console.run("quit Steve", "quit Alex", "quit Carl", "join Steve", "join Alex", "join Carl");

            // The reminder is delayed: nothing at a wait of 99, then it arrives at the 100th.
            assertFalse(console.run("wait 99").contains("daily reward"));
            String reminded = console.run("wait 1");
            assertInOrder(reminded, "[Alex] 🎁 Your daily reward is available!", "[Alex] Use /daily to claim your rewards.",
                    "[Alex] Next streak bonus: 7 days");
            assertFalse(reminded.contains("[Steve] 🎁") || reminded.contains("[Carl] 🎁"), reminded);

            console.run("quit Alex", "join Alex");
            // Rejoining does not repeat the reminder within another wait of 100.
            assertFalse(console.run("wait 100").contains("daily reward"));
        }
    }

    @Test
    void claimsAreStillThereAfterARestart() throws Exception {
        try (Console console = linkedSteve(COMMON_ONLY)) {
            console.run("Steve: /daily");
            console.restart();
            assertInOrder(console.started(), "Loaded daily reward data for 1 players");
            assertInOrder(console.run("join Steve", "Steve: /daily"), "[Steve] ❌ Daily reward is on cooldown!");
        }
    }
}
