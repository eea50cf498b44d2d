/*
 * JSONObject subclass whose put overloads return Json and turn JSONException into
 * IllegalArgumentException, so calls chain without checked exceptions. Each primitive overload
 * boxes its value and delegates to put(String, Object).
 */
package com.pelbeno.mu;

import org.json.JSONException;
import org.json.JSONObject;

/** JSONObject whose chained put returns the concrete type instead of checked JSONException. */
final class Json extends JSONObject {
    @Override public Json put(String name, Object value) {
        // JSONObject rejects, for instance, a null name or a NaN or infinite number; those cases
        // surface as an unchecked IllegalArgumentException.
        try { super.put(name, value); return this; }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    @Override public Json put(String name, long value) {
        return put(name, Long.valueOf(value));
    }

    @Override public Json put(String name, int value) {
        return put(name, Integer.valueOf(value));
    }

    @Override public Json put(String name, double value) {
        return put(name, Double.valueOf(value));
    }

    @Override public Json put(String name, boolean value) {
        return put(name, Boolean.valueOf(value));
    }
}
