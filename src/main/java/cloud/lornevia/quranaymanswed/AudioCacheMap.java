package cloud.lornevia.quranaymanswed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items keyed by URL, least recently used first. Past maxItems the least
 * recently used item is pushed out and its file deleted. Every method locks the map, because the
 * service's main thread, the saver and the list's background task all use it.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public DeleteCallback deleteCallback;
    public AudioCacheListener statusListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
        // The true flag selects access order: every get or put moves the key to the end, so the
        // head is always the least recently used entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxItems 3, the fourth distinct put makes the size 4 and evicts the head.
                // put runs this while the map's lock is held.
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                pushOut(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void pushOut(String key, CacheItem item) {
        // Only a downloaded item with a path has a file to delete; other items are dropped without
        // a callback.
        if (item.downloaded && item.localPath.length() > 0) {
            final File f = new File(toFilePath(item.localPath));
            // A file that is already gone counts as deleted.
            final boolean deleted = f.delete() || !f.exists();

            if (deleteCallback != null) {
                deleteCallback.onDeleted(key, f.getPath(), deleted);
            }
        }
    }

    /**
     * Reads the map written by save from the app's files dir, replacing this map's items. Throws
     * FileNotFoundException when there is no such file; a cancelled load leaves the items as they
     * were.
     */
    public void load(Context context, String file, CancellableTask task) throws IOException {
        // Items are read into a separate map first, so a failed or cancelled read never leaves
        // this map half replaced.
        final LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        final DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(file)));

        try {
            // The format is a leading count, then per item the key, localPath, downloaded flag,
            // status name and progress. It must match save.
            for (int n = in.readInt(); n > 0 && !task.isCancelled(); n--) {
                final String key = in.readUTF();
                final CacheItem item = CacheItem.empty();

                item.localPath = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for a status name the enum does not
                // have.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                loaded.put(key, item);
            }
        } finally {
            // The file is closed even when a read throws, for example an EOFException on a
            // truncated file.
            in.close();
        }

        if (!task.isCancelled()) {
            synchronized (this) {
                // The items are put in file order; each put also runs the maxItems check, which
                // can delete the files of items pushed out.
                items.clear();
                items.putAll(loaded);
            }
        }
    }

    /**
     * Writes the items to a temporary file beside getFileStreamPath(file) and moves it into place,
     * so a cancelled or failed save leaves the previous file intact.
     */
    public synchronized void save(Context context, String file, CancellableTask task)
            throws IOException {
        final File target = context.getFileStreamPath(file);
        final File temp = new File(target.getPath() + ".tmp");
        final DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)));

        try {
            // The count is written before the loop. A cancel mid-loop writes fewer items, but the
            // temp file is then deleted and never read.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                final CacheItem item = e.getValue();

                out.writeUTF(e.getKey());
                out.writeUTF(item.localPath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }

        if (task.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(target)) {
            throw new IOException("Unable to write " + target);
        }
    }

    /**
     * Takes the other map's items. An item that has a downloaded file here keeps it unless the
     * incoming item has one too.
     */
    public synchronized void merge(AudioCacheMap other) {
        // This takes this map's lock first, then other's; callers keep to that order.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                final CacheItem mine = items.get(e.getKey());

                // An item downloaded here is kept only against an incoming item that is not
                // downloaded. Otherwise the incoming CacheItem object itself is stored, so both
                // maps share it.
                if (mine == null || e.getValue().downloaded || !mine.downloaded) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A missing key gives a fresh empty item and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers hold the lock. Adding an item here can push out the least recently used one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        final CacheItem item = obtain(key);

        // Only real changes reach the listener, and they reach it while this map's lock is held.
        if (item.status != status) {
            item.status = status;

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).localPath = path;
    }

    public synchronized void setFileName(String key, String fileName) {
        // The file name is stored as the path; toFilePath later places it in getDirectory().
        setPath(key, fileName);
    }

    /**
     * True when the item is marked downloaded and has a file; whether the file still exists is for
     * the caller to check.
     */
    public synchronized boolean hasFile(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded && item.localPath.length() > 0;
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress,
                                                  CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The app's folder on external storage, where downloaded files go.
     */
    public String getDirectory() {
        // The folder is built from the external storage root, not from the context's files dir.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/cloud.lornevia.quranaymanswed/files/audio_cache").getPath();
    }

    /**
     * Takes a key (the item's stored path is used) or a stored path itself: a bare file name lies
     * in getDirectory(), an absolute path stands as it is.
     */
    public synchronized String getFilePath(String keyOrPath) {
        // A key is tried first, so a string that is both a key and a path resolves as the key.
        final CacheItem item = items.get(keyOrPath);
        return toFilePath(item != null ? item.localPath : keyOrPath);
    }

    private String toFilePath(String localPath) {
        // For example, "a.mp3" becomes getDirectory() + "/a.mp3", while "/sdcard/a.mp3" and "" are
        // returned unchanged.
        if (localPath.length() == 0 || new File(localPath).isAbsolute()) {
            return localPath;
        }
        return new File(getDirectory(), localPath).getPath();
    }

    /**
     * The key of the item whose file is the given file name or path, or "" if none.
     */
    public synchronized String getFileKey(String file) {
        final String path = toFilePath(file);

        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final String localPath = e.getValue().localPath;

            // Both sides go through toFilePath, so a bare name matches its own full path.
            if (localPath.length() > 0 && toFilePath(localPath).equals(path)) {
                return e.getKey();
            }
        }
        return "";
    }

    /**
     * The item's file name if it has one, else the URL's last path segment made safe for a file
     * name, numbered when another item already uses that name.
     */
    public synchronized String createFileName(String url) {
        final CacheItem item = items.get(url);

        if (item != null && item.localPath.length() > 0) {
            return item.localPath;
        }

        final String segment = Uri.parse(url).getLastPathSegment();
        final String base = segment != null && segment.length() > 0 ?
                segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        String fileName = base;

        // This tries base, then "1_" + base, "2_" + base and so on, until no item holds that name.
        for (int i = 1; getFileKey(fileName).length() > 0; i++) {
            fileName = i + "_" + base;
        }
        return fileName;
    }
}
