// Stand-in for androidx.media3's PlayerView, which only Google's repository serves: a black view
// that holds its player and draws no video.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

public class PlayerView extends FrameLayout {

    private ExoPlayer player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only paints black, whereas the media3 PlayerView shows the player's video and playback
        // controls.
        setBackgroundColor(Color.BLACK);
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    public ExoPlayer getPlayer() {
        return player;
    }
}
