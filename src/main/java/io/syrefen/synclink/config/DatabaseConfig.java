/*
 * Immutable database settings built by ConfigManager from database.yml, with a type enum whose
 * parser never fails and falls back to SQLITE.
 */
package io.syrefen.synclink.config;

public record DatabaseConfig(
        DatabaseType type,
        String sqliteFile,
        String host,
        int port,
        String database,
        String username,
        String password,
        boolean useSsl,
        int poolSize,
        int minimumIdle,
        long connectionTimeoutMs,
        long maxLifetimeMs
) {
    public enum DatabaseType {
        SQLITE,
        MYSQL,
        MARIADB;

        /**
         * The input is uppercased and trimmed before matching, so " mysql " gives MYSQL. A null
         * value or an unknown name such as "postgres" gives SQLITE and never throws.
         */
        public static DatabaseType parse(String raw) {
            if (raw == null) {
                return SQLITE;
            }
            try {
                return DatabaseType.valueOf(raw.toUpperCase().trim());
            } catch (IllegalArgumentException e) {
                return SQLITE;
            }
        }
    }
}
