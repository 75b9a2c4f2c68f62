/*
 * Activity that only runs the superclass onCreate; it sets no layout, reads no extras and starts
 * nothing.
 */
package com.galsalin.passengerapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DispatchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
