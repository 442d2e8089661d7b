// Stand-in for Discord (not the real service): the one guild the Discord stand-in serves, loaded from
// discord-guild.json, kept in memory, and written out as the JSON objects Discord's API uses.
package io.syrefen.synclink.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DiscordGuild {

    static final ObjectMapper JSON = new ObjectMapper();
    static final long ADMINISTRATOR = 1L << 3;
    static final long MANAGE_ROLES = 1L << 28;
    private static final long ALL_PERMISSIONS = (1L << 51) - 1;
    private static final Map<String, Integer> PERMISSION_BITS = Map.ofEntries(
            Map.entry("KICK_MEMBERS", 1), Map.entry("BAN_MEMBERS", 2), Map.entry("ADMINISTRATOR", 3),
            Map.entry("MANAGE_CHANNELS", 4), Map.entry("MANAGE_GUILD", 5), Map.entry("ADD_REACTIONS", 6),
            Map.entry("VIEW_CHANNEL", 10), Map.entry("SEND_MESSAGES", 11), Map.entry("MANAGE_MESSAGES", 13),
            Map.entry("EMBED_LINKS", 14), Map.entry("ATTACH_FILES", 15), Map.entry("READ_MESSAGE_HISTORY", 16),
            Map.entry("CHANGE_NICKNAME", 26), Map.entry("MANAGE_ROLES", 28), Map.entry("USE_APPLICATION_COMMANDS", 31));
    /**
     * Every member and the guild share this one fixed join time, while Discord reports when each
     * member actually joined.
     */
    private static final String JOINED_AT = "2024-01-01T00:00:00.000000+00:00";

    record Role(String id, String name, int position, long permissions, boolean managed) {}
    record Channel(String id, String name, int position) {}

    static final class Member {
        final String id;
        final String name;
        final boolean bot;
        final List<String> roleIds = new ArrayList<>(); // guarded by the guild

        Member(String id, String name, boolean bot) {
            this.id = id;
            this.name = name;
            this.bot = bot;
        }
    }

    final String id;
    final String name;
    final String ownerId;
    final Member self;
    final Map<String, Role> roles = new LinkedHashMap<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();

    private DiscordGuild(JsonNode root) {
        JsonNode g = root.path("guild");
        id = g.path("id").asText();
        name = g.path("name").asText();
        for (JsonNode r : root.path("roles")) {
            long perms = 0;
            for (JsonNode p : r.path("permissions")) {
                Integer bit = PERMISSION_BITS.get(p.asText());
                perms |= bit != null ? 1L << bit : Long.parseLong(p.asText());
            }
            roles.put(r.path("id").asText(), new Role(r.path("id").asText(), r.path("name").asText(),
                    r.path("position").asInt(), perms, r.path("managed").asBoolean()));
        }
        int position = 0;
        for (JsonNode c : root.path("channels")) {
            channels.put(c.path("id").asText(), new Channel(c.path("id").asText(), c.path("name").asText(), position++));
        }
        Member bot = null;
        for (JsonNode m : root.path("members")) {
            Member member = new Member(m.path("id").asText(), m.path("name").asText(), m.path("bot").asBoolean());
            for (JsonNode roleName : m.path("roles")) {
                Role role = role(roleName.asText());
                if (role == null) throw new IllegalArgumentException("discord-guild.json: unknown role " + roleName);
                member.roleIds.add(role.id());
            }
            members.put(member.id, member);
            if (member.bot) bot = member;
        }
        if (bot == null) throw new IllegalArgumentException("discord-guild.json: no member with \"bot\": true");
        self = bot;
        Member owner = member(g.path("owner").asText());
        ownerId = owner != null ? owner.id : "0";
    }

    static DiscordGuild load(InputStream in) throws IOException {
        try (in) {
            return new DiscordGuild(JSON.readTree(in));
        }
    }

    /** A member by id, mention (<@id>) or user name (case-insensitive). */
    synchronized Member member(String key) {
        String k = key.replaceAll("^<@!?(\\d+)>$", "$1");
        Member byId = members.get(k);
        if (byId != null) return byId;
        return members.values().stream().filter(m -> m.name.equalsIgnoreCase(k)).findFirst().orElse(null);
    }

    /** A role by id, mention (<@&id>) or name (case-insensitive). */
    Role role(String key) {
        String k = key.replaceAll("^<@&(\\d+)>$", "$1");
        Role byId = roles.get(k);
        if (byId != null) return byId;
        return roles.values().stream().filter(r -> r.name().equalsIgnoreCase(k)).findFirst().orElse(null);
    }

    Channel channel(String key) {
        Channel byId = channels.get(key.replaceAll("^<#(\\d+)>$", "$1"));
        if (byId != null) return byId;
        return channels.values().stream().filter(c -> c.name().equalsIgnoreCase(key.replaceFirst("^#", "")))
                .findFirst().orElse(null);
    }

    /** Guild-wide permissions: @everyone plus the member's roles; the owner and administrators have all. */
    synchronized long permissions(Member m) {
        long perms = roles.get(id).permissions();
        for (String r : m.roleIds) perms |= roles.get(r).permissions();
        return m.id.equals(ownerId) || (perms & ADMINISTRATOR) != 0 ? ALL_PERMISSIONS : perms;
    }

    static String permissionNames(long perms) {
        List<String> names = new ArrayList<>();
        PERMISSION_BITS.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .filter(e -> (perms & (1L << e.getValue())) != 0).forEach(e -> names.add(e.getKey()));
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    synchronized int highestPosition(Member m) {
        return m.roleIds.stream().mapToInt(r -> roles.get(r).position()).max().orElse(0);
    }

    /** Role names, highest first, without @everyone. */
    synchronized List<String> roleNames(Member m) {
        return m.roleIds.stream().map(roles::get).sorted(Comparator.comparingInt(Role::position).reversed())
                .map(Role::name).toList();
    }

    // ── JSON as Discord sends it ──

    ObjectNode userJson(Member m) {
        ObjectNode u = JSON.createObjectNode();
        u.put("id", m.id).put("username", m.name).put("discriminator", "0").put("global_name", m.name)
                .putNull("avatar").put("bot", m.bot).put("public_flags", 0);
        return u;
    }

    synchronized ObjectNode memberJson(Member m, boolean withUser) {
        ObjectNode o = JSON.createObjectNode();
        if (withUser) o.set("user", userJson(m));
        ArrayNode r = o.putArray("roles");
        m.roleIds.forEach(r::add);
        // The nickname is always null and the member is never deafened, muted or pending here,
        // whereas Discord sends the member's actual nickname and voice state.
        o.putNull("nick").put("joined_at", JOINED_AT).put("deaf", false).put("mute", false).put("flags", 0)
                .put("pending", false);
        return o;
    }

    ObjectNode roleJson(Role r) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", r.id()).put("name", r.name()).put("color", 0).put("hoist", false).put("position", r.position())
                .put("permissions", Long.toString(r.permissions())).put("managed", r.managed()).put("mentionable", false);
        ObjectNode tags = o.putObject("tags");
        // Every managed role is tagged as the bot's own here, while Discord tags a managed role
        // with the bot or integration it belongs to.
        if (r.managed()) tags.put("bot_id", self.id);
        return o;
    }

    ObjectNode channelJson(Channel c) {
        ObjectNode o = JSON.createObjectNode();
        // Every channel goes out as a text channel (type 0) without permission overwrites here,
        // unlike Discord, which sends each channel's real type and overwrites.
        o.put("id", c.id()).put("type", 0).put("guild_id", id).put("name", c.name()).put("position", c.position())
                .put("nsfw", false).putArray("permission_overwrites");
        return o;
    }

    /** GUILD_CREATE: the whole guild, but only the bot's own member, so JDA asks for the rest in chunks. */
    ObjectNode guildCreateJson() {
        ObjectNode g = JSON.createObjectNode();
        g.put("id", id).put("name", name).put("owner_id", ownerId).put("unavailable", false).put("large", false)
                .put("member_count", members.size()).put("preferred_locale", "en-US").put("joined_at", JOINED_AT)
                .put("afk_timeout", 300).put("nsfw_level", 0);
        ArrayNode rs = g.putArray("roles");
        roles.values().forEach(r -> rs.add(roleJson(r)));
        ArrayNode cs = g.putArray("channels");
        channels.values().forEach(c -> cs.add(channelJson(c)));
        g.putArray("members").add(memberJson(self, true));
        // Emojis, stickers, presences, voice states and the rest always go out empty here; Discord
        // fills them from the guild.
        for (String empty : List.of("threads", "guild_scheduled_events", "emojis", "stickers", "voice_states",
                "presences", "features", "stage_instances")) {
            g.putArray(empty);
        }
        return g;
    }
}
