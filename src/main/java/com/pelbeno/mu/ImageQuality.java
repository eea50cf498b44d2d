/*
 * Maps one quality selection onto three config.ini keys: [Movil] AutomaticQuality and ForceLevel,
 * and [Android] InternalHeight. Reading reverses the mapping. When AutomaticQuality is 1,
 * ForceLevel picks MINIMUM, VERY_LOW or AUTOMATIC; otherwise the InternalHeight value is the
 * selection. surfaceHeight then turns a selection into the Surface height for the next launch,
 * with the three automatic-style selections sharing AUTOMATIC_UI_HEIGHT. HEIGHTS and LABELS are
 * parallel arrays addressed through index().
 */
package com.pelbeno.mu;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Automatic and manual image-quality settings stored in config.ini. */
final class ImageQuality {
    /** Automatic quality forced to its minimum level. */
    static final int MINIMUM = -2;
    /** Lowest fixed selectable resolution. */
    static final int VERY_LOW = 360;
    static final int AUTOMATIC = -1;
    static final int NATIVE_HEIGHT = 0;
    /** Surface height used for the automatic selections. */
    static final int AUTOMATIC_UI_HEIGHT = 720;

    /** Selectable qualities: negative values are automatic profiles, 0 is native size,
     *  positive values are internal heights. */
    static final int[] HEIGHTS = {
            AUTOMATIC, MINIMUM, VERY_LOW, 540, 720, 900, 1080, NATIVE_HEIGHT
    };
    static final String[] LABELS = {
            "Automático (recomendado)",
            "Mínima (celular antiguo)",
            "360 · muy baja",
            "540 · rendimiento",
            "720 · equilibrada",
            "900 · alta",
            "1080 · muy alta",
            "Nativo"
    };

    private static final String MOBILE_SECTION = "[Movil]";
    private static final String ANDROID_SECTION = "[Android]";
    private static final String AUTOMATIC_KEY = "AutomaticQuality";
    private static final String FORCE_KEY = "ForceLevel";
    private static final String HEIGHT_KEY = "InternalHeight";
    /**
     * ForceLevel values stored in [Movil]; only FORCE_MINIMUM equals its selection constant
     * (MINIMUM), while VERY_LOW (360) is stored as 0.
     */
    static final int FORCE_MINIMUM = -2;
    static final int FORCE_VERY_LOW = 0;
    static final int NO_FORCE = -1;

    static boolean valid(int height) {
        for (int candidate : HEIGHTS) if (candidate == height) return true;
        return false;
    }

    /**
     * Unknown heights map to 0, the Automatic entry.
     */
    static int index(int height) {
        for (int i = 0; i < HEIGHTS.length; i++) if (HEIGHTS[i] == height) return i;
        return 0;
    }

    /** Reads the Android Surface height for the next launch (0 = native). */
    static int read(Context context) { return surfaceHeight(readSelection(context)); }

    /** Reads the user-facing quality selection without converting AUTOMATIC to a Surface size. */
    static int readSelection(Context context) {
        try {
            return readSelection(new File(UpdateService.gameDir(context), "config.ini"));
        } catch (Exception ignored) { return AUTOMATIC; }
    }

    /** Reads image-quality selection from config.ini.
     *  An unreadable file falls back to Automatic. */
    static int readSelection(File configFile) {
        try {
            return selectionFromConfig(new String(
                    Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return AUTOMATIC; }
    }

    /** Derives the selection from the automatic-quality, force-level and internal-height keys. */
    static int selectionFromConfig(String content) {
        boolean automatic = false;
        int forced = NO_FORCE;
        // Stays AUTOMATIC when no valid height other than -1 is found, so a file with neither
        // automatic quality nor a height still reads as Automatic.
        int candidateHeight = AUTOMATIC;
        String section = "";
        for (String raw : content.replace("\uFEFF", "").split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("[")) { section = line; continue; }
            String key = IniSettings.key(line);
            if (section.equalsIgnoreCase(MOBILE_SECTION)
                    && key.equalsIgnoreCase(AUTOMATIC_KEY)) {
                // The fallback is -1, so an unparsable value counts as not automatic; only an
                // exact 1 enables it.
                automatic = IniSettings.integerValue(line, AUTOMATIC) == 1;
            }
            if (section.equalsIgnoreCase(MOBILE_SECTION)
                    && key.equalsIgnoreCase(FORCE_KEY)) {
                forced = IniSettings.integerValue(line, NO_FORCE);
            }
            if (section.equalsIgnoreCase(ANDROID_SECTION)
                    && key.equalsIgnoreCase(HEIGHT_KEY)) {
                int value = IniSettings.integerValue(line, AUTOMATIC);
                if (valid(value) && value != AUTOMATIC) candidateHeight = value;
            }
        }
        // For example, AutomaticQuality=1 with ForceLevel=0 reads as VERY_LOW, with ForceLevel=-2
        // as MINIMUM, and with any other force value as AUTOMATIC.
        if (automatic) return forced == FORCE_MINIMUM ? MINIMUM
                : (forced == FORCE_VERY_LOW ? VERY_LOW : AUTOMATIC);
        // Without automatic quality, the [Android] height is the selection.
        return candidateHeight;
    }

    static void write(Context context, int height) throws Exception {
        write(new File(UpdateService.gameDir(context), "config.ini"), height);
    }

    static void write(File configFile, int height) throws Exception {
        String current = configFile.isFile()
                ? new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)
                : "";
        UpdateCore.writeConfigIfChanged(
                configFile, current, configWithSelection(current, height));
    }

    static String configWithSelection(String content, int height) {
        if (!valid(height)) throw new IllegalArgumentException("Calidad inválida");
        String newline = content.contains("\r\n") ? "\r\n" : "\n";
        // VERY_LOW counts as an automatic profile here: it is stored as automatic quality with
        // ForceLevel 0, not as a fixed InternalHeight of 360.
        boolean automatic = height == AUTOMATIC || height == MINIMUM || height == VERY_LOW;
        // Each replaceSetting call works on the previous call's output, so all three keys end up
        // in one string that is written once. For example, 720 gives InternalHeight=720,
        // AutomaticQuality=0 and ForceLevel=-1, while MINIMUM gives 0, 1 and -2.
        String updated = IniSettings.replaceSetting(content, ANDROID_SECTION, HEIGHT_KEY,
                automatic ? NATIVE_HEIGHT : height, newline);
        updated = IniSettings.replaceSetting(updated, MOBILE_SECTION, AUTOMATIC_KEY,
                automatic ? 1 : 0, newline);
        int force = height == MINIMUM ? FORCE_MINIMUM
                : (height == VERY_LOW ? FORCE_VERY_LOW : NO_FORCE);
        return IniSettings.replaceSetting(updated, MOBILE_SECTION, FORCE_KEY, force, newline);
    }

    /** Surface height for a selection: 0 = native; automatic profiles use AUTOMATIC_UI_HEIGHT. */
    static int surfaceHeight(int selection) {
        // For example, VERY_LOW gives 720, 900 gives 900 and NATIVE_HEIGHT gives 0.
        return selection == AUTOMATIC || selection == MINIMUM || selection == VERY_LOW
                ? AUTOMATIC_UI_HEIGHT : selection;
    }
}
