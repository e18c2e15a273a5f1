/*
 * Shows the app's bundled page in a full-screen WebView and exposes a TVRemote and a MaxTVBridge
 * to its scripts under those same names.
 */
package com.qualefen.control;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The launcher activity: the page in a WebView, driving the two bridges.
 */
public class MainActivity extends Activity {

    private static final String PAGE = "file:///android_asset/www/index.html";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new TVRemote(this), "TVRemote");
        // Both objects are registered before loadUrl, so they already exist when the page's
        // scripts first run.
        web.addJavascriptInterface(new MaxTVBridge(this), "MaxTVBridge");
        setContentView(web);
        web.loadUrl(PAGE);
    }
}
