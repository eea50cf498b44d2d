/*
 * Pure checks of the text rules for config.ini: replacing one key in a section, comparing files,
 * and reading and writing image quality, frame rate, HUD, keyboard and server choice. Most readers
 * keep the last valid value of a key in their own section.
 */
package com.pelbeno.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The config.ini rules that the launcher's settings and server choice rest on. */
public class SettingsTest {
    @Test public void replaceSettingKeepsOneKeyUnderTheFirstHeaderAndDropsCredentials() {
        String config = "\ufeff[Touch]\r\nUsername = heroe\r\nHudClasico=0\r\n[Otra]\r\nPassword: x\r\nUsuario=y\r\n"
            + "[touch]\r\nHudClasico=1\r\n";
        // The BOM and the credential lines (Username, Password) are dropped; HudClasico is kept
        // once under the first [Touch] and removed from the later [touch] section, whose header
        // stays; unrelated keys stay.
        assertEquals("[Touch]\r\nHudClasico = 1\r\n[Otra]\r\nUsuario=y\r\n[touch]\r\n",
            IniSettings.replaceSetting(config, "[Touch]", "HudClasico", 1, "\r\n"));
        // A missing section is appended with the caller's line ending, and the key is written as
        // "key = value".
        assertEquals("a=1\n[Energia]\nTopeFps = 30\n", IniSettings.replaceSetting("a=1\n", "[Energia]", "TopeFps", 30, "\n"));
        // sameContent ignores blank lines, spaces around "=" and line endings.
        assertTrue(IniSettings.sameContent("[A]\r\n\r\nx = 1\r\n", "[A]\nx=1"));
        assertFalse(IniSettings.sameContent("[A]\nx=1", "[A]\nx=2"));
    }

    @Test public void imageQualitySelectionAndWrittenKeys() {
        assertEquals(ImageQuality.VERY_LOW, ImageQuality.selectionFromConfig("[Movil]\nAutomaticQuality=1\nForceLevel=0\n"));
        // With automatic quality on, ForceLevel 0 selects VERY_LOW, -2 selects MINIMUM and 3 falls
        // back to AUTOMATIC.
        assertEquals(ImageQuality.MINIMUM, ImageQuality.selectionFromConfig("[Movil]\nAutomaticQuality=1\nForceLevel=-2\n"));
        assertEquals(ImageQuality.AUTOMATIC, ImageQuality.selectionFromConfig("[Movil]\nAutomaticQuality=1\nForceLevel=3\n"));
        // 777, which configWithSelection refuses, does not replace the earlier 900.
        assertEquals(900, ImageQuality.selectionFromConfig("[Android]\nInternalHeight=900\nInternalHeight=777\n"));
        assertEquals(ImageQuality.AUTOMATIC, ImageQuality.selectionFromConfig(""));
        assertEquals("[Android]\nInternalHeight = 0\n[Movil]\nForceLevel = 0\nAutomaticQuality = 1\n",
            ImageQuality.configWithSelection("", ImageQuality.VERY_LOW));
        // VERY_LOW is drawn at a 720 surface height; an explicit height is used as given.
        assertEquals(720, ImageQuality.surfaceHeight(ImageQuality.VERY_LOW));
        assertEquals(540, ImageQuality.surfaceHeight(540));
        assertThrows(IllegalArgumentException.class, () -> ImageQuality.configWithSelection("", 777));
    }

    @Test public void frameRateAndHudKeepTheLastValidValue() {
        // The 45 that configWith refuses is skipped and the [Otra] value is ignored, so 30
        // remains.
        assertEquals(30, FrameRateSetting.fromConfig("[Energia]\nTopeFps=30\nTopeFps=45\n[Otra]\nTopeFps=60\n"));
        assertEquals(FrameRateSetting.AUTOMATIC, FrameRateSetting.fromConfig("[energia]\nTopeFps=45 ; no\n"));
        // Automatic frame rate takes effect as 60.
        assertEquals(60, FrameRateSetting.effective(FrameRateSetting.AUTOMATIC));
        assertThrows(IllegalArgumentException.class, () -> FrameRateSetting.configWith("", 45));
        // 7 is not a valid HUD value, so the earlier 1 stays; a non-numeric value leaves the
        // mobile HUD.
        assertEquals(HudMode.CLASICO, HudMode.selectionFromConfig("[TOUCH]\nHudClasico=1\nHudClasico=7\n"));
        assertEquals(HudMode.MOVIL, HudMode.selectionFromConfig("[Touch]\nHudClasico=x\n"));
        // TecladoPropio=0 means the game's keyboard; "abc" does not override it, while a later
        // valid 0 overrides 1.
        assertTrue(KeyboardChoice.gameKeyboard("[Touch]\nTecladoPropio=0\nTecladoPropio=abc\n"));
        assertFalse(KeyboardChoice.gameKeyboard("[Touch]\nTecladoPropio=1\nTecladoPropio=0\n"));
    }

    @Test public void serverChoiceReadsTheLauncherSectionAndKnownHosts() {
        // Only the [LAUNCHER] section counts; the last value is trimmed and lowercased, so "CA"
        // gives "ca".
        assertEquals("ca", ServerChoice.fromConfig("\ufeff[LAUNCHER]\r\nServidor=pe\r\nServidor = CA \r\n[Otra]\r\nServidor=lm\r\n"));
        // An unknown server id falls back to "auto".
        assertEquals("auto", ServerChoice.fromConfig("[LAUNCHER]\nServidor=marte\n"));
        assertEquals("lima.launcher.example",
            ServerChoice.knownHostIn("[CONNECTION SETTINGS]\nServerIP = LIMA.launcher.example\nServerIP=pe.launcher.example\n"));
        // Only the first ServerIP is examined: an IP address there gives null even though a known
        // host follows.
        assertNull(ServerChoice.knownHostIn("[CONNECTION SETTINGS]\nServerIP = 10.0.0.1\nServerIP=pe.launcher.example\n"));
        assertEquals("Rise of Ascendancy", ServerChoice.cardName("auto"));
        // Card names trim and lowercase the id before looking it up.
        assertEquals("Perú (Lima)", ServerChoice.cardName(" LM "));
    }
}
