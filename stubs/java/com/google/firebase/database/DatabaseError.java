// Stand-in for the Firebase Realtime Database library (not served here), with only the members the app calls:
// the reason a read failed, handed to ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    /**
     * No code or message.
     */
    DatabaseError() {
    }
}
