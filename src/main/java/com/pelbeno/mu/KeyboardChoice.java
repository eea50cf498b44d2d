/*
 * Stores whether the game's own keyboard or Android's system keyboard is used, as [Touch]
 * TecladoPropio in config.ini, with a TecladoRev revision marker beside it. Reading defaults to
 * the game keyboard for a missing file, a missing key or an unparsable value. Writing updates both
 * keys and saves through UpdateCore.writeConfigIfChanged.
 */
package com.pelbeno.mu;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Keyboard preference stored in config.ini. */
final class KeyboardChoice {
    static final String[] LABELS = {
            "Teclado del juego (recomendado)",
            "Teclado de mi teléfono (emojis, dictado, otros idiomas)"
    };

    private static final String SECTION = "[Touch]";
    private static final String KEY = "TecladoPropio";
    private static final String REVISION_KEY = "TecladoRev";
    /** Revision written alongside the keyboard choice. */
    static final int REVISION = 2;

    private KeyboardChoice() {}

    /** Only an explicit value of 0 selects the Android system keyboard. */
    static boolean gameKeyboard(String content) {
        String section = "";
        boolean value = true;
        for (String raw : content.replace("\uFEFF", "").split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("[")) section = line;
            else if (section.equalsIgnoreCase(SECTION) && IniSettings.key(line).equalsIgnoreCase(KEY)) {
                // With fallback 1, a non-numeric value such as "yes" keeps the game keyboard, as
                // does any nonzero number such as 2; the last matching line wins.
                value = IniSettings.integerValue(line, 1) != 0;
            }
        }
        return value;
    }

    static boolean read(Context context) {
        try {
            return gameKeyboard(new String(Files.readAllBytes(new File(UpdateService.gameDir(context),
                    "config.ini").toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return true; }
    }

    static void write(Context context, boolean gameKeyboard) throws Exception {
        File config = new File(UpdateService.gameDir(context), "config.ini");
        String current = config.isFile()
                ? new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
                : "";
        // Keeps CRLF if the file already uses it, otherwise LF.
        String newline = current.contains("\r\n") ? "\r\n" : "\n";
        String updated = IniSettings.replaceSetting(current, SECTION, KEY,
                gameKeyboard ? 1 : 0, newline);
        // Runs on the first call's output, so both keys sit right after the same [Touch] header,
        // with TecladoRev inserted above TecladoPropio.
        updated = IniSettings.replaceSetting(updated, SECTION, REVISION_KEY,
                REVISION, newline);
        UpdateCore.writeConfigIfChanged(config, current, updated);
    }
}
