/*
 * Stand-in for Firebase instance id (FirebaseInstanceId): not the real library.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The app instance's push token, made on the phone: random, made once per process.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
