/*
 * Reads and writes the HUD style in config.ini's [Touch] section under HudClasico, as 0 (mobile)
 * or 1 (classic). Reading scans the file line by line and falls back to MOVIL when the file cannot
 * be read or holds no valid value. Writing rewrites the key through IniSettings.replaceSetting and
 * hands the old and new text to UpdateCore.writeConfigIfChanged.
 */
package com.pelbeno.mu;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Mobile/classic HUD preference stored in config.ini. */
final class HudMode {
    static final int MOVIL = 0;
    static final int CLASICO = 1;
    /**
     * MODES and LABELS are parallel arrays; index() maps a selection to its position in them.
     */
    static final int[] MODES = {MOVIL, CLASICO};
    static final String[] LABELS = {"HUD móvil", "HUD clásico (PC)"};

    private static final String TOUCH_SECTION = "[Touch]";
    private static final String CLASSIC_KEY = "HudClasico";

    private HudMode() {}

    static int readSelection(Context context) {
        try {
            return readSelection(new File(UpdateService.gameDir(context), "config.ini"));
        } catch (Exception ignored) {
            return MOVIL;
        }
    }

    static int readSelection(File configFile) {
        try {
            return selectionFromConfig(new String(
                    Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return MOVIL;
        }
    }

    static int selectionFromConfig(String content) {
        int mode = MOVIL;
        String section = "";
        // Section headers compare case-insensitively, and the last valid HudClasico line in
        // [Touch] wins.
        for (String raw : content.replace("\uFEFF", "").split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("[")) {
                section = line;
            } else if (section.equalsIgnoreCase(TOUCH_SECTION)
                    && IniSettings.key(line).equalsIgnoreCase(CLASSIC_KEY)) {
                // The current mode is the fallback, so an unparsable line leaves the result
                // unchanged; a parsed but invalid value such as 5 is also ignored.
                int value = IniSettings.integerValue(line, mode);
                if (valid(value)) mode = value;
            }
        }
        return mode;
    }

    static void write(Context context, int selection) throws Exception {
        write(new File(UpdateService.gameDir(context), "config.ini"), selection);
    }

    static void write(File configFile, int selection) throws Exception {
        String current = configFile.isFile()
                ? new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)
                : "";
        UpdateCore.writeConfigIfChanged(configFile, current, configWithSelection(current, selection));
    }

    static String configWithSelection(String content, int selection) {
        if (!valid(selection)) throw new IllegalArgumentException("Estilo de HUD inválido");
        return IniSettings.replaceSetting(
                content, TOUCH_SECTION, CLASSIC_KEY, selection,
                content.contains("\r\n") ? "\r\n" : "\n");
    }

    /**
     * Any value other than CLASICO maps to position 0, the mobile entry.
     */
    static int index(int selection) { return selection == CLASICO ? 1 : 0; }
    static boolean valid(int selection) { return selection == MOVIL || selection == CLASICO; }
}
