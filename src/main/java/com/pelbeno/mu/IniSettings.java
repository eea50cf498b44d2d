/*
 * Line-based helpers for config.ini: extracting a key, parsing an integer value after removing a
 * trailing ';' or '#' comment, replacing one key inside a section, and comparing two files. The
 * comparison ignores blank lines, byte-order marks, line endings and spacing around '='. The
 * settings classes use key and integerValue when reading and replaceSetting when writing.
 */
package com.pelbeno.mu;

/** Small INI mutation helpers shared by the config.ini settings. */
final class IniSettings {
    private IniSettings() {}

    static String key(String line) {
        int equals = line.indexOf('=');
        // A line without '=' yields an empty key, which matches none of the setting names used
        // here.
        return equals >= 0 ? line.substring(0, equals).trim() : "";
    }

    static int integerValue(String line, int fallback) {
        // Without '=', indexOf gives -1 and the whole line is parsed. For example, "Height = 720 ;
        // note" gives 720, and "abc" returns the fallback.
        String value = line.substring(line.indexOf('=') + 1).trim();
        int separator = value.indexOf(';');
        if (separator >= 0) value = value.substring(0, separator).trim();
        separator = value.indexOf('#');
        if (separator >= 0) value = value.substring(0, separator).trim();
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return fallback; }
    }

    /** Writes the key right after the first matching section header (or appends the section),
     *  removes other copies of the key in that section and always drops credential lines. */
    static String replaceSetting(String content, String targetSection, String targetKey,
            Object value, String newline) {
        StringBuilder out = new StringBuilder();
        String section = "";
        boolean replaced = false;
        // Limit -1 keeps empty strings, so blank lines inside the file survive. The final empty
        // element left by a trailing newline is dropped below, so each rewrite adds no extra
        // newline.
        String[] lines = content.replace("\uFEFF", "").split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (i == lines.length - 1 && line.isEmpty()) break;
            if (trimmed.startsWith("[")) {
                // Only the first header matching targetSection gets the new key. A later duplicate
                // header is copied, but its copies of the key are removed because section still
                // matches.
                if (trimmed.equalsIgnoreCase(targetSection) && !replaced) {
                    out.append(line).append(newline)
                            .append(targetKey).append(" = ").append(value).append(newline);
                    section = trimmed;
                    replaced = true;
                    continue;
                }
                section = trimmed;
            }
            // Credential lines are dropped from every section, not only the target one.
            if (credentialKey(trimmed)
                    || (section.equalsIgnoreCase(targetSection)
                    && key(trimmed).equalsIgnoreCase(targetKey))) continue;
            out.append(line).append(newline);
        }
        // For example, empty content with [Touch], HudClasico and 1 gives "[Touch]", newline,
        // "HudClasico = 1", newline.
        if (!replaced) {
            out.append(targetSection).append(newline)
                    .append(targetKey).append(" = ").append(value).append(newline);
        }
        return out.toString();
    }

    static boolean sameContent(String left, String right) {
        return normalized(left).equals(normalized(right));
    }

    private static String normalized(String content) {
        StringBuilder out = new StringBuilder();
        for (String raw : content.replace("\uFEFF", "").split("\r?\n")) {
            String line = raw.trim();
            if (!line.isEmpty()) {
                int equals = line.indexOf('=');
                // equals > 0 leaves lines that start with '=' untouched, and headers and comment
                // lines keep their inner spacing.
                if (equals > 0 && !line.startsWith("[") && !line.startsWith(";")
                        && !line.startsWith("#")) {
                    line = line.substring(0, equals).trim() + "=" + line.substring(equals + 1).trim();
                }
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    private static boolean credentialKey(String line) {
        // Splits on the first '=' or ':', so "Password=x" and "Password: x" both match; the name
        // must match whole, ignoring case.
        return line.split("[=:]", 2)[0].trim().matches(
                "(?i)(EncryptedUsername|EncryptedPassword|Username|Password|RememberMe|SavePassword|AutoLogin)");
    }
}
