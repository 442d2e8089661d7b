/*
 * Holds one diagnostic snapshot as an immutable record and renders it as a fixed multi-line text
 * block.
 */
package io.syrefen.synclink.diagnostics;

import java.util.Date;

public record DiagnosticReport(
    long timestampMs,
    String pluginVersion,
    String minecraftVersion,
    String javaVersion,
    String osName,
    String dbEngine,
    boolean discordReady,
    boolean luckpermsHooked,
    int totalRoleMappings,
    long usedMemoryMb,
    long maxMemoryMb
) {
    
    /**
     * Arguments fill the placeholders in order, so adding a field means adding both a line in the
     * block and an argument at the same position. The timestamp prints through Date.toString in
     * the JVM's default time zone, %b prints true or false, and the text block ends with a
     * newline.
     */
    public String toFormattedString() {
        return """
                =================================================
                SyncLink System Diagnostic Report
                Timestamp: %s
                =================================================
                Plugin Version: %s
                Paper / Server Version: %s
                Java Version: %s
                OS: %s
                -------------------------------------------------
                Database Engine: %s
                Discord Bot Ready: %b
                LuckPerms Hooked: %b
                Configured Role Mappings: %d
                JVM Heap Memory: %d MB / %d MB
                =================================================
                """.formatted(
                new Date(timestampMs),
                pluginVersion,
                minecraftVersion,
                javaVersion,
                osName,
                dbEngine,
                discordReady,
                luckpermsHooked,
                totalRoleMappings,
                usedMemoryMb,
                maxMemoryMb
        );
    }
}
