/*
 * Shows the licenses bundled with the app by loading a static HTML page from the app's assets into
 * the WebView of its layout.
 */
package com.garrobex.batterycenter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Activity that displays the licenses bundled with the application.
 */

public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_layout);

        final WebView view = (WebView)findViewById(R.id.license_webview);

        view.loadUrl("file:///android_asset/Licenses.html");
    }
}
