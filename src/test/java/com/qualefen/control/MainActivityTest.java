/*
 * Robolectric tests of how MainActivity starts: the page URL, JavaScript, and both bridges as the
 * page receives them. They also check that MaxTVBridge.play starts ExoActivity with the url and
 * title only when the url is neither empty nor null. Start and TVRemoteTest reuse the static
 * helpers web and bridge to reach the same objects.
 */
package com.qualefen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView web(Activity a) {
        // MainActivity hands the WebView straight to setContentView, so it is the only child of
        // the android.R.id.content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A bridge as the page gets it, from the WebView of MainActivity started as Android starts it. */
    static Object bridge(Activity a, String name) {
        // The Robolectric shadow keeps whatever addJavascriptInterface was given, so this returns
        // the very object the page would call.
        return shadowOf(web(a)).getJavascriptInterface(name);
    }

    @Test
    public void startShowsThePageAndHandsItBothBridges() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/www/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(bridge(a, "TVRemote") instanceof TVRemote);
        assertTrue(bridge(a, "MaxTVBridge") instanceof MaxTVBridge);
        // The shadow only records loadUrl, so opening the asset is what proves www/index.html is
        // packaged; a missing file throws and fails the test.
        a.getAssets().open("www/index.html").close();
    }

    @Test
    public void playStartsThePlayerWithUrlAndTitleAndIgnoresAnEmptyUrl() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaxTVBridge bridge = (MaxTVBridge) bridge(a, "MaxTVBridge");
        bridge.play("", "Nada");
        bridge.play(null, "Nada");
        // The main looper is run before checking, so anything play queued on it has already
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());

        bridge.play("http://example.com/live.m3u8", "Canal 1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ExoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://example.com/live.m3u8", i.getStringExtra("url"));
        assertEquals("Canal 1", i.getStringExtra("titulo"));
    }
}
