// Stand-in for the Firebase Realtime Database (not served here). The database is a local JSON
// file named by the system property firebase.database.file (default stubs/sample/database.json).
package com.google.firebase.database;

import java.io.File;

public class FirebaseDatabase {
    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase();
    }

    /** The root reference. */
    public DatabaseReference getReference() {
        return new DatabaseReference(new File(System.getProperty("firebase.database.file", "stubs/sample/database.json")));
    }
}
