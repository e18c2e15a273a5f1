// Stand-in for androidx.media3's MediaItem, which only Google's repository serves: it holds the uri.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) {
        // Keeps only the uri, whereas the media3 MediaItem also holds an id, metadata and other
        // settings.
        localConfiguration = new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }
}
