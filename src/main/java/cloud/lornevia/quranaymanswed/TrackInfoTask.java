package cloud.lornevia.quranaymanswed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's details off the main thread. A cancelled task does
 * not call its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        /**
         * Gets the title, artist, album and year (as date) from the file's tags, each null when
         * the file has none, or null for the whole item when the file could not be read.
         */
        void onTrackInfo(AudioItem info);
    }

    /**
     * Reads the tags of the file that the retriever has been set to.
     */
    static AudioItem readTrackInfo(MediaMetadataRetriever retriever) {
        // Only these four fields are set, and the rest keep AudioItem's defaults.
        AudioItem info = new AudioItem();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year tag is stored in the date field.
        info.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() is declared to throw IOException here. The exception is only logged, so a
            // failed release never changes the task's result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
