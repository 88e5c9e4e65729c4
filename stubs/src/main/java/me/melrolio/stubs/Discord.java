// Stand-in for Discord (discord.com can't be reached here), behind JDA's own interfaces. JDABuilder.createDefault is
// mocked statically, on the thread that installs it, to build a JDA whose one guild, channels, categories, roles,
// users, members, bans, messages and presence live in memory; JDA itself stays the real package, and its own event
// objects go to every listener. Each Discord object is a Mockito mock whose default answer switches on the method
// name; JDA's own default methods run as written. See ../shared/STANDINS.md section 3.
package me.melrolio.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.SelfUser;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.Category;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.unions.MessageChannelUnion;
import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.EventListener;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.buttons.ButtonInteraction;
import net.dv8tion.jda.api.managers.Presence;
import net.dv8tion.jda.api.requests.RestAction;
import net.dv8tion.jda.api.requests.restaction.AuditableRestAction;
import net.dv8tion.jda.api.requests.restaction.CacheRestAction;
import net.dv8tion.jda.api.requests.restaction.ChannelAction;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;
import net.dv8tion.jda.api.requests.restaction.interactions.ReplyCallbackAction;
import net.dv8tion.jda.api.utils.cache.SnowflakeCacheView;
import net.dv8tion.jda.internal.JDAImpl;
import net.dv8tion.jda.internal.handle.GuildSetupController;

