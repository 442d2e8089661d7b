// Stand-in for Discord (not the real service): the REST API under /api/v10/, as far as JDA and the bot
// use it. Unknown routes answer 404 and are printed so they show.
package io.syrefen.synclink.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class DiscordRest implements HttpHandler {

    /** An answer: HTTP status and JSON body (null for 204). */
    record Reply(int status, JsonNode body) {
        static Reply ok(JsonNode body) {
            return new Reply(200, body);
        }

        static Reply noContent() {
            return new Reply(204, null);
        }

        static Reply error(int status, int code, String message) {
            return new Reply(status, DiscordGuild.JSON.createObjectNode().put("message", message).put("code", code));
        }
    }

    private final DiscordStandIn discord;
    private final DiscordGuild guild;

    DiscordRest(DiscordStandIn discord, DiscordGuild guild) {
        this.discord = discord;
        this.guild = guild;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", "").replaceFirst("/$", "");
        Reply reply;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            JsonNode body = in.length > 0 ? DiscordGuild.JSON.readTree(in) : DiscordGuild.JSON.createObjectNode();
            String[] p = path.split("/");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Interaction callbacks and their webhooks are authorised by the interaction token in the path;
            // GET /gateway needs no token.
            boolean open = p[0].equals("interactions") || p[0].equals("webhooks") || path.equals("gateway");
            // Any token but a blank one or the word "invalid" passes here, while Discord accepts
            // only the bot's real token.
            if (!open && (auth == null || !auth.startsWith("Bot ") || !DiscordStandIn.validToken(auth.substring(4)))) {
                discord.print("rest: " + method + " /" + path + " refused: no valid bot token -> 401");
                reply = Reply.error(401, 0, "401: Unauthorized");
            } else {
                reply = route(method, p, body);
            }
        } catch (Exception e) {
            discord.print("rest: " + method + " " + path + " failed: " + e);
            reply = Reply.error(400, 50035, "Invalid Form Body");
        }
        if (reply == null) {
            discord.print("rest: unknown route " + method + " /" + path + " -> 404");
            reply = Reply.error(404, 0, "404: Not Found");
        }
        if (reply.body() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
            ex.close();
            return;
        }
        byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        // No rate-limit headers are sent here, unlike Discord, which adds them to its answers.
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String[] p, JsonNode body) {
        switch (method) {
            case "GET" -> {
                if (is(p, "users", "@me")) {
                    return Reply.ok(guild.userJson(guild.self).put("verified", true).put("mfa_enabled", false).put("flags", 0));
                }
                if (is(p, "users", "*")) {
                    DiscordGuild.Member m = guild.members.get(p[1]);
                    return m == null ? Reply.error(404, 10013, "Unknown User") : Reply.ok(guild.userJson(m));
                }
                if (is(p, "gateway")) return Reply.ok(json().put("url", discord.gatewayUrl()));
                if (is(p, "gateway", "bot")) {
                    ObjectNode o = json().put("url", discord.gatewayUrl()).put("shards", 1);
                    // The identify budget stays at 1000 with no reset wait however often the bot
                    // connects, whereas Discord counts each identify down.
                    o.putObject("session_start_limit").put("total", 1000).put("remaining", 1000)
                            .put("reset_after", 0).put("max_concurrency", 1);
                    return Reply.ok(o);
                }
                if (is(p, "guilds", "*", "members", "*")) {
                    Reply bad = checkGuild(p[1]);
                    if (bad != null) return bad;
                    DiscordGuild.Member m = guild.members.get(p[3]);
                    return m == null ? Reply.error(404, 10007, "Unknown Member") : Reply.ok(guild.memberJson(m, true));
                }
            }
            case "PUT" -> {
                if (is(p, "applications", "*", "guilds", "*", "commands")) {
                    Reply bad = checkGuild(p[3]);
                    return bad != null ? bad : Reply.ok(discord.registerCommands(body));
                }
                if (is(p, "guilds", "*", "members", "*", "roles", "*")) return changeRoles(p, Set.of(p[5]), Set.of());
            }
            case "DELETE" -> {
                if (is(p, "guilds", "*", "members", "*", "roles", "*")) return changeRoles(p, Set.of(), Set.of(p[5]));
                // The message is neither looked up nor deleted, so every such DELETE answers 204;
                // Discord deletes the message and answers 404 for an unknown one.
                if (is(p, "webhooks", "*", "*", "messages", "*")) return Reply.noContent();
            }
            case "PATCH" -> {
                if (is(p, "guilds", "*", "members", "*")) {
                    // Fields other than roles, such as nick, are ignored here, and a PATCH without
                    // roles answers 204 with no change; Discord applies those fields and answers
                    // 200 with the member.
                    if (!body.has("roles")) return changeRoles(p, Set.of(), Set.of());
                    List<String> wanted = new ArrayList<>();
                    body.path("roles").forEach(r -> wanted.add(r.asText()));
                    DiscordGuild.Member m = guild.members.get(p[3]);
                    List<String> current = m == null ? List.of() : List.copyOf(m.roleIds);
                    List<String> remove = new ArrayList<>(current);
                    remove.removeAll(wanted);
                    List<String> add = new ArrayList<>(wanted);
                    add.removeAll(current);
                    Reply r = changeRoles(p, add, remove);
                    return r.status() == 204 ? Reply.ok(guild.memberJson(m, true)) : r;
                }
                if (is(p, "webhooks", "*", "*", "messages", "*")) return discord.editInteractionMessage(p[2], p[4], body);
            }
            case "POST" -> {
                if (is(p, "channels", "*", "messages")) {
                    DiscordGuild.Channel c = guild.channels.get(p[1]);
                    // The bot's View Channel and Send Messages permissions are not checked here,
                    // while Discord refuses a message with 403 without them.
                    return c == null ? Reply.error(404, 10003, "Unknown Channel") : Reply.ok(discord.channelMessage(c, body));
                }
                if (is(p, "interactions", "*", "*", "callback")) return discord.interactionCallback(p[1], p[2], body);
                if (is(p, "webhooks", "*", "*")) return discord.followUp(p[2], body);
            }
            default -> { }
        }
        return null;
    }

    /** Role changes the bot asks for: Discord checks Manage Roles and that each role is below the bot's highest. */
    private Reply changeRoles(String[] p, java.util.Collection<String> add, java.util.Collection<String> remove) {
        Reply bad = checkGuild(p[1]);
        if (bad != null) return bad;
        DiscordGuild.Member m = guild.members.get(p[3]);
        if (m == null) return Reply.error(404, 10007, "Unknown Member");
        for (String r : concat(add, remove)) {
            DiscordGuild.Role role = guild.roles.get(r);
            if (role == null || r.equals(guild.id)) return Reply.error(404, 10011, "Unknown Role");
            if ((guild.permissions(guild.self) & DiscordGuild.MANAGE_ROLES) == 0
                    || role.position() >= guild.highestPosition(guild.self) || role.managed()) {
                return Reply.error(403, 50013, "Missing Permissions");
            }
        }
        discord.changeRoles(m, add, remove, "the bot");
        return Reply.noContent();
    }

    private static List<String> concat(java.util.Collection<String> a, java.util.Collection<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private Reply checkGuild(String id) {
        return guild.id.equals(id) ? null : Reply.error(404, 10004, "Unknown Guild");
    }

    private static boolean is(String[] p, String... pattern) {
        if (p.length != pattern.length) return false;
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) return false;
        }
        return true;
    }

    private static ObjectNode json() {
        return DiscordGuild.JSON.createObjectNode();
    }
}
