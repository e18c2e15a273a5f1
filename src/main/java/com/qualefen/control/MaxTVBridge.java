/*
 * Lets page JavaScript open ExoActivity for a URL, passing a title that is never null; a null or
 * empty URL is ignored.
 */
package com.qualefen.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class MaxTVBridge {

    private final Activity act;

    public MaxTVBridge(Activity activity) {
        this.act = activity;
    }

    @JavascriptInterface
    public void play(final String url, final String titulo) {
        if (url == null || url.length() == 0) return;
        // Bridge calls arrive off the UI thread, so the activity start is posted to it.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(act, ExoActivity.class);
                i.putExtra("url", url);
                i.putExtra("titulo", titulo == null ? "" : titulo);
                act.startActivity(i);
            }
        });
    }
}
