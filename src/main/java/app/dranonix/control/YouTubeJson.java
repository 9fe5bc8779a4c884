/*
 * Converts JSON text into plain LinkedHashMap, ArrayList and scalar values under size limits, and
 * turns such values back into JSON text. parse yields null on oversized or malformed input, and
 * JSON null maps to Java null in both directions.
 */
package app.dranonix.control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class YouTubeJson {
    private static final int MAX_DEPTH = 6, MAX_ARRAY = 400;
    private YouTubeJson() {}
    static Object parse(String payload) {
        // Payloads over 131072 characters are rejected outright rather than partly parsed.
        if (payload == null || payload.length() > 131_072) return null;
        try { return convert(new JSONTokener(payload).nextValue(), 0); }
        catch (JSONException | RuntimeException ignored) { return null; }
    }
    private static Object convert(Object value, int depth) throws JSONException {
        // Values nested deeper than six levels become null entries, while their parent keys stay.
        if (depth > MAX_DEPTH) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value; LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            Iterator<String> keys = object.keys(); int count = 0;
            // Only the first 40 keys in iteration order are kept. Arrays are likewise cut to 400
            // elements.
            while (keys.hasNext() && count++ < 40) {
                String key = keys.next(); out.put(key, convert(object.get(key), depth + 1));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value; ArrayList<Object> out = new ArrayList<>();
            for (int i = 0; i < array.length() && i < MAX_ARRAY; i++) out.add(convert(array.get(i), depth + 1));
            return out;
        }
        return value == JSONObject.NULL ? null : value;
    }
    static String toJson(Object value) { return wrap(value).toString(); }
    private static Object wrap(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            // A JSONException leaves the object partly filled, and it is returned as is.
            try { for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) object.put(String.valueOf(entry.getKey()), wrap(entry.getValue())); }
            catch (JSONException ignored) {}
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(wrap(item));
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
