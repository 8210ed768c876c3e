/*
 * Cleans response bodies for diagnostics. JSON objects and arrays are rebuilt with sensitive keys'
 * values excluded and string values scrubbed; any other text goes through
 * ConnectionDiagnosticPolicy.scrub. A brace-depth scan rejects deep nesting before parsing, and
 * rebuilt JSON is returned only when something changed.
 */
package com.ellavel.wifi.diagnostics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Sanitizes HTTP response bodies for diagnostics. */
public final class ConnectionResponseSanitizer {
    private ConnectionResponseSanitizer() {}

    public static String clean(String value) {
        if (value == null) return "";
        // Checked before JSONTokener, so input nested past 32 levels is never parsed.
        if (hasExcessiveNesting(value)) return "[response omitted: excessive nesting]";
        try {
            Object decoded = new JSONTokener(value).nextValue();
            if (decoded instanceof JSONObject || decoded instanceof JSONArray) {
                boolean[] changed = new boolean[] { false };
                Object cleaned = cleanValue(decoded, changed, 0);
                if (changed[0]) return cleaned.toString();
            }
        } catch (Exception ignored) {
            // Fall through to scrubbing unstructured text.
        }
        // Scrub text that is not JSON or needed no structured changes.
        return ConnectionDiagnosticPolicy.scrub(value);
    }

    /**
     * Counts '{' and '[' outside string literals, tracking escapes inside strings, and fails once
     * depth passes 32; extra closers never push depth below 0.
     */
    private static boolean hasExcessiveNesting(String input) {
        boolean inString = false, escaped = false;
        int depth = 0;
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (inString && ch == '\\') {
                escaped = true;
            } else if (ch == '"') {
                inString = !inString;
            } else if (!inString) {
                if (ch == '{' || ch == '[') {
                    if (++depth > 32) return true;
                } else if (ch == '}' || ch == ']') {
                    depth = Math.max(0, depth - 1);
                }
            }
        }
        return false;
    }

    /**
     * changed is a one-element array so every recursion level sets one shared flag; numbers,
     * booleans and null pass through unchanged.
     */
    private static Object cleanValue(Object value, boolean[] changed, int depth) throws Exception {
        if (depth > 32) { changed[0] = true; return "[excluded]"; }
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject target = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The key name stays, but its whole value, even an object or array, becomes
                // '[excluded]'.
                if (ConnectionDiagnosticPolicy.isSensitiveKey(key)) {
                    changed[0] = true;
                    target.put(key, "[excluded]");
                } else {
                    target.put(key, cleanValue(source.get(key), changed, depth + 1));
                }
            }
            return target;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray target = new JSONArray();
            for (int i = 0; i < source.length(); i++)
                target.put(cleanValue(source.get(i), changed, depth + 1));
            return target;
        }
        if (value instanceof String) {
            String text = (String) value;
            String scrubbed = ConnectionDiagnosticPolicy.scrub(text);
            changed[0] = changed[0] || !scrubbed.equals(text);
            return scrubbed;
        }
        return value;
    }
}
