// Stand-in for the Firebase Realtime Database library (not served here), with only the members the app calls:
// the callbacks of a read, run on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
