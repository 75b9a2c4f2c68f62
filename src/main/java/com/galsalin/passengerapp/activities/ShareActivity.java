/*
 * Shows a share screen: a toolbar whose up button acts as back, a Facebook share dialog for the
 * page link, a tweet composer prefilled with text, and a Facebook like control for the page, plus
 * a separate button that forwards its clicks to that control. The Twitter kits are registered with
 * Fabric in onCreate, before any tweet button click can use them, and all shared text and links
 * come from string resources.
 */
package com.galsalin.passengerapp.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.galsalin.passengerapp.R;

import io.fabric.sdk.android.Fabric;

public class ShareActivity extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Up is enabled and the title hidden; the up press is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Twitter initialization
        TwitterAuthConfig authConfig = new TwitterAuthConfig("consumerKey", "consumerSecret");
        // Registers TwitterCore and TweetComposer with Fabric before the tweet button can open a
        // composer.
        Fabric.with(this, new TwitterCore(authConfig), new TweetComposer());

        // Facebook initialization
        final ShareDialog shareDialog = new ShareDialog(this);

        // A plain ImageView serves as the share button through its click listener.
        final ImageView imageButton_facebookShare = findViewById(R.id.imageButton_facebookShare);
        imageButton_facebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the device cannot show a link share dialog, the tap does nothing.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent;

                    // check if facebook page has content description or not
                    if (!getResources().getString(R.string.facebook_share_content_description).equals("")) {
                        linkContent = new ShareLinkContent.Builder()
                                .setContentTitle(getResources().getString(R.string.facebook_share_title))
                                .setContentDescription(getResources().getString(R.string.facebook_share_content_description))
                                .setContentUrl(Uri.parse(getResources().getString(R.string.facebook_page)))
                                .build();
                    }
                    else {
                        linkContent = new ShareLinkContent.Builder()
                                .setContentTitle(getResources().getString(R.string.facebook_share_title))
                                .setContentUrl(Uri.parse(getResources().getString(R.string.facebook_page)))
                                .build();
                    }

                    shareDialog.show(linkContent);
                }
            }
        });

        final ImageView imageButton_twitterShare = findViewById(R.id.imageButton_twitterShare);
        imageButton_twitterShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tweet text comes from a string resource.
                TweetComposer.Builder builder = new TweetComposer.Builder(ShareActivity.this).text(getResources().getString(R.string.twitter_share_text));
                builder.show();
            }
        });

        final LikeView likeView = findViewById(R.id.likeView_facebookLike);
        // The like control targets the page link as a PAGE object, the same link the share dialog
        // uses.
        likeView.setObjectIdAndType(
                getResources().getString(R.string.facebook_page),
                LikeView.ObjectType.PAGE);

        Button button_likeUsOnFacebook = findViewById(R.id.button_likeUsOnFacebook);

        button_likeUsOnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callOnClick runs the LikeView's attached click listener directly, without a
                // touch event.
                likeView.callOnClick();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; other items go to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Up behaves like back, returning to the previous screen rather than to a fixed parent.
        onBackPressed();
        return true;
    }
}
