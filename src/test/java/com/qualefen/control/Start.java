/*
 * Starts MainActivity under Robolectric and prints the URL it loaded and the class behind each
 * bridge name, using MainActivityTest's helpers; it asserts nothing.
 */
package com.qualefen.control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric, as Android would: `mvn -B test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("page: " + org.robolectric.Shadows.shadowOf(MainActivityTest.web(a)).getLastLoadedUrl());
        for (String name : new String[]{"TVRemote", "MaxTVBridge"}) {
            System.out.println("bridge " + name + ": " + MainActivityTest.bridge(a, name).getClass().getName());
        }
    }
}
