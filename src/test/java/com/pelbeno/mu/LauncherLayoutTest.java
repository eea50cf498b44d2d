/*
 * Checks LauncherLayout's pixel arithmetic without Android: how width, height, the progressive
 * flag and the four insets turn into rectangles for the safe area, content column, emblem,
 * chronicle, primary, play-now and action buttons. It also checks the command-line entry point
 * that prints this layout as JSON, and the sizes that are refused.
 */
package com.pelbeno.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class LauncherLayoutTest {
    @Test public void commandLinePrintsTheLayoutAndRefusesOneArgument() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints to System.out, so output is captured in UTF-8 and the original stream is
        // restored in finally, even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            LauncherLayout.main(new String[] {"411", "891", "true", "0", "24", "0", "48"});
        } finally {
            System.setOut(original);
        }
        JSONObject layout = new JSONObject(out.toString(StandardCharsets.UTF_8));
        assertEquals(24, layout.getJSONObject("safe").getInt("top"));
        // Safe height is 891 - 24 top - 48 bottom = 819.
        assertEquals(819, layout.getJSONObject("safe").getInt("height"));
        // The third argument turns on progressive mode, which adds a 120-wide play-now button.
        assertEquals(120, layout.getJSONObject("playNow").getInt("width"));
        assertEquals(5, layout.getJSONArray("actions").length());
        IllegalArgumentException usage = assertThrows(IllegalArgumentException.class,
            () -> LauncherLayout.main(new String[] {"411"}));
        assertEquals("ancho alto [progresiva] [izq arriba der abajo]", usage.getMessage());
    }

    @Test public void tallScreenKeepsTheEmblemAndGivesTheRestToTheChronicle() {
        LauncherLayout.Layout layout = LauncherLayout.calculate(600, 800, 0, 0, 0, 0, false);
        assertFalse(layout.compact);
        // At 600 × 800 the emblem keeps its full 160 and the chronicle header plus list get 260.
        assertEquals(160, layout.emblem.height);
        assertEquals(260, layout.chronicleHeader.height + layout.chronicleList.height);
        assertEquals(480, layout.content.width);
        // The content column is 480 wide and centred: (600 - 480) / 2 = 60.
        assertEquals(60, layout.content.left);
        // The primary ends 12 above the bottom edge: 800 - 12 = 788.
        assertEquals(788, layout.primary.bottom());
        assertNull(layout.playNow);
        assertEquals(480, layout.primary.width);
        // The fifth action's right edge lines up with the content column.
        assertEquals(layout.content.right(), layout.actions[4].right());
    }

    @Test public void shortScreenIsCompactAndShrinksTheEmblemFirst() {
        LauncherLayout.Layout layout = LauncherLayout.calculate(400, 600, 0, 0, 0, 0, false);
        assertTrue(layout.compact);
        // At 400 × 600 the layout turns compact and the emblem shrinks to 116.
        assertEquals(116, layout.emblem.height);
        assertEquals(104, layout.chronicleHeader.height + layout.chronicleList.height);

        // At 400 × 400 the emblem and the chronicle list go to zero, while the 20-high header
        // stays.
        LauncherLayout.Layout tiny = LauncherLayout.calculate(400, 400, 0, 0, 0, 0, false);
        assertEquals(0, tiny.emblem.height);
        assertEquals(20, tiny.chronicleHeader.height);
        assertEquals(0, tiny.chronicleList.height);
    }

    @Test public void progressiveModeAddsPlayNowBesideThePrimary() {
        LauncherLayout.Layout layout = LauncherLayout.calculate(411, 891, 0, 0, 0, 0, true);
        assertEquals(layout.content.right(), layout.playNow.right());
        // The primary gives up 120 for play-now plus an 8 gap, and both share the same top.
        assertEquals(layout.content.width - 120 - 8, layout.primary.width);
        assertEquals(layout.primary.top, layout.playNow.top);
    }

    @Test public void insetsMoveTheContentInsideTheSafeArea() {
        LauncherLayout.Layout layout = LauncherLayout.calculate(411, 891, 30, 24, 10, 48, false);
        assertEquals(30, layout.safe.left);
        // Safe width is 411 - 30 - 10 = 371; the content starts 16 inside it, the emblem 12 below
        // its top, and the primary ends 12 above its bottom.
        assertEquals(371, layout.safe.width);
        assertEquals(30 + 16, layout.content.left);
        assertEquals(24 + 12, layout.emblem.top);
        assertEquals(891 - 48 - 12, layout.primary.bottom());
    }

    @Test public void badSizesAreRefused() {
        // Refused: zero width, negative insets, and insets that leave too narrow (40 - 8) or too
        // short (60 - 40) a safe area.
        assertThrows(IllegalArgumentException.class, () -> LauncherLayout.calculate(0, 800, 0, 0, 0, 0, false));
        assertThrows(IllegalArgumentException.class, () -> LauncherLayout.calculate(400, 800, -1, 0, 0, 0, false));
        assertThrows(IllegalArgumentException.class, () -> LauncherLayout.calculate(40, 800, 4, 0, 4, 0, false));
        assertThrows(IllegalArgumentException.class, () -> LauncherLayout.calculate(400, 60, 0, 20, 0, 20, false));
    }
}
