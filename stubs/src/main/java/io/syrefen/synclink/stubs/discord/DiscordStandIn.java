// Stand-in for Discord (not the real service): a loopback server speaking enough of Discord's REST API and
// gateway for the real JDA to log in as a bot, load one guild, register slash commands, send messages and
// answer interactions, and change member roles. It prints what the bot sends ("[discord] ...") and lets the
// console act as Discord users (`discord run`, `discord role`).
package io.syrefen.synclink.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscordStandIn {

    private static final long DISCORD_EPOCH = 1420070400000L;
    private static final int EPHEMERAL = 64;
    private static final String[] ACTIVITY_TYPES = {"PLAYING", "STREAMING", "LISTENING", "WATCHING", "CUSTOM_STATUS", "COMPETING"};
    private static final String USAGE = "discord run <member> <command> [subcommand] [option:value ...] | "
            + "discord role add|remove <member> <role> | discord members | discord roles | discord commands";

    /** A slash command run from the console, and what the bot answered. */
    private static final class Interaction {
        final String id = snowflake();
        final String token = "tok-" + UUID.randomUUID();
        final String label;                                   // "alex /link code:1234"
        final CompletableFuture<String> answer = new CompletableFuture<>();
        int state;                                            // 0 new, 1 deferred, 2 answered
        boolean ephemeral;

        Interaction(String label) {
            this.label = label;
        }
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static volatile DiscordStandIn current;

    private final DiscordGuild guild;
    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final DiscordGateway gateway;
    private final List<String> output = new ArrayList<>();
    private final ThreadLocal<List<String>> capture = new ThreadLocal<>();
    private final Map<String, ObjectNode> commands = new LinkedHashMap<>();
    private final Map<String, Interaction> interactions = new ConcurrentHashMap<>();
    private volatile String presence = "";
    private volatile Consumer<String> printer = System.out::println;

    private DiscordStandIn(DiscordGuild guild, int port) throws IOException {
        this.guild = guild;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0); // fails first if taken
        this.httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "discord-stand-in-rest");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpThreads);
        http.createContext("/", new DiscordRest(this, guild));
        this.gateway = new DiscordGateway(this, guild);
        try {
            gateway.startAndWait();
        } catch (InterruptedException | RuntimeException e) {
            http.stop(0);
            httpThreads.shutdownNow();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IOException("the Discord stand-in's gateway did not start", e);
        }
        http.start();
    }

    // ── Public API ──

    /** Starts the stand-in with the bundled guild (discord-guild.json) on 127.0.0.1:port (0 = any free port). */
    public static DiscordStandIn start(int port) throws IOException {
        InputStream in = DiscordStandIn.class.getResourceAsStream("/discord-guild.json");
        if (in == null) throw new IOException("discord-guild.json is missing from the class path");
        return start(port, in);
    }

    /** Starts the stand-in with the guild from a file of the same form as discord-guild.json. */
    public static DiscordStandIn start(int port, Path guildFile) throws IOException {
        return start(port, Files.newInputStream(guildFile));
    }

    private static DiscordStandIn start(int port, InputStream guildJson) throws IOException {
        DiscordStandIn discord = new DiscordStandIn(DiscordGuild.load(guildJson), port);
        current = discord;
        discord.print("listening on " + discord.apiUrl() + " (gateway " + discord.gatewayUrl() + "), guild "
                + discord.guild.name + " (" + discord.guild.id + ")");
        return discord;
    }

    /** The stand-in started last and not yet stopped, or null. */
    public static DiscordStandIn current() {
        return current;
    }

    /** Where the "[discord] ..." lines go (default System.out), e.g. the stand-in server's console. */
    public void printTo(Consumer<String> printer) {
        this.printer = printer;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The REST base URL, the value for config.yml's discord.api-url. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/api/v10/";
    }

    /** The gateway address, as GET /gateway answers it. */
    public String gatewayUrl() {
        return gateway.url();
    }

    public String guildId() {
        return guild.id;
    }

    /** The bot's user id (also its application id). */
    public String botId() {
        return guild.self.id;
    }

    /** Whether a bot session is identified on the gateway. */
    public boolean botConnected() {
        return gateway.hasBot();
    }

    /** Runs a console word line (the words after "discord") and returns what it printed. */
    public String handle(String[] words) {
        List<String> printed = new ArrayList<>();
        capture.set(printed);
        try {
            String sub = words.length > 0 ? words[0].toLowerCase() : "";
            switch (sub) {
                case "run" -> {
                    if (words.length < 3) throw new IllegalArgumentException("usage: discord run <member> <command> [subcommand] [option:value ...]");
                    send(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                }
                case "role" -> {
                    if (words.length < 4 || !words[1].matches("(?i)add|remove")) {
                        throw new IllegalArgumentException("usage: discord role add|remove <member> <role>");
                    }
                    DiscordGuild.Member m = member(words[2]);
                    String roleName = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
                    DiscordGuild.Role role = guild.role(roleName);
                    if (role == null || role.id().equals(guild.id)) throw new IllegalArgumentException("unknown role " + roleName);
                    boolean add = words[1].equalsIgnoreCase("add");
                    if (!changeRoles(m, add ? List.of(role.id()) : List.of(), add ? List.of() : List.of(role.id()), "a Discord admin")) {
                        print(m.name + (add ? " already has " : " does not have ") + role.name());
                    }
                }
                case "members" -> {
                    for (DiscordGuild.Member m : guild.members.values()) {
                        List<String> roles = guild.roleNames(m);
                        print(m.name + " (" + m.id + ")" + (m.bot ? " [bot]" : "") + (m.id.equals(guild.ownerId) ? " [owner]" : "")
                                + ": " + (roles.isEmpty() ? "no roles" : String.join(", ", roles)));
                    }
                }
                case "roles" -> guild.roles.values().stream()
                        .sorted((a, b) -> Integer.compare(b.position(), a.position()))
                        .forEach(r -> print(r.name() + " (" + r.id() + ") position " + r.position()
                                + (r.managed() ? " [managed, the bot's]" : "") + ": " + DiscordGuild.permissionNames(r.permissions())));
                case "commands" -> {
                    synchronized (commands) {
                        if (commands.isEmpty()) print("no commands registered");
                        commands.values().forEach(c -> print(describe(c)));
                    }
                }
                default -> print("usage: " + USAGE);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            print(e.getMessage());
        } finally {
            capture.remove();
        }
        return String.join("\n", printed);
    }

    /**
     * Runs a slash command as a member ("link code:1234", "sync player minecraft:Steve", "whois user:steve") and
     * waits for the bot's answer: its reply, or after a deferral its first follow-up or edit. Returns the printed
     * answer line; throws IllegalStateException when none came within the timeout, IllegalArgumentException for a
     * command line Discord would not send.
     */
    public String runCommand(String member, String commandLine, long timeoutMs) {
        Interaction i = send(member, commandLine);
        try {
            return i.answer.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("no answer to " + i.label + " within " + timeoutMs + " ms"
                    + (i.state == 1 ? " (deferred, no follow-up)" : ""));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted waiting for " + i.label);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** A member's role names (without @everyone), highest first; the member by name or id. */
    public Set<String> memberRoleNames(String member) {
        return new LinkedHashSet<>(guild.roleNames(member(member)));
    }

    /** The names of the slash commands the bot registered last, in its order. */
    public List<String> registeredCommands() {
        synchronized (commands) {
            return List.copyOf(commands.keySet());
        }
    }

    /** The bot's last presence ("online, PLAYING SyncLink"), empty before it set one. */
    public String presence() {
        return presence;
    }

    /** Every line printed so far, "[discord] ..." as on stdout. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    /** Waits for a printed line containing the text (already printed ones count); null after the timeout. */
    public String awaitOutput(String contains, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (output) {
            while (true) {
                for (String line : output) if (line.contains(contains)) return line;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    output.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            gateway.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (current == this) current = null;
        print("stopped");
    }

    // ── What the bot does (called by DiscordRest and DiscordGateway) ──

    static boolean validToken(String token) {
        return token != null && !token.isBlank() && !token.equals("invalid");
    }

    void print(String line) {
        String full = "[discord] " + line;
        synchronized (output) {
            output.add(full);
            output.notifyAll();
        }
        List<String> c = capture.get();
        if (c != null) c.add(full);
        printer.accept(full);
    }

    void presence(JsonNode d) {
        JsonNode activity = d.path("activities").path(0);
        int type = activity.path("type").asInt(0);
        presence = d.path("status").asText("online") + (activity.isMissingNode() ? ""
                : ", " + (type < ACTIVITY_TYPES.length ? ACTIVITY_TYPES[type] : "type " + type) + " " + activity.path("name").asText());
        print("presence: " + presence);
    }

    /** PUT applications/{app}/guilds/{guild}/commands: replaces the guild's commands. */
    JsonNode registerCommands(JsonNode body) {
        ArrayNode result = DiscordGuild.JSON.createArrayNode();
        synchronized (commands) {
            commands.clear();
            for (JsonNode c : body) {
                ObjectNode cmd = c.deepCopy();
                // Every PUT gives each command a new id and checks no name, description or limit;
                // Discord keeps the id of a command whose name it already had and rejects invalid
                // definitions.
                cmd.put("id", snowflake()).put("application_id", guild.self.id).put("guild_id", guild.id).put("version", snowflake());
                if (!cmd.has("type")) cmd.put("type", 1);
                commands.put(cmd.path("name").asText(), cmd);
                result.add(cmd);
            }
            print(commands.size() + " slash commands registered in " + guild.name + ": /" + String.join(", /", commands.keySet()));
        }
        return result;
    }

    /** POST channels/{id}/messages. */
    JsonNode channelMessage(DiscordGuild.Channel channel, JsonNode body) {
        print("#" + channel.name() + " <- " + guild.self.name + ": " + render(body));
        return message(channel.id(), body, 0, body.path("flags").asInt(0), false);
    }

    /** POST interactions/{id}/{token}/callback: type 4 replies, type 5 defers. */
    DiscordRest.Reply interactionCallback(String id, String token, JsonNode body) {
        Interaction i = interactions.get(token);
        if (i == null || !i.id.equals(id)) return DiscordRest.Reply.error(404, 10062, "Unknown interaction");
        synchronized (i) {
            // A callback is accepted however long after the interaction it comes, while Discord
            // refuses the first response after three seconds.
            if (i.state != 0) return DiscordRest.Reply.error(400, 40060, "Interaction has already been acknowledged.");
            JsonNode data = body.path("data");
            i.ephemeral = (data.path("flags").asInt(0) & EPHEMERAL) != 0;
            int type = body.path("type").asInt();
            // Only types 4 and 5 are served here; Discord also accepts other response types for a
            // slash command, such as a modal (9).
            switch (type) {
                case 4 -> answer(i, "reply to " + i.label + (i.ephemeral ? " (ephemeral)" : "") + ": " + render(data));
                case 5 -> {
                    i.state = 1;
                    print("deferred reply to " + i.label + (i.ephemeral ? " (ephemeral)" : ""));
                }
                default -> {
                    print("interaction callback type " + type + " for " + i.label + " is not served here");
                    return DiscordRest.Reply.error(400, 50035, "Invalid Form Body");
                }
            }
        }
        return DiscordRest.Reply.noContent();
    }

    /** POST webhooks/{app}/{token}: a follow-up message. */
    DiscordRest.Reply followUp(String token, JsonNode body) {
        Interaction i = interactions.get(token);
        if (i == null || i.state == 0) return DiscordRest.Reply.error(404, 10015, "Unknown Webhook");
        synchronized (i) {
            // The first follow-up after a deferral takes the place of "thinking...", and is ephemeral if that was.
            int flags = body.path("flags").asInt(0) | (i.state == 1 && i.ephemeral ? EPHEMERAL : 0);
            answer(i, "follow-up to " + i.label + ((flags & EPHEMERAL) != 0 ? " (ephemeral)" : "") + ": " + render(body));
            return DiscordRest.Reply.ok(message(interactionChannel(), body, 20, flags, true));
        }
    }

    /** PATCH webhooks/{app}/{token}/messages/{id}: editing the original answer (or a follow-up). */
    DiscordRest.Reply editInteractionMessage(String token, String messageId, JsonNode body) {
        Interaction i = interactions.get(token);
        if (i == null || i.state == 0) return DiscordRest.Reply.error(404, 10008, "Unknown Message");
        synchronized (i) {
            answer(i, "edited reply to " + i.label + (i.ephemeral ? " (ephemeral)" : "") + ": " + render(body));
            // The message id in the path is ignored, and the answer carries a fresh id and no
            // edited_timestamp; Discord edits the named message and returns it with its own id and
            // the edit time.
            return DiscordRest.Reply.ok(message(interactionChannel(), body, 20, i.ephemeral ? EPHEMERAL : 0, true));
        }
    }

    /** Applies a role change and sends GUILD_MEMBER_UPDATE, as Discord does; false when nothing changed. */
    boolean changeRoles(DiscordGuild.Member m, Collection<String> add, Collection<String> remove, String by) {
        List<String> changes = new ArrayList<>();
        synchronized (guild) {
            for (String r : add) {
                if (!m.roleIds.contains(r)) {
                    m.roleIds.add(r);
                    changes.add("+" + guild.roles.get(r).name());
                }
            }
            for (String r : remove) {
                if (m.roleIds.remove(r)) changes.add("-" + guild.roles.get(r).name());
            }
        }
        if (changes.isEmpty()) return false;
        print("roles of " + m.name + ": " + String.join(" ", changes) + " (by " + by + "), now "
                + (m.roleIds.isEmpty() ? "none" : String.join(", ", guild.roleNames(m))));
        gateway.dispatch("GUILD_MEMBER_UPDATE", guild.memberJson(m, true).put("guild_id", guild.id));
        return true;
    }

    // ── Internals ──

    private void answer(Interaction i, String line) {
        i.state = 2;
        print(line);
        i.answer.complete(line);
    }

    private DiscordGuild.Member member(String key) {
        DiscordGuild.Member m = guild.member(key);
        if (m == null) throw new IllegalArgumentException("unknown member " + key);
        return m;
    }

    private String interactionChannel() {
        // Every interaction and its follow-ups are placed in the guild's first channel here, where
        // Discord uses the channel the command was run in.
        return guild.channels.keySet().iterator().next();
    }

    /** Builds INTERACTION_CREATE for a console command line and sends it to the bot. */
    private Interaction send(String memberKey, String commandLine) {
        DiscordGuild.Member m = member(memberKey);
        String[] words = commandLine.trim().split("\\s+");
        String name = words[0].replaceFirst("^/", "");
        ObjectNode def;
        synchronized (commands) {
            def = commands.get(name);
            if (def == null) {
                throw new IllegalArgumentException("the bot has not registered /" + name
                        + (commands.isEmpty() ? " (no commands registered)" : " (registered: /" + String.join(", /", commands.keySet()) + ")"));
            }
        }
        // The command's default_member_permissions are not checked, so any member can run any
        // registered command here, while Discord withholds a command from members who lack them.
        if (!gateway.hasBot()) throw new IllegalStateException("the bot is not connected");

        ObjectNode data = DiscordGuild.JSON.createObjectNode();
        data.put("id", def.path("id").asText()).put("name", name).put("type", 1).put("guild_id", guild.id);
        ArrayNode options = data.putArray("options");
        ObjectNode resolved = DiscordGuild.JSON.createObjectNode();
        JsonNode optionDefs = def.path("options");
        int next = 1;
        if (hasType(optionDefs, 1)) {
            JsonNode sub = next < words.length ? find(optionDefs, words[next]) : null;
            if (sub == null || sub.path("type").asInt() != 1) {
                throw new IllegalArgumentException("/" + name + " needs a subcommand: " + names(optionDefs));
            }
            ObjectNode subOption = options.addObject().put("type", 1).put("name", sub.path("name").asText());
            options = subOption.putArray("options");
            optionDefs = sub.path("options");
            next++;
        }
        // option:value words; a word that starts no known option continues the previous value
        Map<String, StringBuilder> given = new LinkedHashMap<>();
        StringBuilder last = null;
        for (int w = next; w < words.length; w++) {
            int colon = words[w].indexOf(':');
            JsonNode opt = colon > 0 ? find(optionDefs, words[w].substring(0, colon)) : null;
            if (opt != null) {
                last = new StringBuilder(words[w].substring(colon + 1));
                given.put(opt.path("name").asText(), last);
            } else if (last != null) {
                last.append(' ').append(words[w]);
            } else {
                throw new IllegalArgumentException("/" + name + ": unknown option " + words[w]
                        + (optionDefs.isEmpty() ? " (it takes none)" : " (options: " + names(optionDefs) + ")"));
            }
        }
        for (JsonNode opt : optionDefs) {
            if (opt.path("required").asBoolean() && !given.containsKey(opt.path("name").asText())) {
                throw new IllegalArgumentException("/" + name + ": missing required option " + opt.path("name").asText() + ":");
            }
        }
        for (Map.Entry<String, StringBuilder> e : given.entrySet()) {
            int type = find(optionDefs, e.getKey()).path("type").asInt();
            options.add(option(e.getKey(), type, e.getValue().toString(), resolved));
        }
        if (!resolved.isEmpty()) data.set("resolved", resolved);

        Interaction i = new Interaction(m.name + " /" + String.join(" ", words).replaceFirst("^/", ""));
        interactions.put(i.token, i);
        ObjectNode event = DiscordGuild.JSON.createObjectNode();
        String channelId = interactionChannel();
        // The locale is always en-US here; Discord sends the invoking user's own locale.
        event.put("id", i.id).put("application_id", guild.self.id).put("type", 2).put("token", i.token).put("version", 1)
                .put("guild_id", guild.id).put("channel_id", channelId).put("locale", "en-US").put("guild_locale", "en-US")
                .put("app_permissions", Long.toString(guild.permissions(guild.self))).put("context", 0);
        event.putObject("guild").put("id", guild.id).put("locale", "en-US").putArray("features");
        event.set("channel", guild.channelJson(guild.channels.get(channelId)));
        event.set("member", guild.memberJson(m, true).put("permissions", Long.toString(guild.permissions(m))));
        event.set("data", data);
        event.putArray("entitlements");
        event.putObject("authorizing_integration_owners").put("0", guild.id);
        print(i.label + " (interaction sent to the bot)");
        gateway.dispatch("INTERACTION_CREATE", event);
        return i;
    }

    /** One option value as Discord sends it, resolving users, roles and channels into `resolved`. */
    private ObjectNode option(String name, int type, String value, ObjectNode resolved) {
        ObjectNode o = DiscordGuild.JSON.createObjectNode().put("name", name).put("type", type);
        try {
            // Values are not checked against the choices, lengths or ranges a command's options
            // declare, which Discord enforces.
            switch (type) {
                case 4 -> o.put("value", Long.parseLong(value));
                case 5 -> o.put("value", Boolean.parseBoolean(value));
                case 10 -> o.put("value", Double.parseDouble(value));
                case 6, 9 -> {                                       // USER (9 MENTIONABLE: members only here)
                    DiscordGuild.Member target = member(value);
                    o.put("value", target.id);
                    resolved.withObjectProperty("users").set(target.id, guild.userJson(target));
                    resolved.withObjectProperty("members").set(target.id, guild.memberJson(target, false)
                            .put("permissions", Long.toString(guild.permissions(target))));
                }
                case 7 -> {
                    DiscordGuild.Channel c = guild.channel(value);
                    if (c == null) throw new IllegalArgumentException("unknown channel " + value);
                    o.put("value", c.id());
                    resolved.withObjectProperty("channels").set(c.id(), guild.channelJson(c));
                }
                case 8 -> {
                    DiscordGuild.Role r = guild.role(value);
                    if (r == null) throw new IllegalArgumentException("unknown role " + value);
                    o.put("value", r.id());
                    resolved.withObjectProperty("roles").set(r.id(), guild.roleJson(r));
                }
                default -> o.put("value", value);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("option " + name + ": not a number: " + value);
        }
        return o;
    }

    private ObjectNode message(String channelId, JsonNode body, int type, int flags, boolean webhook) {
        ObjectNode m = DiscordGuild.JSON.createObjectNode();
        m.put("id", snowflake()).put("type", type).put("channel_id", channelId).put("guild_id", guild.id)
                .put("content", body.path("content").asText(""))
                .put("timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString()).putNull("edited_timestamp")
                .put("flags", flags).put("pinned", false).put("tts", false).put("mention_everyone", false);
        m.set("author", guild.userJson(guild.self));
        ArrayNode embeds = m.putArray("embeds");
        for (JsonNode e : body.path("embeds")) embeds.add(((ObjectNode) e.deepCopy()).put("type", "rich"));
        m.set("components", body.has("components") ? body.get("components") : DiscordGuild.JSON.createArrayNode());
        m.putArray("attachments");
        // Mentions and mention_roles always go out empty here, while Discord lists the users and
        // roles the content mentions.
        m.putArray("mentions");
        m.putArray("mention_roles");
        if (webhook) m.put("webhook_id", guild.self.id).put("application_id", guild.self.id);
        return m;
    }

    /** One readable line: content, each embed's title, description, fields and colour, and link buttons. */
    private String render(JsonNode msg) {
        List<String> parts = new ArrayList<>();
        String content = msg.path("content").asText("");
        if (!content.isEmpty()) parts.add(flat(content));
        for (JsonNode e : msg.path("embeds")) {
            StringBuilder sb = new StringBuilder("embed \"").append(flat(e.path("title").asText(""))).append('"');
            if (e.hasNonNull("description")) sb.append(" — ").append(flat(e.path("description").asText()));
            for (JsonNode f : e.path("fields")) {
                sb.append(" | ").append(flat(f.path("name").asText())).append(": ").append(flat(f.path("value").asText()));
            }
            if (e.has("color")) sb.append(String.format(" [colour #%06x]", e.path("color").asInt()));
            parts.add(sb.toString());
        }
        for (JsonNode row : msg.path("components")) {
            for (JsonNode c : row.path("components")) {
                parts.add("[button " + c.path("label").asText() + (c.has("url") ? " -> " + c.path("url").asText() : "") + "]");
            }
        }
        return parts.isEmpty() ? "(empty)" : String.join(" ", parts);
    }

    private static final Pattern MENTION = Pattern.compile("<@!?(\\d+)>");

    /** Newlines become a literal \n, user mentions "@name". */
    private String flat(String s) {
        Matcher m = MENTION.matcher(s.strip().replace("\n", "\\n"));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            DiscordGuild.Member u = guild.members.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(u != null ? "@" + u.name : m.group()));
        }
        return m.appendTail(sb).toString();
    }

    private String describe(JsonNode cmd) {
        StringBuilder sb = new StringBuilder("/").append(cmd.path("name").asText());
        for (JsonNode o : cmd.path("options")) {
            if (o.path("type").asInt() == 1) {
                sb.append(" | ").append(o.path("name").asText());
                for (JsonNode so : o.path("options")) sb.append(' ').append(optionUsage(so));
            } else {
                sb.append(' ').append(optionUsage(o));
            }
        }
        return sb.append(" — ").append(cmd.path("description").asText()).toString();
    }

    private static String optionUsage(JsonNode o) {
        String u = o.path("name").asText() + ":";
        return o.path("required").asBoolean() ? u : "[" + u + "]";
    }

    private static boolean hasType(JsonNode defs, int type) {
        for (JsonNode d : defs) if (d.path("type").asInt() == type) return true;
        return false;
    }

    private static JsonNode find(JsonNode defs, String name) {
        for (JsonNode d : defs) if (d.path("name").asText().equalsIgnoreCase(name)) return d;
        return null;
    }

    private static String names(JsonNode defs) {
        List<String> n = new ArrayList<>();
        defs.forEach(d -> n.add(d.path("name").asText()));
        return String.join(", ", n);
    }

    private static String snowflake() {
        // All 22 low bits come from one counter here, whereas Discord's snowflakes split them into
        // worker, process and increment fields.
        return Long.toString((System.currentTimeMillis() - DISCORD_EPOCH) << 22 | (SEQUENCE.incrementAndGet() & 0x3FFFFF));
    }
}
