// Stand-in for the Firebase Realtime Database library (not served here), with only the members the app calls:
// it reads the database tree as JSON over REST from the address in FirebaseOptions.getDatabaseUrl() (string resource
// firebase_database_url), which tests point at the stand-in server (stubs/server).
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /** The database of the default FirebaseApp. */
    public static synchronized FirebaseDatabase getInstance() {
        String url = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
        if (instance == null) {
            instance = new FirebaseDatabase(url);
        }
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(url);
    }
}
