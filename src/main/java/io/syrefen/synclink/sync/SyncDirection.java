package io.syrefen.synclink.sync;

public enum SyncDirection {
    BOTH,
    MC_TO_DC,
    DC_TO_MC,
    DISABLED;

    /**
     * Parses direction string from configurations.
     *
     * @param text direction text
     * @return SyncDirection enum
     */
    public static SyncDirection parse(String text) {
        if (text == null) {
            return BOTH;
        }
        // Input is matched case-insensitively after trimming; any unknown text, like a typo, falls
        // back to BOTH instead of failing.
        return switch (text.toUpperCase().trim()) {
            case "MC_TO_DC", "MINECRAFT_TO_DISCORD" -> MC_TO_DC;
            case "DC_TO_MC", "DISCORD_TO_MINECRAFT" -> DC_TO_MC;
            case "DISABLED", "NONE" -> DISABLED;
            default -> BOTH;
        };
    }
}
