// Stand-in for Firebase Realtime Database's DatabaseError, written for this project. The in-process store never fails,
// so none is ever made; the type exists for the listener signatures.
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    public DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message + " (" + code + ")";
    }
}
