// Stand-in for the Firebase Realtime Database library (not served here), with only the members the app calls:
// a reference reads its node once, as JSON from <database url>/<path>.json, on a background thread, and hands the
// result to the listener on the main thread. There are no live updates: addValueEventListener also reads once.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseReference {
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-database-standin");
        t.setDaemon(true);
        return t;
    });

    private final String url;

    DatabaseReference(String url) {
        this.url = url;
    }

    /**
     * Unlike Firebase, each call fetches again; nothing is cached or kept for offline use.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        read(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        read(listener);
    }

    /** With no live updates there is nothing to stop. */
    public void removeEventListener(ValueEventListener listener) {
    }

    private void read(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        READER.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url + ".json").openConnection();
                try {
                    int status = connection.getResponseCode();
                    // A reply other than 200 goes to onCancelled with an empty error, where
                    // Firebase would report a DatabaseError with a code.
                    if (status != 200) {
                        throw new java.io.IOException("HTTP " + status);
                    }
                    String text;
                    try (InputStream in = connection.getInputStream();
                         Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                        text = scanner.hasNext() ? scanner.next() : "null";
                    }
                    final JsonElement value = JsonParser.parseString(text);
                    main.post(() -> listener.onDataChange(new DataSnapshot(value)));
                } finally {
                    connection.disconnect();
                }
            } catch (final Exception e) {
                Log.w("FirebaseDatabase", "read of " + url + " failed", e);
                main.post(() -> listener.onCancelled(new DatabaseError()));
            }
        });
    }
}
