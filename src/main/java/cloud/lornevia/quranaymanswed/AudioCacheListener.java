/*
 * AudioCacheMap.setStatus calls this only when an item's status actually changes.
 */
package cloud.lornevia.quranaymanswed;

public interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
