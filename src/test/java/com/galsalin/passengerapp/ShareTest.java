/*
 * Checks what each button on the share screen sends to other apps. Device records those intents in
 * otherApps as text instead of starting them, so each test compares strings. Every test starts on
 * the share screen, opened from the menu after 3 seconds.
 */
package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ShareTest extends AppTest {

    @Before
    public void openShare() throws Exception {
        run("wait 3", "menu Share");
    }

    @Test
    public void facebookShareSendsTheLinkToFacebooksShareActivity() throws Exception {
        // The Facebook share goes to the SDK's FacebookActivity with the feed action and the page
        // link, started for result 64207.
        run("tap imageButton_facebookShare");
        assertEquals(1, d.otherApps.size());
        String intent = d.otherApps.get(0);
        assertTrue(intent, intent.startsWith("com.facebook.FacebookActivity"));
        assertTrue(intent, intent.contains("action=feed") && intent.contains("link=https://www.facebook.com/123456789012345"));
        assertTrue(intent, intent.endsWith("for result 64207"));
    }

    @Test
    public void likeButtonForwardsTheTapToTheDisabledLikeView() throws Exception {
        // The tap reaches no other app and leaves the share screen on top.
        run("tap button_likeUsOnFacebook");
        assertTrue(d.otherApps.isEmpty());
        assertEquals("ShareActivity", activity());
    }

    @Test
    public void tweetOpensTheWebTweetIntentWithTheText() throws Exception {
        // A web intent: an ACTION_VIEW of the tweet URL with the message encoded into its text
        // parameter.
        run("tap imageButton_twitterShare");
        assertEquals("android.intent.action.VIEW https://twitter.com/intent/tweet?text=I+book+my+rides+with+the+Passenger+app.",
                d.otherApps.get(0));
    }
}
