/*
 * Tests tickets across game and Discord: players open, list, reply to, reprioritise and close them
 * with /ticket, support staff click buttons in the ticket channel, and the tickets table in
 * links.db is checked for status, assignee and channel. Every test starts from twoLinkedPlayers;
 * ticket ids are read from the create answer and reused, lowercased where they form a channel
 * name. Closed tickets lose their channel after a wait, and open ones are reloaded on restart.
 */
package me.melrolio;

import static me.melrolio.Console.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TicketingFeatureTest {
    @TempDir
    Path folder;

    /** Tickets under category 400 with the support role 300, which staff has; Steve is linked to alice, Alex to bob. */
    private Console twoLinkedPlayers(String... configChanges) throws Exception {
        // These four go after DISCORD_CONFIG and before the caller's pairs, so a caller can undo
        // any of them, as the guild test does with "100".
        String[] changes = new String[configChanges.length + 4];
        System.arraycopy(new String[] {"\"TICKETS_CATEGORY_ID\"", "\"400\"", "support-role-id: \"\"", "support-role-id: \"300\""},
                0, changes, 0, 4);
        System.arraycopy(configChanges, 0, changes, 4, configChanges.length);
        Console console = Console.withDiscord(folder, changes);
        // Console's start makes only the guild, #general, alice and bob; the category, support
        // role and staff user 203 holding it are added here to match the config.
        console.run("discord category 400 Tickets", "discord role 300 Support", "discord user 203 staff", "discord give staff 300",
                "join Steve", "join Alex");
        console.link("Steve", "alice");
        console.link("Alex", "bob");
        return console;
    }

    private static String create(Console console, String player) {
        // Ids are T and seven digits; null comes back when the answer shows none.
        Matcher id = Pattern.compile("Ticket ID: (T\\d{7})").matcher(console.run(player + ": /ticket create Lost my items"));
        return id.find() ? id.group(1) : null;
    }

    private static String status(Console console, String ticket) throws Exception {
        return console.query("SELECT status FROM tickets WHERE ticket_id = '" + ticket + "'");
    }

    private static String channelId(Console console, String ticket) throws Exception {
        return console.query("SELECT channel_id FROM tickets WHERE ticket_id = '" + ticket + "'");
    }

    @Test
    void aTicketFromMinecraftOpensADiscordChannelWithStaffButtons() throws Exception {
        try (Console console = twoLinkedPlayers()) {
            String created = console.run("Steve: /ticket new Lost my items");
            // (?s) lets .* span lines so the whole output becomes the id; without a match
            // replaceAll returns the output unchanged.
            String ticket = created.replaceAll("(?s).*Ticket ID: (T\\d{7}).*", "$1");
            // The channel is named after the lowercased id, and the id printed for it must equal
            // the ticket's stored channel_id.
            assertInOrder(created, "[Steve] ✓ Creating your ticket...", "[Steve] Subject: Lost my items",
                    "[discord] channel created #ticket-" + ticket.toLowerCase() + " (id " + channelId(console, ticket)
                            + ") in Tickets (Support ticket for Steve | ID: " + ticket + ")",
                    "[discord #ticket-" + ticket.toLowerCase() + "] embed: 🎫 New Support Ticket", "📋 Subject: Lost my items",
                    "[button ticket_claim_" + ticket + "]", "[button ticket_priority_" + ticket + "]",
                    "[button ticket_status_" + ticket + "]", "[button ticket_close_" + ticket + "]",
                    "<@&300> 📢 **New support ticket requires attention!**",
                    "[Steve] ✅ Ticket created successfully!", "[Steve] • Discord Channel: #ticket-" + ticket.toLowerCase());
            assertEquals("OPEN", status(console, ticket));
        }
    }

    @Test
    void thePlayerListsRepliesAsksForPriorityAndClosesTheTicket() throws Exception {
        try (Console console = twoLinkedPlayers()) {
            String ticket = create(console, "Steve");
            String channel = "[discord #ticket-" + ticket.toLowerCase() + "] ";
            assertInOrder(console.run("Steve: /ticket list"), "[Steve] You have 1 active ticket(s):",
                    "[Steve]   Subject: Lost my items", "[Steve]   Status: 🟢 Open", "[Steve]   Priority: 🟩 Normal");

            // Staff set Waiting Response first, so Steve's reply below moves it back.
            console.run("discord click staff ticket_status_" + ticket, "discord click staff status_set_" + ticket + "_WAITING_RESPONSE");
            // The id is accepted in lower case, and the reply appears in the ticket channel under
            // Steve's name.
            assertInOrder(console.run("Steve: /ticket reply " + ticket.toLowerCase() + " Still missing my sword"),
                    "[Steve] ✅ Reply sent to ticket " + ticket, channel + "⛏️ **Steve**: Still missing my sword");
            // A player's reply to a ticket waiting on him makes it In Progress again.
            assertEquals("IN_PROGRESS", status(console, ticket));

            // A player can only ask for a priority; the channel gets a request with the current
            // and wanted levels.
            assertInOrder(console.run("Steve: /ticket priority " + ticket + " high"), "[Steve] ✅ Priority change requested!",
                    channel + "embed: ⚡ Priority Change Request", "📊 Current Priority: 🟩 Normal", "🔄 Requested Priority: 🟨 High");

            assertInOrder(console.run("Steve: /ticket close " + ticket), "[Steve] ✅ Ticket " + ticket + " has been closed!",
                    channel + "embed: 🔒 Ticket Closed");
            assertEquals("CLOSED", status(console, ticket));
            // After a player's close the channel goes at a wait of 100, not before.
            assertFalse(console.run("wait 99").contains("channel deleted"));
            assertInOrder(console.run("wait 1"), "[discord] channel deleted #ticket-" + ticket.toLowerCase());

            // Steve is not op: help lacks reload and reload is refused until op is given below.
            String help = console.run("Steve: /ticket", "Steve: /ticket reload");
            assertInOrder(help, "[Steve] 🎫 ═══ Ticket System Help ═══", "[Steve] • /ticket create <subject> - Create a new ticket",
                    "[Steve] ❌ You don't have permission to reload configuration!");
            assertFalse(help.contains("/ticket reload"), help);
            assertInOrder(console.run("op Steve", "Steve: /ticket reload"), "[Steve] ✓ Ticketing system configuration reloaded!");
        }
    }

    @Test
    void ticketCommandsRefuseWhatTheRulesDoNotAllow() throws Exception {
        try (Console console = twoLinkedPlayers()) {
            String ticket = create(console, "Steve");
            assertInOrder(console.run("Steve: /ticket create Another one"), "[Steve] ❌ You already have an open ticket!",
                    "[Steve] • Ticket ID: " + ticket);
            // Alex is linked but does not own Steve's ticket, so reply, close and priority are
            // refused.
            assertInOrder(console.run("Alex: /ticket reply " + ticket + " hi", "Alex: /ticket close " + ticket,
                    "Alex: /ticket priority " + ticket + " low"),
                    "[Alex] ❌ You can only reply to your own tickets!", "[Alex] ❌ You can only close your own tickets!",
                    "[Alex] ❌ You can only change priority of your own tickets!");
            // An id no ticket has, a missing subject, a reply without text and an unknown priority
            // each get their own refusal.
            assertInOrder(console.run("Alex: /ticket close T0000000", "Alex: /ticket create", "Steve: /ticket reply " + ticket,
                    "Steve: /ticket priority " + ticket + " extreme"),
                    "[Alex] ❌ Ticket not found: T0000000", "[Alex] ❌ Please provide a subject for your ticket!",
                    "[Steve] ❌ Please specify a ticket ID and message!", "[Steve] ❌ Invalid priority: extreme");
            assertInOrder(console.run("join Carl", "Carl: /ticket create Help"), "[Carl] ❌ You must link your Discord account first!");
            assertEquals("1", console.query("SELECT COUNT(*) FROM tickets"));
        }
    }

    @Test
    void aGuildIdLeftAsThePlaceholderIsTheBotsOwnGuild() throws Exception {
        // Turning DISCORD_CONFIG's "100" back leaves the guild id as the placeholder; the plugin
        // then finds the bot's guild, created by Console's start as 100, Test.
        try (Console console = twoLinkedPlayers("\"100\"", "\"YOUR_GUILD_ID_HERE\"")) {
            assertInOrder(console.started(), "[Ticketing] ✅ Auto-detected Guild ID: 100 (Test)");
            String ticket = create(console, "Steve");
            assertInOrder(console.printed(), "[discord] channel created #ticket-", "[Steve] ✅ Ticket created successfully!");
            // The found guild still holds after a reload, so replies keep reaching the channel.
            assertInOrder(console.run("op Steve", "Steve: /ticket reload", "Steve: /ticket reply " + ticket + " after the reload"),
                    "[Steve] ✓ Ticketing system configuration reloaded!",
                    "[discord #ticket-" + ticket.toLowerCase() + "] ⛏️ **Steve**: after the reload");
        }
    }

    @Test
    void staffButtonsClaimChangePriorityAndStatusAndClose() throws Exception {
        try (Console console = twoLinkedPlayers()) {
            String ticket = create(console, "Steve");
            String channel = "[discord #ticket-" + ticket.toLowerCase() + "] ";
            // alice lacks the support role: both buttons are refused with replies only she sees.
            assertInOrder(console.run("discord click alice ticket_claim_" + ticket, "discord click alice ticket_close_" + ticket),
                    "[discord reply @alice (ephemeral)] ❌ Only support staff can use ticket buttons!",
                    "[discord reply @alice (ephemeral)] ❌ Only support staff can use ticket buttons!");
            assertEquals("OPEN", status(console, ticket));
            assertInOrder(console.run("discord click staff ticket_claim_" + ticket), "[discord reply @staff] embed: 🙋 Ticket Claimed",
                    "**staff#0000** has claimed this ticket!", "[Steve] Staff member staff#0000 has claimed your ticket");
            // Claiming sets In Progress and stores staff's Discord id 203.
            assertEquals("IN_PROGRESS 203", console.query("SELECT status || ' ' || assigned_staff FROM tickets"));
            assertInOrder(console.run("discord click staff ticket_claim_" + ticket),
                    "[discord reply @staff (ephemeral)] ❌ This ticket is already claimed by <@203>!");

            // The priority button opens a menu of levels; choosing Urgent posts a change request
            // and tells Steve.
            assertInOrder(console.run("discord click staff ticket_priority_" + ticket, "discord click staff priority_set_" + ticket + "_URGENT"),
                    "embed: ⚡ Change Ticket Priority", "[button priority_set_" + ticket + "_LOW]", "[button priority_set_" + ticket + "_URGENT]",
                    channel + "embed: ⚡ Priority Change Requested", "🔄 Requested Priority: 🟥 Urgent",
                    "[Steve] Staff has requested to change your ticket priority to Urgent");

            // Choosing the current status is refused; Waiting Response then applies, shown in the
            // channel and told to Steve.
            assertInOrder(console.run("discord click staff ticket_status_" + ticket, "discord click staff status_set_" + ticket + "_IN_PROGRESS",
                    "discord click staff status_set_" + ticket + "_WAITING_RESPONSE"),
                    "embed: 📊 Change Ticket Status", "[button status_set_" + ticket + "_WAITING_RESPONSE]",
                    "❌ Ticket is already in In Progress status!", channel + "embed: 📊 Status Updated",
                    "📊 New Status: 🟠 Waiting Response", "[Steve] Your ticket status has been updated to: Waiting Response");
            assertEquals("WAITING_RESPONSE", status(console, ticket));

            // Closing from Discord asks first; cancelling keeps the status.
            assertInOrder(console.run("discord click staff ticket_close_" + ticket, "discord click staff close_cancel_" + ticket),
                    "embed: 🔒 Close Ticket Confirmation", "[button close_confirm_" + ticket + "]", "❌ Ticket closure cancelled.");
            assertEquals("WAITING_RESPONSE", status(console, ticket));
            // Once confirmed, even a claim on the closed ticket is refused.
            assertInOrder(console.run("discord click staff close_confirm_" + ticket, "discord click staff ticket_claim_" + ticket),
                    channel + "embed: 🔒 Ticket Closed", "[Steve] Your ticket has been closed by staff.",
                    "[discord reply @staff (ephemeral)] ❌ Ticket not found or has been closed!");
            assertEquals("CLOSED", status(console, ticket));
            // A staff close deletes the channel at a wait of 60, sooner than a player's close.
            assertFalse(console.run("wait 59").contains("channel deleted"));
            assertInOrder(console.run("wait 1"), "[discord] channel deleted #ticket-" + ticket.toLowerCase());
        }
    }

    @Test
    void openTicketsAreKnownAgainAfterARestartAndClosedOnesStayClosed() throws Exception {
        try (Console console = twoLinkedPlayers()) {
            String steves = create(console, "Steve");
            String alexs = create(console, "Alex");
            console.run("Alex: /ticket close " + alexs);
            String channelId = channelId(console, steves);
            String channel = "[discord #ticket-" + steves.toLowerCase() + "] ";
            // Alex closed his ticket, so only Steve's open one is loaded.
            console.restart();
            assertInOrder(console.started(), "[Ticketing] Loaded 1 existing tickets from database");
            // A restart rebuilds only the guild, #general and two users, so the category, role,
            // staff and Steve's channel, under its stored id, are made again.
            console.run("discord category 400 Tickets", "discord role 300 Support", "discord user 203 staff", "discord give staff 300",
                    "discord channel " + channelId + " ticket-" + steves.toLowerCase(), "join Steve", "join Alex");
            assertInOrder(console.run("Steve: /ticket list", "Steve: /ticket create Again"), "[Steve] • " + steves,
                    "[Steve] ❌ You already have an open ticket!");
            assertInOrder(console.run("Alex: /ticket list", "Alex: /ticket close " + alexs),
                    "[Alex] 📋 You don't have any active tickets.", "[Alex] ❌ Ticket not found: " + alexs);
            // The claim click also passes the ticket's stored channel id.
            assertInOrder(console.run("Steve: /ticket reply " + steves + " hello again",
                    "discord click staff ticket_claim_" + steves + " " + channelId),
                    channel + "⛏️ **Steve**: hello again", "[discord reply @staff] embed: 🙋 Ticket Claimed",
                    "[Steve] Staff member staff#0000 has claimed your ticket");
            // The reloaded ticket closes as before, its channel deleted within a wait of 100.
            assertInOrder(console.run("Steve: /ticket close " + steves, "wait 100"), "[Steve] ✅ Ticket " + steves + " has been closed!",
                    channel + "embed: 🔒 Ticket Closed", "[discord] channel deleted #ticket-" + steves.toLowerCase());
            assertEquals("CLOSED", status(console, steves));
        }
    }
}
