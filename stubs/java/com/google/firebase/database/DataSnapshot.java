// Stand-in for the Firebase Realtime Database library (not served here), with only the members the app calls:
// the value read at a node, mapped to the app's classes with Gson.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** null when the node holds no value. */
    public <T> T getValue(Class<T> valueType) {
        // Maps with Gson, unlike Firebase's own class mapper.
        return GSON.fromJson(value, valueType);
    }
}
