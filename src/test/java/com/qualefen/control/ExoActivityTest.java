/*
 * Robolectric tests of ExoActivity. Started with url and titulo extras, it keeps the screen on and
 * plays that url, and leaving it releases the player and finishes the activity. Started with no
 * extras, its player stays idle with no media item.
 */
package com.qualefen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExoActivityTest {

    @Test
    public void playsTheUrlAndReleasesThePlayerWhenLeft() {
        Intent i = new Intent().putExtra("url", "http://example.com/live.m3u8").putExtra("titulo", "Canal 1");
        ActivityController<ExoActivity> c = Robolectric.buildActivity(ExoActivity.class, i).setup();
        ExoActivity a = c.get();
        // FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is masked out rather than
        // comparing all the flags.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ExoPlayer player = ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        assertEquals("http://example.com/live.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Buffering is as far as a player gets here, because the ExoPlayer class under stubs moves
        // from idle to buffering on prepare when it has a media item and never goes further.
        assertEquals(ExoPlayer.STATE_BUFFERING, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());

        // Pausing and then stopping is how the activity is left. The player fetched earlier is
        // kept so that it can still be checked after its release.
        c.pause().stop();
        assertTrue(player.isReleased());
        assertTrue(a.isFinishing());
        c.destroy();
    }

    @Test
    public void withoutAUrlShowsAnIdlePlayer() {
        ExoActivity a = Robolectric.buildActivity(ExoActivity.class).setup().get();
        ExoPlayer player = ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        assertNull(player.getCurrentMediaItem());
        assertEquals(ExoPlayer.STATE_IDLE, player.getPlaybackState());
    }
}
