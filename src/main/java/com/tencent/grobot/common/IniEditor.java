/*
 * Parses ini text into a map from section name to key/value map, which get then reads. Calling
 * load again merges more input, and later values overwrite earlier ones.
 */
package com.tencent.grobot.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a UTF-8 ini file: "[section]" lines, "key=value" lines, and ";" or "#" comments.
 */
public class IniEditor {
    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // Strips byte-order marks so a header on the first line of a file that starts with one
            // still matches.
            line = line.replace("\uFEFF", "").trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                // A repeated section header reuses the existing map, so keys from both occurrences
                // merge.
                String name = line.substring(1, line.length() - 1).trim();
                section = sections.get(name);
                if (section == null) {
                    section = new HashMap<>();
                    sections.put(name, section);
                }
            } else if (section != null && !line.startsWith(";") && !line.startsWith("#") && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Null when the section or the key is missing.
     */
    public String get(String section, String key) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }
}
