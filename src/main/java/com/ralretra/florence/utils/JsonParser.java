package com.ralretra.florence.utils;

import com.google.gson.Gson;

/**
 * Reads JSON text into a model.
 */
public class JsonParser {

    /** Null for null, empty or malformed text. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // A new Gson on every call; fields missing from the JSON keep their defaults.
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
