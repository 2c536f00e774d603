// Stand-in for the Firebase Realtime Database (not served here): a failed read.
package com.google.firebase.database;

public class DatabaseError {
    private final Exception cause;

    DatabaseError(Exception cause) {
        this.cause = cause;
    }

    /** The error as an exception. */
    public Exception toException() {
        return cause;
    }
}
