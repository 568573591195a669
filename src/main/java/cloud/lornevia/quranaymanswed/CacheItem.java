package cloud.lornevia.quranaymanswed;

/**
 * One entry of the audio cache: where its file is, whether the file is downloaded, its status and
 * the saved play position ("progress", -1 when none is saved).
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public String localPath = "";
    public Status status = Status.NONE;
    public int progress = -1;

    /**
     * A fresh entry: not downloaded, an empty path, status NONE and no saved position (-1).
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
