/*
 * Reasons a sync was requested, recorded in each SyncContext.
 */
package io.syrefen.synclink.sync;

public enum SyncTrigger {
    PLAYER_JOIN,
    PLAYER_LINK,
    PLAYER_UNLINK,
    MC_GROUP_CHANGE,
    DISCORD_ROLE_CHANGE,
    MANUAL_SYNC,
    MANUAL_COMMAND,
    PERIODIC_SWEEP
}
