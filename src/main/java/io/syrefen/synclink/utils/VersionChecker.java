/*
 * Compares two dotted version strings part by part, as numbers, and reports whether the latest one
 * is newer.
 */
package io.syrefen.synclink.utils;

public class VersionChecker {

    public static boolean isOutdated(String currentVersion, String latestVersion) {
        if (currentVersion == null || latestVersion == null) return false;

        try {
            // Every "v" is removed and the rest is split on dots, and a missing part counts as 0.
            // So "v1.2" against "1.10" compares 1 with 1, then 2 with 10, and returns true. A
            // non-numeric part such as "0-beta" makes parseInt throw, which gives false.
            String[] currParts = currentVersion.replace("v", "").split("\\.");
            String[] remParts = latestVersion.replace("v", "").split("\\.");

            int length = Math.max(currParts.length, remParts.length);
            for (int i = 0; i < length; i++) {
                int currNum = i < currParts.length ? Integer.parseInt(currParts[i]) : 0;
                int remNum = i < remParts.length ? Integer.parseInt(remParts[i]) : 0;
                if (remNum > currNum) return true;
                if (currNum > remNum) return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
