/*
 * Pure checks of LauncherState's helpers: the progress percentage, the primary button label,
 * choosing the newer of two version strings, and deciding whether the installed game may start
 * offline from the download receipt.
 */
package com.pelbeno.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherStateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void percentTruncatesClampsAndSurvivesHugeCounts() {
        // A zero total gives 0 instead of dividing by zero.
        assertEquals(0, LauncherState.percent(5, 0));
        // Truncates rather than rounds: 999 / 1000 gives 99.
        assertEquals(99, LauncherState.percent(999, 1000));
        // More done than total is clamped to 100.
        assertEquals(100, LauncherState.percent(2000, 1000));
        // Counts near Long.MAX_VALUE still give 50, so the computation does not overflow.
        assertEquals(50, LauncherState.percent(Long.MAX_VALUE / 2, Long.MAX_VALUE));
    }

    @Test public void labelFollowsBusyReadyAndOffline() {
        assertEquals("DESCARGANDO 25 %", LauncherState.label(true, true, false, 25, 100));
        assertEquals("JUGAR", LauncherState.label(false, true, false, 0, 0));
        assertEquals("SIN CONEXIÓN · JUGAR", LauncherState.label(false, true, true, 0, 0));
        assertEquals("ACTUALIZAR Y JUGAR", LauncherState.label(false, false, true, 0, 0));
    }

    @Test public void newestTreatsEmptyAsAbsent() {
        assertEquals("1.3", LauncherState.newest("1.2", "1.3"));
        // Compares part by part as numbers: 10 beats 9, although "1.10" sorts before "1.9" as
        // text.
        assertEquals("1.10", LauncherState.newest("1.9", "1.10"));
        assertEquals("1.2", LauncherState.newest("1.2", ""));
        assertEquals("1.3", LauncherState.newest(null, "1.3"));
        // Null and empty count as absent, and two absent values give "".
        assertEquals("", LauncherState.newest("", null));
    }

    @Test public void completeOfflineNeedsTheAcceptedVersionInstalledAndItsReceipt() throws Exception {
        File game = folder.getRoot();
        // Without descarga/esencial.ok the answer is false even when both versions match.
        assertFalse(LauncherState.completeOffline(game, "1.2", "1.2"));
        new File(game, "descarga").mkdirs();
        Files.write(new File(game, "descarga/esencial.ok").toPath(), "1.2".getBytes());
        assertTrue(LauncherState.completeOffline(game, "1.2", "1.2"));
        // Both versions must be equal and non-empty, and the receipt's contents must equal them: a
        // 1.1 receipt fails for 1.2.
        assertFalse(LauncherState.completeOffline(game, "1.2", "1.1"));
        assertFalse(LauncherState.completeOffline(game, "", ""));
        Files.write(new File(game, "descarga/esencial.ok").toPath(), "1.1".getBytes());
        assertFalse(LauncherState.completeOffline(game, "1.2", "1.2"));
    }
}
