/*
 * Small helpers for launcher state: whether the installed game can run offline, a download
 * percentage and button label, and picking the newer of two version strings.
 */
package com.pelbeno.mu;

import java.io.File;
import java.io.IOException;

final class LauncherState {
    /**
     * SignedMetadata.canPlay is consulted only when the accepted version is non-empty and equals
     * the installed one.
     */
    static boolean completeOffline(File gameDir, String acceptedVersion, String installedVersion) {
        return !acceptedVersion.isEmpty()
                && acceptedVersion.equals(installedVersion)
                && SignedMetadata.canPlay(gameDir, acceptedVersion, acceptedVersion);
    }

    static int percent(long transferred, long total) {
        if (total <= 0) {
            return 0;
        }
        // Computes in double so that transferred * 100 cannot overflow a long, then clamps to
        // 0..100 and truncates: 1 of 3 gives 33.
        return (int) Math.max(0, Math.min(100, transferred * 100d / total));
    }

    static String label(boolean updating, boolean ready, boolean offline, long transferred, long total) {
        if (updating) {
            return "DESCARGANDO " + percent(transferred, total) + " %";
        }
        if (ready) {
            return offline ? "SIN CONEXIÓN · JUGAR" : "JUGAR";
        }
        return "ACTUALIZAR Y JUGAR";
    }

    /**
     * Compares dotted versions numerically (lexically if either is not one); null or empty counts
     * as absent, ties keep first, and both absent gives "".
     */
    static String newest(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second == null ? "" : second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        try {
            return SignedMetadata.compareVersions(first, second) >= 0 ? first : second;
        } catch (IOException notVersions) {
            return first.compareTo(second) >= 0 ? first : second;
        }
    }
}
