// Stand-in for the Firebase Realtime Database client's DatabaseError.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    /**
     * The error reported when a transaction handler throws.
     */
    static DatabaseError fromException(Throwable e) {
        return new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n" + e);
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
