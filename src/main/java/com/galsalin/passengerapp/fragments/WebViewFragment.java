/*
 * Shows the app's bundled terms page in a WebView inside a dialog, which closes when the Close
 * button is tapped. Nothing is passed in, and no result goes back to the caller.
 */
package com.galsalin.passengerapp.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.RegisterActivity;

/**
 * Terms of service dialog for the sign-up screen: shows assets/terms.html until "Close".
 */
public class WebViewFragment extends DialogFragment {

    public WebViewFragment() {
        // Required empty public constructor
    }

    public static WebViewFragment newInstance(RegisterActivity activity) {
        return new WebViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        WebView webView_terms = view.findViewById(R.id.webView_terms);
        webView_terms.loadUrl("file:///android_asset/terms.html");

        Button button_termsClose = view.findViewById(R.id.button_termsClose);
        button_termsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is the only action; nothing records that the terms were viewed.
                dismiss();
            }
        });
        return view;
    }
}
