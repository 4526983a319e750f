// Stand-in for the app's backend, for local runs and tests only (a replacement, not the real service):
// one API request as the rules see it.
package com.telmemex.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

final class Req {
    final String method;
    /** Path below /api/, e.g. "client/v1/moments". */
    final String path;
    final Map<String, String> query;
    final JsonObject body;
    /** The first "token" header sent, or null. */
    final String token;
    /** The token's user, set once the token has been checked. */
    Model.User user;

    Req(String method, String path, Map<String, String> query, JsonObject body, String token) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.body = body;
        this.token = token;
    }

    /** A body value as text (numbers too), else the query value; null when absent or JSON null. */
    String arg(String key) {
        JsonElement value = body.get(key);
        if (value != null && !value.isJsonNull()) {
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        return query.get(key);
    }

    String need(String key) {
        String value = arg(key);
        if (value == null || value.isBlank()) {
            throw new ApiError(400, key + " is required");
        }
        return value;
    }

    int number(String key, int fallback) {
        String value = arg(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " must be a whole number");
        }
    }
}
