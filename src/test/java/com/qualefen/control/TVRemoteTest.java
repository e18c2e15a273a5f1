/*
 * Robolectric tests that drive the TVRemote bridge, as the page gets it from MainActivity, against
 * the AndroidTv class under stubs on 127.0.0.1. They cover discovery through a shadowed
 * NsdManager, PIN pairing and its persistence, keys, pings and failing channels, and typing into a
 * TV keyboard field. Network work runs on other threads, so checks on remote state poll through
 * tv.waitFor, which wakes on each message the TV receives and gives up after ten seconds.
 */
package com.qualefen.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.AndroidTv;

@RunWith(RobolectricTestRunner.class)
public class TVRemoteTest {
    private static final String HOST = "127.0.0.1";

    /**
     * JUnit builds a new instance for every test, so each test gets a fresh activity and bridge.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final TVRemote remote = (TVRemote) MainActivityTest.bridge(activity, "TVRemote");
    private AndroidTv tv;

    @After
    public void closeTv() throws Exception {
        // Closing frees the fixed ports so that the next test's AndroidTv can bind them again.
        if (tv != null) tv.close();
    }

    /**
     * Shared setup for tests that need a live command channel. After sendPin returns ok the remote
     * connects by itself, which is why only waiting follows.
     */
    private void connected() throws Exception {
        tv = new AndroidTv();
        remote.pair(HOST);
        assertTrue(tv.waitFor(() -> "showpin".equals(remote.getPairState())));
        assertEquals("ok", remote.sendPin(tv.pin()));
        assertTrue(tv.waitFor(() -> "ready".equals(remote.getCmdState())));
    }

    @Test
    public void findsTvsAndDropsTheLostOnes() throws Exception {
        remote.startDiscovery();
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        NsdManager.DiscoveryListener network = shadowOf(nsd).getDiscoveryListeners("_androidtvremote2._tcp").get(0);
        NsdServiceInfo seen = service("Sala"), other = service("Cocina");
        network.onServiceFound(seen);
        network.onServiceFound(other);
        // Cocina gets no resolve while Sala's is still pending, so resolves run one at a time.
        assertNull(shadowOf(nsd).getResolveListeners(other));
        NsdServiceInfo resolved = service("Sala");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(6466);
        shadowOf(nsd).getResolveListeners(seen).get(0).onServiceResolved(resolved);
        // Cocina resolves with no host or port and is still listed, which is why the count below
        // is two.
        shadowOf(nsd).getResolveListeners(other).get(0).onServiceResolved(service("Cocina"));

        assertEquals(2, new JSONArray(remote.getFound()).length());
        network.onServiceLost(other);
        JSONObject found = new JSONArray(remote.getFound()).getJSONObject(0);
        assertEquals("Sala", found.getString("name"));
        assertEquals(HOST, found.getString("host"));
        assertEquals(6466, found.getInt("port"));
        assertEquals("Android TV", found.getString("brand"));
        network.onServiceLost(seen);
        assertEquals("[]", remote.getFound());
        remote.stopDiscovery();
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo s = new NsdServiceInfo();
        s.setServiceName(name);
        s.setServiceType("_androidtvremote2._tcp");
        return s;
    }

    @Test
    public void pairsByPinRemembersTheTvAndConnects() throws Exception {
        tv = new AndroidTv();
        assertEquals("notready", remote.sendPin("123456"));
        remote.pair(HOST);
        assertTrue(tv.waitFor(() -> "showpin".equals(remote.getPairState())));
        String pin = tv.pin();
        // Adds one to the PIN's first byte, wrapping at 0xff: 4A1B2C becomes 4B1B2C. In the TV
        // stub that byte is the first byte of the hash, so it no longer matches.
        String wrongFirst = String.format("%02X", (Integer.parseInt(pin.substring(0, 2), 16) + 1) & 0xff);
        assertEquals("badpin", remote.sendPin(wrongFirst + pin.substring(2)));
        assertEquals("badpin", remote.sendPin("A"));
        assertFalse(remote.isPaired(HOST));

        assertEquals("ok", remote.sendPin(pin.toLowerCase()));
        assertTrue(remote.isPaired(HOST));
        assertFalse(remote.isPaired("tv.example"));
        // A new TVRemote on the same activity also reports the host as paired, so the pairing
        // outlives the instance.
        assertTrue(new TVRemote(activity).isPaired(HOST));
        assertTrue(tv.waitFor(() -> "ready".equals(remote.getCmdState())));
    }

    @Test
    public void sendsKnownKeysAndKeycodesOnceReady() throws Exception {
        assertFalse(remote.sendKey("DPAD_UP"));
        connected();
        assertTrue(remote.sendKey("DPAD_UP"));
        assertTrue(remote.sendKey("5"));
        assertTrue(remote.rawKey(66));
        assertFalse(remote.sendKey("JUMP"));
        assertTrue(tv.waitFor(() -> tv.keys.size() == 3));
        // 19, 12 and 66 are Android's KEYCODE_DPAD_UP, KEYCODE_5 and KEYCODE_ENTER, and every key
        // goes out with the same direction, 3.
        assertArrayEquals(new int[]{19, 3}, tv.keys.get(0));
        assertArrayEquals(new int[]{12, 3}, tv.keys.get(1));
        assertArrayEquals(new int[]{66, 3}, tv.keys.get(2));
    }

    @Test
    public void answersPingsAndReportsAChannelThatFails() throws Exception {
        connected();
        assertTrue(tv.ping(41));
        // Closing the TV also closes the remote's socket, so the channel must end in an error
        // state.
        tv.close();
        assertTrue(tv.waitFor(() -> remote.getCmdState().startsWith("error:")));
        remote.connect(HOST);
        assertEquals("connecting", remote.getCmdState());
        assertTrue(tv.waitFor(() -> remote.getCmdState().startsWith("error:")));
        tv = new AndroidTv();
        // A new AndroidTv has a fresh key and certificate, and the remote still ends in error
        // against it.
        remote.connect(HOST);
        assertTrue(tv.waitFor(() -> remote.getCmdState().startsWith("error:")));
        // localhost reaches the same listener but is not the host string that was paired.
        remote.connect("localhost");
        assertTrue(tv.waitFor(() -> remote.getCmdState().startsWith("error:")));
        assertFalse(remote.rawKey(66));
    }

    @Test
    public void typesIntoTheTvFieldOnceItsKeyboardShows() throws Exception {
        connected();
        assertFalse(remote.sendText("hola"));
        tv.showKeyboard("hola");
        assertTrue(tv.waitFor(remote::isImeReady));
        assertEquals("hola", remote.getFieldValue());
        assertTrue(remote.sendText("hola mundo"));
        assertTrue(tv.waitFor(() -> tv.field().equals("hola mundo")));
        assertTrue(remote.imeAdd("!"));
        assertTrue(tv.waitFor(() -> tv.field().equals("hola mundo!")));
        assertTrue(remote.imeDel());
        assertTrue(remote.imeDel());
        // The two deletes remove the last two characters, so hola mundo! becomes hola mund.
        assertTrue(tv.waitFor(() -> tv.field().equals("hola mund")));
    }
}
