/*
 * Plays one media URL with ExoPlayer on a screen kept awake. onCreate builds the player, binds it
 * to the view and starts playback only when a "url" extra exists; onStop and onDestroy both
 * release it through liberar.
 */
package com.qualefen.control;

import android.app.Activity;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class ExoActivity extends Activity {

    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // The layout and view ids are looked up by name at run time, so renaming either resource
        // is not caught when compiling.
        int layId = getResources().getIdentifier("activity_exo", "layout", getPackageName());
        setContentView(layId);

        int pvId = getResources().getIdentifier("player_view", "id", getPackageName());
        PlayerView pv = findViewById(pvId);

        String url = getIntent().getStringExtra("url");

        player = new ExoPlayer.Builder(this).build();
        pv.setPlayer(player);

        if (url != null) {
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Nulling the field makes a second call, as when onDestroy follows onStop, do nothing.
     */
    private void liberar() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        liberar();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        liberar();
    }
}