import org.mockito.MockSettings;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class Discord {
    /** A handler's answer for "not mine": JDA's default method runs, a builder-style call returns the mock. */
    private static final Object PASS = new Object();
    /** A handler's answer for "done, return the mock itself". */
    private static final Object SELF = new Object();

    private final ConsoleServer server;
    private final List<EventListener> listeners = new ArrayList<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, TextChannel> channels = new LinkedHashMap<>();
    private final Map<String, Category> categories = new HashMap<>();
    private final Map<String, Role> roles = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Member> members = new HashMap<>();
    private final Map<String, List<Role>> memberRoles = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();
    private final Set<String> admins = new HashSet<>();
    private final Map<String, String> bans = new HashMap<>();
    private final Map<String, String> buttonChannels = new HashMap<>();
    private final Guild guild = mock(Guild.class, this::guild);
    private final JDAImpl jda = mock(JDAImpl.class, this::jda);
    /**
     * JDA accepts a null activity to clear the status. Here status casts and dereferences it, so a
     * null activity throws.
     */
    private final Presence presence = mock(Presence.class, (name, args) -> name.equals("setActivity") ? status(args[0]) : PASS);
    private final SelfUser selfUser = mock(SelfUser.class, (name, args) -> name.equals("getName") ? "MelroLio Bot" : PASS);
    private MockedStatic<JDABuilder> builders;
    private String guildId;
    private long nextId = 1_000_000_000_000_000_000L;

    Discord(ConsoleServer server) {
        this.server = server;
    }

    /** From here on, on this thread, JDABuilder.createDefault(token) builds this stand-in's JDA. */
    void install() {
        // The token passed to createDefault is never looked at, so any token builds. JDA would
        // fail the login with a bad one.
        builders = Mockito.mockStatic(JDABuilder.class, invocation -> !invocation.getMethod().getName().equals("createDefault")
                ? Mockito.RETURNS_DEFAULTS.answer(invocation)
                : mock(JDABuilder.class, (name, args) -> switch (name) {
                    case "setActivity" -> status(args[0]);
                    case "addEventListeners" -> listen(args);
                    case "build" -> {
                        // In JDA the ready event comes from the gateway after login. Here it comes
                        // one virtual tick after build, from the server's scheduler on the console
                        // thread.
                        server.runTaskLater(null, () -> fire(new ReadyEvent(jda)), 1);
                        yield jda;
                    }
                    default -> PASS;
                }));
    }

    void close() {
        if (builders != null) {
            builders.close();
            builders = null;
        }
        listeners.clear();
    }

    // ===== console lines =====

    void run(String[] words, String line) {
        String rest = words.length > 3 ? line.split(" +", 4)[3] : null;
        switch (words[1]) {
            case "guild" -> {
                guildId = words[2];
                names.put(guildId, rest);
            }
            case "channel" -> {
                nextId = Math.max(nextId, Long.parseLong(words[2]) + 1); // a channel given back after a restart
                channel(words[2], rest);
            }
            case "category" -> categories.put(words[2], named(Category.class, words[2], rest));
            case "role" -> roles.put(words[2], named(Role.class, words[2], rest));
            case "user" -> join(words[2], rest);
            case "leave" -> leave(userId(words[2]));
            case "give" -> changeRole(userId(words[2]), roles.get(words[3]), true);
            case "admin" -> admins.add(userId(words[2]));
            case "say" -> say(userId(words[2]), words[3], line.split(" +", 5)[4]);
            case "click" -> click(userId(words[2]), words[3], words.length > 4 ? channel(words[4]) : null);
            case "ban" -> ban(userId(words[2]), rest);
            default -> throw new IllegalArgumentException("unknown discord line");
        }
    }

    private String userId(String nameOrId) {
        return users.containsKey(nameOrId) ? nameOrId : users.keySet().stream()
                .filter(id -> names.get(id).equalsIgnoreCase(nameOrId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no Discord user " + nameOrId));
    }

    private void join(String id, String name) {
        users.computeIfAbsent(id, key -> {
            names.put(id, name);
            return mock(User.class, (method, args) -> user(id, method));
        });
        if (bans.containsKey(id)) {
            print("[discord] @" + names.get(id) + " is banned from the guild");
        } else if (guildId != null && !members.containsKey(id)) {
            Member member = mock(Member.class, (method, args) -> member(id, method, args));
            members.put(id, member);
            memberRoles.put(id, new ArrayList<>());
            fire(new GuildMemberJoinEvent(jda, 0, member));
        }
    }

    private void leave(String userId) {
        Member member = members.remove(userId);
        memberRoles.remove(userId);
        nicknames.remove(userId);
        admins.remove(userId);
        if (member != null) {
            fire(new GuildMemberRemoveEvent(jda, 0, guild, users.get(userId), member));
        }
    }

    private Object ban(String userId, String reason) {
        bans.put(userId, reason);
        print("[discord] @" + names.get(userId) + " banned" + (reason != null ? ": " + reason : ""));
        leave(userId);
        return null;
    }

    private Object changeRole(String userId, Role role, boolean add) {
        List<Role> current = memberRoles.get(userId);
        if (current == null || role == null) {
            throw new IllegalArgumentException("Unknown Member or Role");
        }
        if (add) {
            current.add(role);
        } else {
            current.remove(role);
        }
        print("[discord] role " + role.getName() + (add ? " added to @" : " removed from @") + names.get(userId));
        return null;
    }

    private TextChannel channel(String idOrName) {
        return channels.containsKey(idOrName) ? channels.get(idOrName)
                : channels.values().stream().filter(known -> known.getName().equals(idOrName)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no channel " + idOrName));
    }

    private void say(String userId, String channelIdOrName, String text) {
        TextChannel channel = channel(channelIdOrName);
        print("[discord #" + channel.getName() + "] " + names.get(userId) + ": " + text);
        long messageId = nextId++;
        Message message = mock(Message.class, (name, args) -> switch (name) {
            case "getContentRaw" -> text;
            case "getAuthor" -> users.get(userId);
            case "getMember" -> members.get(userId);
            case "getChannel" -> channel;
            case "getIdLong" -> messageId;
            default -> PASS;
        });
        fire(new MessageReceivedEvent(jda, 0, message));
    }

    /** Clicks a button in the channel given, or else where it was posted, a reply's buttons included. */
    private void click(String userId, String buttonId, TextChannel given) {
        TextChannel channel = given != null ? given : channels.get(buttonChannels.get(buttonId));
        if (channel == null) {
            throw new IllegalArgumentException("no button " + buttonId + " in any channel");
        }
        print("[discord #" + channel.getName() + "] " + names.get(userId) + " clicked " + buttonId);
        ButtonInteraction interaction = mock(ButtonInteraction.class, (name, args) -> switch (name) {
            case "getComponentId" -> buttonId;
            case "getUser" -> users.get(userId);
            case "getMember" -> members.get(userId);
            case "getChannel" -> channel;
            case "deferReply" -> message(ReplyCallbackAction.class, "reply @" + names.get(userId), channel.getId(), args);
            default -> PASS;
        });
        fire(new ButtonInteractionEvent(jda, 0, interaction));
    }

    private void fire(GenericEvent event) {
        // Listeners run at once on the caller's thread, inside the console line or request that
        // caused the event. JDA delivers events from its own threads.
        for (EventListener listener : List.copyOf(listeners)) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException e) {
                print("[discord] a listener failed on " + event.getClass().getSimpleName() + ": " + e);
            }
        }
    }

    private Object listen(Object[] args) {
        for (Object listener : flatten(args, new ArrayList<>())) {
            listeners.add((EventListener) listener);
        }
        return SELF;
    }

    private Object status(Object activity) {
        print("[discord status] " + ((Activity) activity).getType().name().toLowerCase() + " " + ((Activity) activity).getName());
        return SELF;
    }

    private void print(String text) {
        server.print(text);
    }

    // ===== the Discord objects =====

    private Object jda(String name, Object[] args) {
        return switch (name) {
            case "getTextChannelById" -> channels.get(String.valueOf(args[0]));
            case "getGuildById" -> String.valueOf(args[0]).equals(guildId) ? guild : null;
            case "getGuilds" -> guildId == null ? List.of() : List.of(guild);
            case "getUserById" -> users.get(String.valueOf(args[0]));
            case "addEventListener" -> listen(args);
            case "getPresence" -> presence;
            case "getSelfUser" -> selfUser;
            case "getGuildCache" -> mock(SnowflakeCacheView.class, (method, none) -> method.equals("size") ? (long) guildCount() : PASS);
            case "getGuildSetupController" -> Mockito.mock(GuildSetupController.class, Mockito.RETURNS_DEEP_STUBS);
            // JDA still sends a ShutdownEvent to its listeners when it shuts down. Here they are
            // dropped first, so no listener sees the shutdown.
            case "shutdown" -> {
                listeners.clear(); // a JDA that is shut down delivers no more events
                print("[discord status] offline");
                yield null;
            }
            default -> PASS;
        };
    }

    private int guildCount() {
        return guildId == null ? 0 : 1;
    }

    private Object guild(String name, Object[] args) {
        return switch (name) {
            case "getId" -> guildId;
            case "getIdLong" -> Long.parseLong(guildId);
            case "getName" -> names.get(guildId);
            case "getMemberById" -> members.get(id(args[0]));
            case "getRoleById" -> roles.get(id(args[0]));
            case "getCategoryById" -> categories.get(id(args[0]));
            case "getTextChannelById" -> channels.get(id(args[0]));
            // The parent and topic are only printed. The channel that gets built keeps neither, so
            // asking it later for its category or topic gives nothing like what JDA would return.
            case "createTextChannel" -> action(ChannelAction.class, settings -> createChannel((String) args[0],
                    (Category) settings.get("setParent"), (String) settings.get("setTopic")));
            case "addRoleToMember" -> action(AuditableRestAction.class, settings -> changeRole(id(args[0]), (Role) args[1], true));
            case "removeRoleFromMember" -> action(AuditableRestAction.class, settings -> changeRole(id(args[0]), (Role) args[1], false));
            case "retrieveBan" -> action(RestAction.class, settings -> {
                if (!bans.containsKey(id(args[0]))) {
                    // A failure reaches the callback as a plain IllegalStateException with the
                    // code in its message, not as JDA's ErrorResponseException. Code that checks
                    // for an ErrorResponse will not see one.
                    throw new IllegalStateException("10026: Unknown Ban");
                }
                return new Guild.Ban(users.get(id(args[0])), bans.get(id(args[0])));
            });
            case "ban" -> action(AuditableRestAction.class, settings -> ban(id(args[0]), (String) settings.get("reason")));
            default -> PASS;
        };
    }

    private TextChannel channel(String id, String name) {
        names.put(id, name);
        TextChannel channel = mock(TextChannel.class, (method, args) -> switch (method) {
            case "getId" -> id;
            case "getIdLong" -> Long.parseLong(id);
            case "getName" -> names.get(id);
            case "getType" -> ChannelType.TEXT;
            case "getGuild" -> guild;
            case "sendMessage", "sendMessageEmbeds" -> message(MessageCreateAction.class, "#" + names.get(id), id, args);
            case "delete" -> action(AuditableRestAction.class, settings -> {
                channels.remove(id);
                print("[discord] channel deleted #" + names.get(id));
                return null;
            });
            default -> PASS;
        }, MessageChannelUnion.class);
        channels.put(id, channel);
        return channel;
    }

    private TextChannel createChannel(String name, Category parent, String topic) {
        TextChannel channel = channel(String.valueOf(nextId++), name);
        print("[discord] channel created #" + name + " (id " + channel.getId() + ")"
                + (parent != null ? " in " + parent.getName() : "") + (topic != null ? " (" + topic + ")" : ""));
        return channel;
    }

    /** A category or a role: an id, a name, and a role's mention. */
    private <T> T named(Class<T> type, String id, String name) {
        names.put(id, name);
        return mock(type, (method, args) -> switch (method) {
            case "getId" -> id;
            case "getIdLong" -> Long.parseLong(id);
            case "getName" -> name;
            // Categories share this helper with roles, so a category's mention comes out in the
            // role form. JDA mentions any channel, a category included, as <#id>.
            case "getAsMention" -> "<@&" + id + ">";
            default -> PASS;
        });
    }

    private Object user(String id, String method) {
        return switch (method) {
            case "getId" -> id;
            case "getIdLong" -> Long.parseLong(id);
            case "getName" -> names.get(id);
            case "getAsTag" -> names.get(id) + "#0000";
            case "isBot" -> false;
            case "openPrivateChannel" -> action(CacheRestAction.class, settings -> mock(PrivateChannel.class, (name, args) ->
                    name.startsWith("sendMessage") ? message(MessageCreateAction.class, "dm @" + names.get(id), null, args) : PASS));
            default -> PASS;
        };
    }

    private Object member(String id, String method, Object[] args) {
        return switch (method) {
            case "getUser" -> users.get(id);
            case "getGuild" -> guild;
            case "getRoles" -> List.copyOf(memberRoles.getOrDefault(id, List.of()));
            case "getEffectiveName" -> nicknames.getOrDefault(id, names.get(id));
            // The permissions asked about are ignored. An admin has every permission and anyone
            // else has none, whereas JDA checks each one against the member's roles.
            case "hasPermission" -> admins.contains(id);
            case "modifyNickname" -> action(AuditableRestAction.class, settings -> {
                nicknames.put(id, (String) args[0]);
                print("[discord] nickname of @" + names.get(id) + " set to " + args[0]);
                return null;
            });
            default -> user(id, method);
        };
    }

    private static String id(Object snowflake) {
        return snowflake instanceof ISnowflake entity ? entity.getId() : String.valueOf(snowflake);
    }

    // ===== requests =====

    /** A request whose work is done when it is queued; chained settings (setParent, setTopic, reason) are kept for it. */
    @SuppressWarnings("unchecked")
    private <T> T action(Class<T> type, Function<Map<String, Object>, Object> work) {
        Map<String, Object> settings = new HashMap<>();
        return mock(type, (name, args) -> {
            // Only queue does the work. Other ways of running a request, such as complete or
            // submit, never call it here.
            if (!name.equals("queue")) {
                if (args.length == 1 && (name.startsWith("set") || name.equals("reason"))) {
                    settings.put(name, args[0]);
                    return SELF;
                }
                return PASS;
            }
            Object result;
            try {
                result = work.apply(settings);
            } catch (RuntimeException e) {
                // With no failure callback the error is dropped without a trace, where JDA's
                // default failure handler would log it.
                if (args.length > 1 && args[1] != null) {
                    ((Consumer<Throwable>) args[1]).accept(e);
                }
                return null;
            }
            // Both callbacks run before queue returns, on the queuing thread. JDA calls them
            // later, off the calling thread.
            if (args.length > 0 && args[0] != null) {
                ((Consumer<Object>) args[0]).accept(result);
            }
            return null;
        });
    }

    /** A message, embed or interaction reply: its parts are gathered until it is queued, then posted. */
    @SuppressWarnings("unchecked")
    private <T> T message(Class<T> type, String where, String channelId, Object[] initial) {
        List<Object> parts = flatten(initial, new ArrayList<>());
        boolean[] ephemeral = {false};
        return mock(type, (name, args) -> switch (name) {
            case "setEphemeral" -> {
                ephemeral[0] = (Boolean) args[0];
                yield SELF;
            }
            case "setContent", "addContent", "addEmbeds", "setEmbeds", "setActionRow", "addActionRow", "addComponents",
                    "setComponents" -> {
                flatten(args, parts);
                yield SELF;
            }
            case "queue" -> {
                post(where + (ephemeral[0] ? " (ephemeral)" : ""), channelId, parts);
                // JDA passes the sent Message, or the InteractionHook for a reply. Here the
                // success callback always gets null.
                if (args.length > 0 && args[0] != null) {
                    ((Consumer<Object>) args[0]).accept(null);
                }
                yield null;
            }
            default -> PASS;
        });
    }

    private static List<Object> flatten(Object value, List<Object> into) {
        if (value instanceof Object[] array) {
            for (Object item : array) {
                flatten(item, into);
            }
        } else if (value instanceof Iterable<?> items) {
            items.forEach(item -> flatten(item, into));
        } else if (value != null) {
            into.add(value);
        }
        return into;
    }

    /** Prints text, an embed's title, description and fields, and buttons with their ids. */
    private void post(String where, String channelId, List<Object> parts) {
        for (Object part : parts) {
            if (part instanceof MessageEmbed embed) {
                post(where, "embed: " + embed.getTitle());
                if (embed.getDescription() != null) {
                    post(where, "  " + embed.getDescription());
                }
                embed.getFields().forEach(field -> post(where, "  " + field.getName() + ": " + field.getValue()));
            } else if (part instanceof Button button) {
                post(where, "[button " + button.getId() + "] " + button.getLabel());
                if (channelId != null) {
                    buttonChannels.put(button.getId(), channelId);
                }
            } else {
                post(where, part.toString());
            }
        }
    }

    /** One output line for each line of the text; an embed's lines keep their indent. */
    private void post(String where, String text) {
        String indent = text.substring(0, text.length() - text.stripLeading().length());
        for (String line : text.strip().split("\n")) {
            if (!line.isBlank()) {
                print("[discord " + where + "] " + indent + line);
            }
        }
    }

    private static <T> T mock(Class<T> type, BiFunction<String, Object[], Object> handler, Class<?>... alsoImplements) {
        MockSettings settings = Mockito.withSettings().defaultAnswer(invocation -> {
            Object result = handler.apply(invocation.getMethod().getName(), invocation.getArguments());
            if (result == SELF) {
                return invocation.getMethod().getReturnType() == void.class ? null : invocation.getMock();
            }
            if (result != PASS) {
                return result;
            }
            if (invocation.getMethod().isDefault()) {
                return invocation.callRealMethod();
            }
            if (invocation.getMethod().getReturnType().isInstance(invocation.getMock())) {
                return invocation.getMock();
            }
            return Mockito.RETURNS_DEFAULTS.answer(invocation);
        });
        if (alsoImplements.length > 0) {
            settings.extraInterfaces(alsoImplements);
        }
        return Mockito.mock(type, settings);
    }
}
