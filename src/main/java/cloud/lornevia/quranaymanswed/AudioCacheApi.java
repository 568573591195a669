package cloud.lornevia.quranaymanswed;

/**
 * What the episode list reads of the download cache.
 */
public interface AudioCacheApi {
    /**
     * This takes a file name, while the other two methods take the URL.
     */
    int getProgress(String fileName);

    CacheItem.Status getStatus(String url);

    boolean isAvailable(String url);
}
