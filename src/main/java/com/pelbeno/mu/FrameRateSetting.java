/*
 * Reads and writes the game's frame-rate cap as the TopeFps key of the [Energia] section in the
 * game folder's config.ini, accepting only 0 (automatic), 30 or 60. Reading falls back to
 * automatic on any exception or when the key is missing, and effective() turns automatic into 60.
 * Writing puts the key into the existing text and keeps that text's line-ending style.
 */
package com.pelbeno.mu;

import android.content.Context;
import android.view.Display;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tope de fluidez del juego, guardado en la sección [Energia] de config.ini.
 */
final class FrameRateSetting {
    private static final String SECTION = "[Energia]";
    private static final String KEY = "TopeFps";
    static final int AUTOMATIC = 0;
    static final int DEFAULT_FPS = 60;
    static final int[] CHOICES = {AUTOMATIC, 30, 60};
    private FrameRateSetting() {}

    static boolean valid(int fps) {
        for (int value : CHOICES) if (value == fps) return true;
        return false;
    }

    /**
     * Any value other than 30 or 60, not only AUTOMATIC, gets the automatic label.
     */
    static String label(int fps) {
        switch (fps) {
            case 30: return "30 FPS · menos calor y batería";
            case 60: return "60 FPS · equilibrado";
            default: return "Automático · 60 FPS (recomendado)";
        }
    }

    static String shortLabel(int fps) {
        return fps == AUTOMATIC ? "Automático (60)" : fps + " FPS";
    }

    static int[] available(Display display) {
        // Returns a copy, so callers can change the array they get without altering CHOICES.
        return CHOICES.clone();
    }

    static int read(Context context) {
        try {
            return read(new File(UpdateService.gameDir(context), "config.ini"));
        } catch (Exception ignored) {
            return AUTOMATIC;
        }
    }

    static int read(File configFile) {
        try {
            return fromConfig(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return AUTOMATIC;
        }
    }

    static int fromConfig(String content) {
        int value = AUTOMATIC;
        boolean energy = false;
        // A leading byte-order mark is removed so it can't hide a header on the first line, and
        // both LF and CRLF endings split lines. Each header line decides whether the lines after
        // it are inside [Energia]. The whole trimmed header is compared case-insensitively.
        for (String line : content.replace("\ufeff", "").split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) { energy = SECTION.equalsIgnoreCase(trimmed); continue; }
            if (!energy || !IniSettings.key(trimmed).equalsIgnoreCase(KEY)) continue;
            int parsed = IniSettings.integerValue(trimmed, value);
            // A value outside CHOICES keeps the previous one, and a later valid key overrides an
            // earlier one. Example: TopeFps=30 then TopeFps=45 inside [Energia] returns 30, and
            // TopeFps=60 under another section is skipped.
            if (valid(parsed)) value = parsed;
        }
        return value;
    }

    static void write(Context context, int fps) throws Exception {
        write(new File(UpdateService.gameDir(context), "config.ini"), fps);
    }

    static void write(File configFile, int fps) throws Exception {
        // A missing config file is treated as empty text, so the new content is built from
        // nothing.
        String existing = configFile.isFile()
            ? new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8) : "";
        UpdateCore.writeConfigIfChanged(configFile, existing, configWith(existing, fps));
    }

    /** Devuelve la configuración con la clave dentro de [Energia]. */
    static String configWith(String existing, int fps) {
        if (!valid(fps)) throw new IllegalArgumentException("Fluidez inválida");
        // If the file contains any CRLF, the new text uses CRLF throughout; otherwise it uses LF.
        String newline = existing.contains("\r\n") ? "\r\n" : "\n";
        return IniSettings.replaceSetting(existing, SECTION, KEY, fps, newline);
    }

    /** AUTOMATIC equivale a 60 FPS. */
    static int effective(int selected) {
        return selected == AUTOMATIC ? DEFAULT_FPS : selected;
    }

    /** Frecuencia pedida a la pantalla: siempre 60 Hz, sea cual sea el tope. */
    static float panelHz(int selected) {
        return 60.0f;
    }
}
