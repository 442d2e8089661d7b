// Stand-in for Discord (not the real service): the gateway, a WebSocket speaking Discord's JSON gateway
// protocol (v10, optional zlib-stream compression) for one bot session in one guild.
package io.syrefen.synclink.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

final class DiscordGateway extends WebSocketServer {

    /** Per connection: the zlib stream (one Deflater for the whole connection) and the session. */
    private static final class Session {
        final Deflater deflater; // null without compress=zlib-stream
        boolean identified;
        int seq;

        Session(boolean zlib) {
            deflater = zlib ? new Deflater() : null;
        }
    }

    private final DiscordStandIn discord;
    private final DiscordGuild guild;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "discord-stand-in-gateway-flush");
        t.setDaemon(true);
        return t;
    });
    private volatile String lastSessionId;

    DiscordGateway(DiscordStandIn discord, DiscordGuild guild) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.discord = discord;
        this.guild = guild;
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("gateway did not start");
    }

    String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    boolean hasBot() {
        return getConnections().stream().anyMatch(c -> c.<Session>getAttachment() != null && c.<Session>getAttachment().identified);
    }

    @Override
    public void onStart() {
        // Java-WebSocket can lose a connection's write interest when a frame is queued while it is
        // finishing the one before; that frame then waits for the next. Frames left queued are handed on.
        flusher.scheduleWithFixedDelay(() -> {
            for (WebSocket c : getConnections()) {
                try {
                    if (!((WebSocketImpl) c).outQueue.isEmpty()) onWriteDemand(c);
                } catch (RuntimeException e) {
                    // a connection closing meanwhile; the next round sees the rest
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String message) throws InterruptedException {
        flusher.shutdownNow();
        super.stop(timeout, message);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = handshake.getResourceDescriptor();
        // Discord also serves encoding=etf; here ETF is refused with close code 4002.
        if (query.contains("encoding=etf")) {
            conn.close(4002, "Only encoding=json is served here.");
            return;
        }
        if (query.matches(".*[?&]v=(?!10(&|$)).*")) {
            conn.close(4012, "Invalid API version.");
            return;
        }
        conn.setAttachment(new Session(query.contains("compress=zlib-stream")));
        send(conn, op(10, JSON().put("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session s = conn.getAttachment();
        if (s == null) return;
        try {
            JsonNode msg = DiscordGuild.JSON.readTree(message);
            JsonNode d = msg.path("d");
            switch (msg.path("op").asInt(-1)) {
                // Missed heartbeats are never checked here, so the connection is not dropped,
                // unlike Discord, which closes a session whose heartbeats stop.
                case 1 -> send(conn, op(11, null));                                   // heartbeat -> ACK
                case 2 -> identify(conn, s, d);
                case 3 -> discord.presence(d);
                case 6 -> resume(conn, s, d);
                case 8 -> chunk(conn, d);
                default -> discord.print("gateway: unhandled op " + msg.path("op") + ": " + message);
            }
        } catch (Exception e) {
            discord.print("gateway: bad message " + message + " (" + e + ")");
        }
    }

    private void identify(WebSocket conn, Session s, JsonNode d) {
        String token = d.path("token").asText();
        if (!DiscordStandIn.validToken(token)) {
            conn.close(4004, "Authentication failed.");
            return;
        }
        s.identified = true;
        lastSessionId = UUID.randomUUID().toString().replace("-", "");
        discord.print("gateway: " + guild.self.name + " identified (intents " + d.path("intents").asLong() + ")");
        ObjectNode ready = JSON();
        ready.put("v", 10).put("session_id", lastSessionId).put("resume_gateway_url", url());
        ready.set("user", guild.userJson(guild.self).put("verified", true).put("mfa_enabled", false));
        ready.putObject("application").put("id", guild.self.id).put("flags", 0);
        ready.putArray("guilds").addObject().put("id", guild.id).put("unavailable", true);
        ready.putArray("private_channels");
        ready.putArray("relationships");
        dispatch(conn, s, "READY", ready);
        dispatch(conn, s, "GUILD_CREATE", guild.guildCreateJson());
    }

    /**
     * Discord replays the events missed since the given seq before RESUMED; here nothing is
     * replayed, and only the last session id issued is accepted.
     */
    private void resume(WebSocket conn, Session s, JsonNode d) {
        String sessionId = d.path("session_id").asText();
        if (!DiscordStandIn.validToken(d.path("token").asText()) || !sessionId.equals(lastSessionId)) {
            send(conn, op(9, null).put("d", false));                                // invalid session: identify again
            return;
        }
        s.identified = true;
        s.seq = d.path("seq").asInt();
        discord.print("gateway: " + guild.self.name + " resumed its session");
        dispatch(conn, s, "RESUMED", JSON());
    }

    /** op 8 REQUEST_GUILD_MEMBERS: every member matching the query/user_ids, in one chunk. */
    private void chunk(WebSocket conn, JsonNode d) {
        JsonNode ids = d.path("guild_id");
        Set<String> guildIds = new HashSet<>();
        if (ids.isArray()) ids.forEach(i -> guildIds.add(i.asText()));
        else guildIds.add(ids.asText());
        for (String gid : guildIds) {
            ObjectNode chunk = JSON();
            chunk.put("guild_id", gid).put("chunk_index", 0).put("chunk_count", 1);
            if (d.hasNonNull("nonce")) chunk.put("nonce", d.path("nonce").asText());
            ArrayNode members = chunk.putArray("members");
            ArrayNode notFound = chunk.putArray("not_found");
            if (gid.equals(guild.id)) {
                String query = d.path("query").asText("").toLowerCase();
                int limit = d.path("limit").asInt(0);
                if (d.has("user_ids")) {
                    JsonNode userIds = d.path("user_ids");
                    for (JsonNode u : userIds.isArray() ? userIds : DiscordGuild.JSON.createArrayNode().add(userIds)) {
                        DiscordGuild.Member m = guild.members.get(u.asText());
                        if (m != null) members.add(guild.memberJson(m, true));
                        else notFound.add(u.asText());
                    }
                } else {
                    for (DiscordGuild.Member m : guild.members.values()) {
                        if (m.name.toLowerCase().startsWith(query) && (limit == 0 || members.size() < limit)) {
                            members.add(guild.memberJson(m, true));
                        }
                    }
                }
            }
            discord.print("gateway: member chunk for guild " + gid + " (" + members.size() + " members)");
            dispatch(conn, conn.getAttachment(), "GUILD_MEMBERS_CHUNK", chunk);
        }
    }

    /** Sends an event to the bot's session(s). */
    void dispatch(String type, ObjectNode d) {
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.identified) dispatch(conn, s, type, d);
        }
    }

    private void dispatch(WebSocket conn, Session s, String type, ObjectNode d) {
        synchronized (s) {
            ObjectNode msg = op(0, d);
            msg.put("s", ++s.seq).put("t", type);
            send(conn, msg);
        }
    }

    private void send(WebSocket conn, ObjectNode msg) {
        Session s = conn.getAttachment();
        synchronized (s) {                                       // one zlib stream: frames must go out in order
            if (!conn.isOpen()) return;
            if (s.deflater == null) {
                conn.send(msg.toString());
                return;
            }
            s.deflater.setInput(msg.toString().getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            do {
                n = s.deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                out.write(buf, 0, n);
            } while (n == buf.length);
            conn.send(out.toByteArray());
        }
    }

    private static ObjectNode op(int op, ObjectNode d) {
        ObjectNode o = JSON().put("op", op);
        if (d == null) o.putNull("d");
        else o.set("d", d);
        return o;
    }

    private static ObjectNode JSON() {
        return DiscordGuild.JSON.createObjectNode();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s == null) return;
        synchronized (s) {
            if (s.deflater != null) s.deflater.end();
        }
        if (s.identified) discord.print("gateway: bot disconnected (" + code + (reason == null || reason.isEmpty() ? "" : " " + reason) + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        discord.print("gateway: error " + ex);
    }
}
