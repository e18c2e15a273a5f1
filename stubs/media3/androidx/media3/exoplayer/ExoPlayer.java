// Stand-in for androidx.media3's ExoPlayer, which only Google's repository serves. A player
// renders, so it is not rebuilt: this one keeps the state that the app sets and decodes nothing.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.MediaItem;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;

    public static final class Builder {
        /**
         * The context is ignored and build always returns a bare player, whereas the media3
         * builder uses it to create the renderers that decode media.
         */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;

    private ExoPlayer() {
    }

    public void setMediaItem(MediaItem item) {
        mediaItem = item;
    }

    public void prepare() {
        if (mediaItem != null) playbackState = STATE_BUFFERING;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void release() {
        released = true;
        playbackState = STATE_IDLE;
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isReleased() {
        return released;
    }
}
