// Stand-in for the Firebase Realtime Database (not served here): a JSON value, mapped with Gson.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** The child at path (null value when absent). */
    public DataSnapshot child(String path) {
        JsonElement child = value != null && value.isJsonObject() ? value.getAsJsonObject().get(path) : null;
        return new DataSnapshot(child);
    }

    public <T> T getValue(GenericTypeIndicator<T> type) {
        return value == null ? null : new Gson().<T>fromJson(value, type.getType());
    }
}
