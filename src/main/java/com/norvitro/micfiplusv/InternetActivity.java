/*
 * Opens the microscope's own web pages in a WebView. Every HTTP authentication challenge is
 * answered at once with the fixed user name and password, so no login prompt appears. With a
 * WebViewClient set, followed links load inside the same view.
 */
package com.norvitro.micfiplusv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The microscope's own settings pages, with the credentials that the app's other requests send.
 */
public class InternetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);

        WebView webView = findViewById(R.id.internetView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handler.proceed("admin", "admin");
            }
        });
        webView.loadUrl("http://10.10.1.1/");
    }
}
