package com.galsalin.passengerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Constants;

/**
 * Launch screen that shows for SPLASH_TIME_OUT and then replaces itself with MainActivity.
 */
public class SplashScreenActivity extends Activity {

    RelativeLayout relativeLayout_splashScreen;
    ImageView imgLogo, imgPoweredByMatriks;

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 2000;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        relativeLayout_splashScreen = findViewById(R.id.relativeLayout_splashScreen);
        imgLogo = findViewById(R.id.imgLogo);
        imgPoweredByMatriks = findViewById(R.id.imgPoweredByMatriks);

        // The "powered by" logo shows for the ZOOM operator only, so here it is always hidden.
        if (!"Northwind".equals(Constants.ZOOM))
            imgPoweredByMatriks.setVisibility(View.GONE);

        // The Handler is bound to the main thread; the Runnable is dropped if the screen is
        // destroyed during the delay.
        handler.postDelayed(new Runnable() {
            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
