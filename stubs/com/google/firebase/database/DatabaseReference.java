// Stand-in for the Firebase Realtime Database (not served here): the root of the local JSON file.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

public class DatabaseReference {
    private final File file;

    DatabaseReference(File file) {
        this.file = file;
    }

    /** Reads the value once and hands it to the listener on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DataSnapshot snapshot;
                try (Reader reader = new FileReader(file)) {
                    snapshot = new DataSnapshot(JsonParser.parseReader(reader));
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError(e));
                    return;
                }
                listener.onDataChange(snapshot);
            }
        });
    }
}
