/*
 * Holds every SQL string the storage layer runs as constants: table and index definitions for
 * linked players, link codes, plugin settings, sync history and a schema version table, plus the
 * parameterized statements the SQL repositories prepare. Statements whose syntax differs between
 * SQLite and MySQL come in two variants, and callers pick one with a dialect flag. Each "?"
 * placeholder is bound by position, so the column order written here must match the order of the
 * setString and setTimestamp calls in the repositories. The DDL uses IF NOT EXISTS, so running it
 * again against existing tables leaves them unchanged.
 */
package io.syrefen.synclink.database.query;

/**
 * Centralized DDL schemas and SQL queries.
 */
public final class TableQueries {

    /**
     * Throwing here also blocks instantiation through reflection, which a private constructor
     * alone would not stop.
     */
    private TableQueries() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated.");
    }

    // --- Schema Creations (DDL) ---

    public static final String CREATE_SCHEMA_VERSION_TABLE = """
            CREATE TABLE IF NOT EXISTS schema_version (
                version INT PRIMARY KEY,
                applied_at TIMESTAMP NOT NULL
            );
            """;

    /**
     * uuid holds the 36-character hyphenated form produced by UUID.toString, and the UNIQUE on
     * discord_id lets at most one Minecraft account hold a given Discord ID.
     */
    public static final String CREATE_LINKED_PLAYERS_TABLE = """
            CREATE TABLE IF NOT EXISTS linked_players (
                uuid VARCHAR(36) PRIMARY KEY,
                minecraft_username VARCHAR(16) NOT NULL,
                discord_id VARCHAR(32) NOT NULL UNIQUE,
                discord_username VARCHAR(64) NOT NULL,
                linked_at TIMESTAMP NOT NULL,
                last_sync TIMESTAMP NOT NULL,
                last_seen TIMESTAMP NOT NULL
            );
            """;

    /**
     * Supports the lookups and deletes that filter on discord_id.
     */
    public static final String CREATE_INDEX_LINKED_PLAYERS_DISCORD =
            "CREATE INDEX IF NOT EXISTS idx_linked_players_discord ON linked_players (discord_id);\n";

    /**
     * code is the primary key, so inserting a code that already exists fails instead of replacing
     * it; used starts at 0, and the statements below test it against the literals 0 and 1.
     */
    public static final String CREATE_LINK_CODES_TABLE = """
            CREATE TABLE IF NOT EXISTS link_codes (
                code VARCHAR(12) PRIMARY KEY,
                uuid VARCHAR(36) NOT NULL,
                created_at TIMESTAMP NOT NULL,
                expires_at TIMESTAMP NOT NULL,
                used BOOLEAN NOT NULL DEFAULT 0
            );
            """;

    /**
     * Column order matches the purge statement's filter on expires_at and used.
     */
    public static final String CREATE_INDEX_LINK_CODES_EXPIRES =
            "CREATE INDEX IF NOT EXISTS idx_link_codes_expires ON link_codes (expires_at, used);\n";

    public static final String CREATE_INDEX_LINK_CODES_UUID =
            "CREATE INDEX IF NOT EXISTS idx_link_codes_uuid ON link_codes (uuid);\n";

    public static final String CREATE_PLUGIN_SETTINGS_TABLE = """
            CREATE TABLE IF NOT EXISTS plugin_settings (
                setting_key VARCHAR(64) PRIMARY KEY,
                setting_value TEXT NOT NULL
            );
            """;

    /**
     * SQLite only auto-assigns ids with AUTOINCREMENT on an INTEGER PRIMARY KEY column, so this
     * variant differs from the MySQL one only in the id column.
     */
    public static final String CREATE_SYNC_HISTORY_TABLE_SQLITE = """
            CREATE TABLE IF NOT EXISTS sync_history (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uuid VARCHAR(36) NOT NULL,
                action VARCHAR(64) NOT NULL,
                details TEXT NOT NULL,
                created_at TIMESTAMP NOT NULL
            );
            """;

    public static final String CREATE_SYNC_HISTORY_TABLE_MYSQL = """
            CREATE TABLE IF NOT EXISTS sync_history (
                id BIGINT AUTO_INCREMENT PRIMARY KEY,
                uuid VARCHAR(36) NOT NULL,
                action VARCHAR(64) NOT NULL,
                details TEXT NOT NULL,
                created_at TIMESTAMP NOT NULL
            );
            """;

    /**
     * Covers the history query that filters on uuid and sorts by created_at.
     */
    public static final String CREATE_INDEX_SYNC_HISTORY_UUID =
            "CREATE INDEX IF NOT EXISTS idx_sync_history_uuid ON sync_history (uuid, created_at);\n";

    // --- DML Queries (Linked Players) ---

    public static final String SELECT_LINKED_PLAYER_BY_UUID =
            "SELECT * FROM linked_players WHERE uuid = ?;";

    public static final String SELECT_LINKED_PLAYER_BY_DISCORD =
            "SELECT * FROM linked_players WHERE discord_id = ?;";

    public static final String SELECT_ALL_LINKED_PLAYERS =
            "SELECT * FROM linked_players;";

    /**
     * On a uuid collision every column except uuid and linked_at is overwritten from the excluded
     * pseudo-row, so re-saving a player keeps the original link time.
     */
    public static final String UPSERT_LINKED_PLAYER_SQLITE = """
            INSERT INTO linked_players (uuid, minecraft_username, discord_id, discord_username, linked_at, last_sync, last_seen)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                minecraft_username = excluded.minecraft_username,
                discord_id = excluded.discord_id,
                discord_username = excluded.discord_username,
                last_sync = excluded.last_sync,
                last_seen = excluded.last_seen;
            """;

    /**
     * MySQL form of the same upsert, which reads the incoming values through VALUES(); linked_at
     * is likewise left out of the update list.
     */
    public static final String UPSERT_LINKED_PLAYER_MYSQL = """
            INSERT INTO linked_players (uuid, minecraft_username, discord_id, discord_username, linked_at, last_sync, last_seen)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE
                minecraft_username = VALUES(minecraft_username),
                discord_id = VALUES(discord_id),
                discord_username = VALUES(discord_username),
                last_sync = VALUES(last_sync),
                last_seen = VALUES(last_seen);
            """;

    public static final String DELETE_LINKED_PLAYER_BY_UUID =
            "DELETE FROM linked_players WHERE uuid = ?;";

    // --- DML Queries (Link Codes) ---

    public static final String SELECT_LINK_CODE =
            "SELECT * FROM link_codes WHERE code = ?;";

    /**
     * Filters out used codes only; expiry is checked afterwards in Java by the repository.
     */
    public static final String SELECT_LINK_CODE_BY_UUID =
            "SELECT * FROM link_codes WHERE uuid = ? AND used = 0;";

    public static final String INSERT_LINK_CODE =
            "INSERT INTO link_codes (code, uuid, created_at, expires_at, used) VALUES (?, ?, ?, ?, ?);";

    /**
     * Parameter 1 is the new used flag and parameter 2 the code; a code with no row updates
     * nothing.
     */
    public static final String UPDATE_LINK_CODE_USED =
            "UPDATE link_codes SET used = ? WHERE code = ?;";

    /**
     * Removes a row when its expiry is strictly before the bound time, or when it has been used
     * whatever its expiry. With the current time bound, a code expiring at 10:00 is removed by a
     * purge at 10:05, and a used code expiring tomorrow is removed too.
     */
    public static final String DELETE_EXPIRED_LINK_CODES =
            "DELETE FROM link_codes WHERE expires_at < ? OR used = 1;";

    // --- DML Queries (Plugin Settings KV store) ---

    public static final String SELECT_SETTING_BY_KEY =
            "SELECT setting_value FROM plugin_settings WHERE setting_key = ?;";

    /**
     * Inserts a new key, or replaces only the value of an existing one.
     */
    public static final String UPSERT_SETTING_SQLITE =
            "INSERT INTO plugin_settings (setting_key, setting_value) VALUES (?, ?) ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value;";

    public static final String UPSERT_SETTING_MYSQL =
            "INSERT INTO plugin_settings (setting_key, setting_value) VALUES (?, ?) ON DUPLICATE KEY UPDATE setting_value = VALUES(setting_value);";

    public static final String DELETE_SETTING_BY_KEY =
            "DELETE FROM plugin_settings WHERE setting_key = ?;";

    // --- DML Queries (Sync Audit Trail history) ---

    public static final String INSERT_SYNC_HISTORY =
            "INSERT INTO sync_history (uuid, action, details, created_at) VALUES (?, ?, ?, ?);";

    /**
     * Binds the uuid first and the row limit second, and returns the newest entries first.
     */
    public static final String SELECT_SYNC_HISTORY_BY_UUID =
            "SELECT * FROM sync_history WHERE uuid = ? ORDER BY created_at DESC LIMIT ?;";
}
