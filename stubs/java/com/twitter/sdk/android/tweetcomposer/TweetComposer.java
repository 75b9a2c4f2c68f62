/*
 * Stand-in for the Twitter kit (TweetComposer): not the real library, which is not served here.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import io.fabric.sdk.android.Kit;

/**
 * Composes tweets. With no Twitter app here, Builder.show opens the web tweet page with the text.
 */
public class TweetComposer extends Kit {

    public static class Builder {
        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Starts ACTION_VIEW on https://twitter.com/intent/tweet?text=TEXT (URL-encoded).
         */
        public void show() {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "UTF-8")));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
