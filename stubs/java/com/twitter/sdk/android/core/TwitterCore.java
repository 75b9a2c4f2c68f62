/*
 * Stand-in for the Twitter kit (TwitterCore): not the real library, which is not served here.
 */
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

/**
 * The Twitter kit's core part, holding the app's credentials.
 */
public class TwitterCore extends Kit {
    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
