// Stand-in for Firebase Authentication's FirebaseUser, written for this project: the signed-in user's uid.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + "}";
    }
}
