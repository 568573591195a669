/*
 * Runs off the main thread: points a MediaMetadataRetriever at the URL and reads its tags through
 * the base class's readTrackInfo. It then hands the item, or null on failure, to the listener on
 * the main thread.
 */
package cloud.lornevia.quranaymanswed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on a server, given its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, AudioItem> {

    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A RuntimeException here, from a source that cannot be reached or read, makes the
            // result null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, failure included.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfo(info);
    }
}
