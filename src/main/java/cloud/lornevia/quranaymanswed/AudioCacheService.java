/*
 * An Android service that keeps an in-memory map of audio items tied to a named cache, and drives
 * four helper services: AudioCacheLoader (asked for a cache by name), AudioCacheSaver (given a
 * name and start time), FileDownloader (given a URL and target path) and AudioCacheUpdater (sent
 * SET_DOWNLOADED for a cache that is not current). Requests come in through bound calls or
 * onStartCommand actions. Each helper is started with an Intent and answers through local
 * broadcasts caught by the four inner receivers. The receivers update the current map and the
 * loadingFile, savingFile and downloadingFiles bookkeeping, then send AudioCache broadcasts to the
 * rest of the app. A static registry keyed by cache name passes maps between this service and the
 * helpers, and the foreground state is held while downloads counted in activeDownloads are active.
 */
package cloud.lornevia.quranaymanswed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposes the AudioCacheApi operations on the current map. The public accessors fall back to a
 * default when cacheMap is null, which happens after onDestroy: -1 for progress, NONE for status,
 * an empty string for paths and keys, and false for the membership checks.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it is shared by every instance of the service and by any code calling
     * getCacheMap. registerCacheMap creates it lazily as a ConcurrentHashMap. That map cannot hold
     * null values, so registering null removes the name instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The name under which cacheMap is registered and saved. It starts empty, and the length
     * checks throughout treat an empty name as no selected cache. Only setCurrentFile assigns it.
     */
    private String currentFile = "";
    /**
     * The cache name whose save is in flight. startSaver will not start a second save for the same
     * name, and the saver receiver acts only on replies whose FILENAME matches it, then clears it.
     */
    private String savingFile;
    /**
     * The cache name whose plain load is in flight. loadCache sets it before starting the loader,
     * and the loader receiver clears it on a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * reply. Merge requests never set it.
     */
    private String loadingFile;
    /**
     * A cache name whose load is deferred. Every saver reply, whether saved, cancelled or error,
     * starts its load and then clears it; loadCache and a matching LOADED also clear it.
     */
    private String pendingFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Installed on every map this service makes current, so deletions reported by a map become
     * DELETED broadcasts and failures become ERROR broadcasts with a formatted message. It must
     * stay declared above cacheMap: field initialisers run in declaration order, so moving it
     * below would give the first map a null callback.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(
                        R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The unnamed map used until a cache is selected. It gets its status listener in onCreate, not
     * here.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(),
            deleteCallback);
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs this service treats as downloading. markDownloading creates the set lazily, and the
     * receivers set it back to null once the last entry is removed. Read it only through
     * isDownloading, which handles null.
     */
    private Set<String> downloadingFiles;
    /**
     * The number of foreground holds. grabForeground adds one, and releaseForeground subtracts one
     * and leaves the foreground state at zero.
     */
    private int activeDownloads;

    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so nothing
     * that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * hasChangedSinceSave compares these two. lastChangeTime moves on every status change and
     * after a merge; lastSaveTime moves only when a save succeeds. For example, a status change at
     * 1000 after a save that started at 900 leaves the cache counted as changed.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Attached to each map made current. It stamps lastChangeTime first, so the next conditional
     * save sees the change. It then broadcasts STATUS_CHANGE with the status name and the key, and
     * forwards the event to listener when one is set.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent().setAction(
                    "cloud.lornevia.quranaymanswed.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(
                            "cloud.lornevia.quranaymanswed.extra.STATUS", status.name())
                    .putExtra("cloud.lornevia.quranaymanswed.extra.FILE", key));

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheListener listener;

    /**
     * The size argument for every AudioCacheMap created here: at field initialisation, in onCreate
     * and in setCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles replies from AudioCacheLoader. MERGE_AND_DELETE tells two kinds apart: a plain load
     * of the current cache, tracked through loadingFile, and a merge started by mergeAndDelete,
     * which loadingFile does not track.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                final String file = intent.getStringExtra(
                        "cloud.lornevia.quranaymanswed.extra.FILENAME");

                if (file != null && file.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(
                            "cloud.lornevia.quranaymanswed.extra.MERGE_AND_DELETE", false);

                    // Merge path: the map loaded for file absorbs the current map's entries and
                    // takes over the current name, and the source cache is deleted and marked not
                    // found. For example, with current cache a and a merge of b, the registry ends
                    // with a pointing at the combined map, b is removed, b's stored file is
                    // deleted and notfound_b is set, so mergeAndDelete will not ask for b again.
                    if (mergeAndDelete) {
                        boolean deleted = false;

                        // The current cache is never merged into itself. A merge reply for
                        // currentFile leaves deleted false and sends no broadcast.
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            // The loaded map must already be registered under file. If getCacheMap
                            // finds none, the reply is dropped and no LOADED is sent.
                            final AudioCacheMap newCache = getCacheMap(file);
                            if (newCache != null) {
                                // The callbacks move onto the new map before it becomes current,
                                // so its later status changes and deletions still reach this
                                // service.
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusListener = statusListener;

                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.merge(cacheMap);
                                }

                                cacheMap = newCache;

                                // Registered under currentFile, not file, so the old name now
                                // resolves to the combined map.
                                registerCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the deletion through DeleteFileTask takes
                                // place.
                                final File f = getFileStreamPath(file);
                                String filePath = f.getAbsolutePath();

                                if (f.exists()) {
                                    DeleteFileTask deleter = new DeleteFileTask(
                                            new DeleteFileTask
                                                    .Callback() {
                                                @Override
                                                public final void onComplete(
                                                        boolean complete) {
                                                    // the outcome of removing the merged file is not needed
                                                }
                                            });

                                    deleter.execute(filePath);
                                }

                                // Set whatever the deletion's outcome, so later mergeAndDelete
                                // calls skip this name even if the file remains.
                                markNotFound(AudioCacheService.this, file);

                                // Drops the source name from the registry so getCacheMap no longer
                                // returns the merged map under it.
                                if (file != null && file.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(file);
                                    }
                                }

                                deleted = true;
                            }
                        }

                        // lastChangeTime is bumped because the merge changed the current map
                        // without any status change, so the next conditional save writes the
                        // combined entries.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A plain LOADED reply counts only for the name that is still current.
                        if (file.equals(currentFile)) {
                            // setCurrentFile runs while loadingFile still equals file. If no map
                            // is registered under file, the loadCache call inside it is therefore
                            // suppressed rather than starting the same load again. loadingFile is
                            // cleared only afterwards.
                            setCurrentFile(file, true);

                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);

                            loadingFile = "";
                        }
                    }
                }
            } else {
                // Reports a cancelled load only for the load being tracked. Cancellations of merge
                // requests fall outside that check because they never set loadingFile.
                if ("cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.CANCELLED"
                        .equals(action)) {
                    final String file = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.FILENAME");

                    if (file != null && file.equals(loadingFile)) {
                        loadingFile = "";

                        broadcastCancelled(file);
                    }
                } else if ("cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                        .equals(action)) {
                    final String file = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.FILENAME");

                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("cloud.lornevia.quranaymanswed.extra.MERGE_AND_DELETE",
                                    false);

                    // For a merge request, a missing cache is recorded so that mergeAndDelete
                    // stops asking for it. Only a plain load of the name in loadingFile turns into
                    // an error broadcast.
                    if (mergeAndDelete) {
                        markNotFound(AudioCacheService.this, file);
                    } else {
                        if (file != null && file.equals(loadingFile)) {
                            loadingFile = "";

                            broadcastError();
                        }
                    }
                } else {
                    if ("cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.ERROR"
                            .equals(action)) {
                        String file = intent.getStringExtra(
                                "cloud.lornevia.quranaymanswed.extra.FILENAME");

                        boolean mergeAndDelete = intent.getBooleanExtra(
                                "cloud.lornevia.quranaymanswed.extra.MERGE_AND_DELETE", false);

                        // Errors from merge requests are dropped. Only the load tracked by
                        // loadingFile is reported, and its tracking is cleared.
                        if (!mergeAndDelete && file != null &&
                                file.equals(loadingFile)) {
                            loadingFile = "";

                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. AUDIO_CACHE_FILENAME carries the cache name that was current
     * when queueDownload started the download. Each action updates the current map only when that
     * name is still current or the map already holds FROM_URI. The one exception is the
     * AudioCacheUpdater hand-off for DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String file = intent.getStringExtra(
                    "cloud.lornevia.quranaymanswed.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentFile = (file != null &&
                    file.equals(currentFile));

            // DOWNLOADING is tested with a separate if, so it also reaches the else chain below,
            // where none of the other actions match it.
            if ("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent.getStringExtra(
                        "cloud.lornevia.quranaymanswed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile ||
                                cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marking here also covers downloads this instance did not queue itself, so
                    // isDownloading reports them. Adding a URL already in the set changes nothing.
                    markDownloading(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra(
                        "cloud.lornevia.quranaymanswed.extra.FROM_URI");

                if (fromUri != null && !fromUri.isEmpty() &&
                        (isCurrentFile ||
                                cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.TO_PATH");

                    // setDownloaded is the same flag that setPinned sets and deleteCachedFile
                    // clears.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra(
                            "cloud.lornevia.quranaymanswed.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent pending =
                                intent.getParcelableExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY_INTENT");

                        if (pending != null) {
                            try {
                                // Sending a cancelled PendingIntent throws CanceledException. The
                                // exception is swallowed so the rest of the completion bookkeeping
                                // still runs.
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }

                    // Evaluated before the URL is removed below. Afterwards isDownloading would
                    // always return false, and the foreground hold would never be released.
                    boolean active = isCurrentFile || isDownloading(fromUri);

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        // Dropping the set when it empties lets isDownloading answer from its null
                        // check.
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);


                    // Each download started by queueDownload took one foreground hold, and its
                    // completion gives that hold back. The last release saves the cache and
                    // removes the notification.
                    if (active) {
                        releaseForeground();
                    }
                }

                // A download for another cache is recorded by AudioCacheUpdater instead of in
                // memory. This also runs when fromUri is in the current map, in which case both
                // the map and the other cache are updated.
                if (!isCurrentFile) {
                    final String toPath = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.TO_PATH");

                    if (file != null && !file.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Intent update = new Intent(
                                "cloud.lornevia.quranaymanswed.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All the downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                            // are copied first. The three puts that follow override any keys with
                            // the same names.
                            update.putExtras(intent.getExtras());
                        }

                        update.putExtra("cloud.lornevia.quranaymanswed.extra.AUDIO_CACHE_FILENAME",
                                file);
                        update.putExtra("cloud.lornevia.quranaymanswed.extra.KEY", fromUri);
                        update.putExtra("cloud.lornevia.quranaymanswed.extra.PATH", toPath);

                        // From Android 8 on, a service started from the background must be started
                        // with startForegroundService, and that service then has to call
                        // startForeground itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, update);
                        } else {
                            AudioCacheService.this.startService(update);
                        }
                    }
                }
            } else {
                if ("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    final String fromUri = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.FROM_URI");

                    if (fromUri != null && fromUri.length() > 0 &&
                            (isCurrentFile ||
                                    cacheMap.contains(fromUri))) {
                        final long bytes = intent.getLongExtra(
                                "cloud.lornevia.quranaymanswed.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra(
                                "cloud.lornevia.quranaymanswed.extra.TOTAL_BYTES", 0L);

                        final String tempFile = intent.getStringExtra(
                                "cloud.lornevia.quranaymanswed.extra.TO_PATH");
                        // The name shown in the notification is the part after the last '/' or, if
                        // there is none, after the last backslash; for example /x/cache/a1.mp3
                        // gives a1.mp3. A path with neither separator is used whole, and a missing
                        // path leaves the name empty.
                        String fileName = "";

                        if (tempFile != null) {
                            int pos = tempFile.lastIndexOf('/');

                            if (pos < 0) {
                                pos = tempFile.lastIndexOf('\\');
                            }

                            if (pos >= 0) {
                                fileName = tempFile.substring(pos + 1);
                            } else {
                                fileName = tempFile;
                            }
                        }

                        // The shared builder is updated and posted under the id passed to
                        // startForeground, so it replaces the foreground notification instead of
                        // adding a second one. The long byte counts are narrowed to int for
                        // setProgress.
                        final Notification notification =
                                getNotificationBuilder().setContentText(fileName)
                                        .setProgress(
                                        (int) total, (int) bytes, false).build();

                        AudioCacheService.this.notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                } else {
                    if ("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        final String fromUri = intent.getStringExtra(
                                "cloud.lornevia.quranaymanswed.extra.FROM_URI");

                        if (fromUri != null && fromUri.length() > 0 &&
                                (isCurrentFile ||
                                        cacheMap.contains(fromUri))) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                            // A cancel for the current cache releases a hold even when the URL was
                            // not in downloadingFiles. releaseForeground keeps the count from
                            // going below zero.
                            if (isCurrentFile || isDownloading(fromUri)) {
                                if (downloadingFiles != null) {
                                    downloadingFiles.remove(fromUri);
                                    if (downloadingFiles.isEmpty()) {
                                        downloadingFiles = null;
                                    }
                                }

                                releaseForeground();
                            }
                        }
                    } else {
                        if ("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.ERROR".equals(action)) {
                            final String fromUri = intent.getStringExtra(
                                    "cloud.lornevia.quranaymanswed.extra.FROM_URI");

                            if (fromUri != null && fromUri.length() > 0 &&
                                    (isCurrentFile || cacheMap
                                            .contains(fromUri))) {
                                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                                String errMsg = intent.getStringExtra(
                                        "cloud.lornevia.quranaymanswed.extra.ERROR_MESSAGE");

                                // The downloader's message travels in the FILE extra. Without a
                                // message, the generic broadcastError is sent instead.
                                if (errMsg != null && errMsg.length() > 0) {

                                    broadcastManager.sendBroadcast(new Intent()
                                            .setAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.ERROR")
                                            .addCategory(
                                                    Intent.CATEGORY_DEFAULT).putExtra(
                                                    "cloud.lornevia.quranaymanswed.extra.FILE", errMsg));
                                } else {
                                    broadcastError();
                                }

                                if (isCurrentFile || isDownloading(fromUri)) {
                                    if (downloadingFiles != null) {
                                        downloadingFiles.remove(fromUri);
                                        if (downloadingFiles.isEmpty()) {
                                            downloadingFiles = null;
                                        }
                                    }

                                    releaseForeground();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFile. Each outcome clears savingFile
     * and then starts any load deferred in pendingFile, so a load queued behind a save runs
     * whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                final String file = intent.getStringExtra(
                        "cloud.lornevia.quranaymanswed.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    // lastSaveTime is updated only on success, to the time the save started, so
                    // changes made while it ran still count. After a cancelled or failed save,
                    // hasChangedSinceSave still reports changes.
                    lastSaveTime = intent.getLongExtra("cloud.lornevia.quranaymanswed.extra.TIMESTAMP", 0L);
                    broadcastSaved(file);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile itself when it starts that load. The
                        // assignment after it also clears the name when the load was skipped
                        // because it was already in flight.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else {
                if ("cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String file = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.FILENAME");

                    if (file != null && file.equals(savingFile)) {
                        broadcastCancelled(file);

                        savingFile = "";

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                } else {
                    if ("cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        final String file = intent.getStringExtra(
                                "cloud.lornevia.quranaymanswed.extra.FILENAME");

                        if (file != null && file.equals(savingFile)) {
                            broadcastError();

                            savingFile = "";

                            if (pendingFile != null && pendingFile.length() > 0) {
                                loadCache(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies keyed by KEY. Only SAVED broadcasts DOWNLOADED. Every
     * outcome releases a hold only if the URL is still marked as downloading, so a URL the
     * downloader handler already removed does not release a second hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                final String downloaded = intent.getStringExtra(
                        "cloud.lornevia.quranaymanswed.extra.KEY");

                if (downloaded != null && downloaded.length() > 0) {
                    final String downloadedPath = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra(
                            "cloud.lornevia.quranaymanswed.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent pending =
                                intent.getParcelableExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY_INTENT");

                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }

                    // Read before removal for the same reason as in the downloader handler: once
                    // the URL is removed, isDownloading returns false.
                    boolean active = isDownloading(downloaded);

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(downloaded);

                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    broadcastDownloaded(downloaded, downloadedPath);

                    if (active) {
                        releaseForeground();
                    }
                }
            } else {
                if ("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String downloaded = intent.getStringExtra(
                            "cloud.lornevia.quranaymanswed.extra.KEY");

                    if (downloaded != null && downloaded.length() > 0) {
                        if (isDownloading(downloaded)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(downloaded);

                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }

                            releaseForeground();
                        }
                    }
                } else {
                    if ("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        final String downloaded = intent.getStringExtra(
                                "cloud.lornevia.quranaymanswed.extra.KEY");

                        if (downloaded != null && downloaded.length() > 0) {
                            if (isDownloading(downloaded)) {
                                if (downloadingFiles != null) {
                                    downloadingFiles.remove(downloaded);

                                    if (downloadingFiles.isEmpty()) {
                                        downloadingFiles = null;
                                    }
                                }

                                releaseForeground();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Android creates services through this public no-argument constructor. Real setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    @Override
    public final int getProgress(String fileName) {
        // -1 means there is no current map, which is the case after onDestroy.
        return cacheMap != null ? cacheMap.getProgress(fileName) : -1;
    }

    public final void setProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    public final void setProgressWithStatus(String fileName, int progress,
                                            CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fileName, progress, status);
        }
    }

    public final void setStatus(String file, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }

    final void broadcastLoaded(String file) {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "cloud.lornevia.quranaymanswed.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(
                        "cloud.lornevia.quranaymanswed.extra.FILENAME", file));
    }


    /**
     * Makes the map registered under file current. If none is registered, a fresh empty map is
     * registered and a load is requested, and the outgoing entries are not carried over whatever
     * useAsCache says. If one exists, it takes this service's callbacks and, when useAsCache is
     * set, first absorbs the entries of the outgoing map.
     */
    private void setCurrentFile(String file, boolean useAsCache) {

        final AudioCacheMap cache = getCacheMap(file);

        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),
                    deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(file, cacheMap);

            loadCache(file);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;

            if (useAsCache && cacheMap != null) {
                if (cache != cacheMap) {
                    cache.merge(cacheMap);
                }
            }

            cacheMap = cache;
        }

        currentFile = file;
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return file != null && file.length() > 0 && cacheMaps != null ?
                cacheMaps.get(
                        file) : null;
    }


    /**
     * Registers the map under file before starting the saver, so the registry entry for that name
     * is this map. TIMESTAMP is the start time, which the saver echoes back to become
     * lastSaveTime. A request for a name already in savingFile is dropped, and a null map or an
     * empty name does nothing.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (cache != null && file != null && file.length() > 0) {
            if (!file.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(file, cache);
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.FILENAME", file);
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.TIMESTAMP", System.currentTimeMillis());
                savingFile = file;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    /**
     * This saves only when a status change is newer than the start of the last successful save.
     */
    private void saveCurrentFile() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Registering a null cache removes the name. A null or empty name is ignored either way.
     */
    public static void registerCacheMap(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(file, cache);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Writes notfound_ followed by the name into the private preferences file named after this
     * class; mergeAndDelete reads the same key. apply writes asynchronously, so the key may not be
     * on disk yet when this returns.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences p = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            final SharedPreferences.Editor e = p != null ?
                    p.edit() : null;

            if (e != null) {
                e.putBoolean("notfound" + "_" + file, true);
                e.apply();
            }
        }
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "cloud.lornevia.quranaymanswed.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", fromUri)
                .putExtra("cloud.lornevia.quranaymanswed.extra.TO_PATH", toPath));
    }

    /**
     * A plain download: no overwrite and no autoplay PendingIntent.
     */
    public final boolean downloadFile(String url, boolean autoplay) {
        return queueDownload(url, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already downloading, is already on disk, or has been handed to
     * FileDownloader. Returns false when there is no map, the URL is empty or there is no
     * connection. The foreground hold is taken first and given back on every path that starts no
     * download. For example, two queued downloads raise activeDownloads to 2; the first completion
     * lowers it to 1, and the second to 0, which saves the cache and stops the foreground state.
     */
    public final boolean queueDownload(String url, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {

        // Returns before taking a hold, so repeated requests for one URL do not raise
        // activeDownloads.
        if (isDownloading(url)) {
            // already downloading
            return true;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        final Notification notification = builder.setContentText("").build();

        grabForeground(notification);

        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite) {
                // A map entry whose file is missing from disk falls through and is downloaded
                // again.
                if (cacheMap.hasFile(url)) {
                    String filePath = cacheMap.getFilePath(url);

                    File f = new File(filePath);
                    if (f.exists()) {
                        cacheMap.setStatus(url, CacheItem.Status.READY);

                        broadcastAlreadyInCache(url, filePath);
                        releaseForeground();
                        return true;
                    }
                }
            }

            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                new File(cacheMap.getDirectory()).mkdirs();

                // The file name is created and stored before the intent is built, because TO_PATH
                // is read back from the map through getFilePath.
                String fileName = cacheMap.createFileName(url);

                cacheMap.setFileName(url, fileName);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", url);
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.TO_PATH", cacheMap
                        .getFilePath(url));
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.ACCEPT_HEADER",
                        "audio/*");

                intent.putExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY", autoplay);
                // The cache name that is current now travels with the download, so the reply can
                // be matched to it even if another cache is selected in the meantime.
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("cloud.lornevia.quranaymanswed.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptables = new ArrayList<>();

                unacceptables.add("text/html");

                intent.putStringArrayListExtra("cloud.lornevia.quranaymanswed.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);

                startService(intent);

                // The DOWNLOADING reply marks the same URL again, which leaves the set unchanged.
                markDownloading(url);

                return true;
            }
        }

        releaseForeground();
        return false;
    }

    private void markDownloading(String url) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }

        downloadingFiles.add(url);
    }

    public final boolean isDownloading(String url) {
        return downloadingFiles != null && url != null &&
                downloadingFiles.contains(url);
    }

    @Override
    public final CacheItem.Status getStatus(String url) {
        return cacheMap != null ? cacheMap.getStatus(url) :
                CacheItem.Status.NONE;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "cloud.lornevia.quranaymanswed.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", fromUri)
                .putExtra("cloud.lornevia.quranaymanswed.extra.TO_PATH", toPath));
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "cloud.lornevia.quranaymanswed.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", fromUri)
                .putExtra("cloud.lornevia.quranaymanswed.extra.TO_PATH", filePath));
    }

    /**
     * Pinning shares the downloaded flag with download completion and deletion, so unpinning
     * clears the same flag a finished download sets.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, pinned);
        }
    }

    final void broadcastSaved(String file) {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "cloud.lornevia.quranaymanswed.AudioCache.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("cloud.lornevia.quranaymanswed.extra.FILENAME", file));
    }

    final void broadcastError() {
        broadcastManager.sendBroadcast(
                new Intent().setAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(
                        "cloud.lornevia.quranaymanswed.extra.FILE", ""));
    }

    /**
     * Starts AudioCacheLoader for file unless that name is already loading; the reply arrives at
     * AudioCacheLoaderReceiver. loadingFile is set before the start so the reply can be matched.
     * Null and empty names are ignored.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("cloud.lornevia.quranaymanswed.extra.FILENAME", file);
                loadingFile = file;

                startService(intent);

                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Puts the key in FILE and the message in ERROR_MESSAGE, whereas the downloader error path
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(String key, String file) {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "cloud.lornevia.quranaymanswed.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(
                        "cloud.lornevia.quranaymanswed.extra.ERROR_MESSAGE", file)
                .putExtra("cloud.lornevia.quranaymanswed.extra.FILE", key));
    }

    /**
     * Asks AudioCacheLoader for another cache with MERGE_AND_DELETE set. Its LOADED reply folds
     * that cache into the current map and deletes it. Names already marked not found, and the
     * current name, are skipped. loadingFile is not touched, so a merge can run alongside a normal
     * load.
     */
    public final void mergeAndDelete(String file) {
        if (file.length() > 0) {
            final SharedPreferences p = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            boolean skip = p != null && p.getBoolean("notfound" + "_" + file,
                    false);

            if (!skip) {
                if (file != null && !file.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("cloud.lornevia.quranaymanswed.extra.FILENAME", file);
                    intent.putExtra("cloud.lornevia.quranaymanswed.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches the current cache. For the same name, nothing happens. With a named current cache,
     * the outgoing map is registered and saved under its name, then the new cache becomes current
     * without merging. With no named cache yet, the entries gathered in the unnamed map are merged
     * into the new one. With no map at all, as after onDestroy, the new cache becomes current
     * without merging.
     */
    public final void selectCache(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (!file.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        registerCacheMap(currentFile, cacheMap);

                        saveFile(currentFile);
                    } else {
                        setCurrentFile(file, true);
                        return;
                    }
                } else {
                    return;
                }
            }

            setCurrentFile(file, false);
        }
    }

    /**
     * Only queued or downloading items are cancelled. The status and foreground bookkeeping change
     * later, when FileDownloader answers CANCELLED, not here.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);

            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("cloud.lornevia.quranaymanswed.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", url);
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.AUDIO_CACHE_FILENAME",
                        currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the map has a file for the URL, before DeleteFileTask reports back,
     * and false otherwise. When the file is already gone from disk, the flags are reset at once
     * and no DELETED broadcast is sent.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (cacheMap.hasFile(url)) {
                final String filePath = cacheMap.getFilePath(url);

                if (filePath != null && filePath.length() > 0) {
                    File f = new File(filePath);

                    if (f.exists()) {
                        DeleteFileTask del = new DeleteFileTask(
                                new DeleteFileTask
                                        .Callback() {
                                    @Override
                                    public final void onComplete(
                                            boolean complete) {
                                        if (complete) {
                                            // Reads the cacheMap field when the callback runs, so
                                            // it acts on whichever map is current at that moment.
                                            cacheMap.setDownloaded(url, false);
                                            cacheMap.setStatus(url, CacheItem
                                                    .Status.READY);

                                            broadcastDeleted(url, filePath);
                                        } else {
                                            broadcastErrorMessage(url,
                                                    getString(R.string
                                                                    .unable_to_delete_file,
                                                            filePath));
                                        }
                                    }
                                });

                        del.execute(filePath);
                    } else {
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final CacheItem getItem(String url) {
        return cacheMap != null ?
                cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean isInCache(String url) {
        return cacheMap != null ?
                cacheMap.contains(url) : false;
    }

    public final boolean isAvailable(String url) {
        return cacheMap != null ?
                cacheMap.hasFile
        (url) : false;
    }

    public final String getFilePath(String url) {
        return cacheMap != null ?
                cacheMap.getFilePath(url) : "";
    }

    public final String getFileKey(String file) {
        return cacheMap != null ?
                cacheMap.getFileKey(file) : "";
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "cloud.lornevia.quranaymanswed.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", fromUri)
                .putExtra("cloud.lornevia.quranaymanswed.extra.TO_PATH", toPath));
    }

    /**
     * The comparison is strict, so equal times count as unchanged; that includes a fresh instance,
     * where both start at 0.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastCancelled(String file) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(
                        "cloud.lornevia.quranaymanswed.extra.FILENAME", file));
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first, because the status listener and every receiver registration below use it.
        // The channel id audio_cache matches the one getNotificationBuilder uses, and channels are
        // created only on Android 8 and later.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the AudioCacheMap.EMPTY sentinel, with a fresh one, so
        // cacheMap is usable once onCreate finishes.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(), deleteCallback);
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its field. onDestroy unregisters it
        // and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.lornevia.quranaymanswed.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranaymanswed.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so only replies to saves started by this instance
                // are matched.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, for the same reason as savingFile.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only brings the service up. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFile when FILENAME is empty. SET_ITEM does nothing, and DOWNLOAD and
     * DELETE forward to queueDownload and deleteCachedFile. Unknown actions are ignored. With
     * START_NOT_STICKY, the system does not recreate the service after killing it unless start
     * requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (!action.equals("cloud.lornevia.quranaymanswed.AudioCache.action.START")) {
            if (action.equals("cloud.lornevia.quranaymanswed.AudioCache.action.SAVE_CACHE")) {
                String file = intent.getStringExtra(
                        "cloud.lornevia.quranaymanswed.extra.FILENAME");

                if (file == null || file.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        file = currentFile;
                    }
                }

                // With ONLY_IF_CHANGED set, nothing is saved unless a status change is newer than
                // the start of the last successful save.
                final boolean ifChanged = intent.getBooleanExtra(
                        "cloud.lornevia.quranaymanswed.extra.ONLY_IF_CHANGED", false);

                if (!ifChanged || hasChangedSinceSave()) {
                    // saveFile always writes the current map, so an explicit FILENAME saves the
                    // current entries under that name.
                    saveFile(file);
                }
            } else {
                if (action.equals("cloud.lornevia.quranaymanswed.AudioCache.action.LOAD_CACHE")) {
                    String file = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.FILENAME");

                    if (file == null || file.length() == 0) {
                        if (currentFile != null && currentFile.length() > 0) {
                            file = currentFile;
                        }
                    }

                    loadCache(file);
                } else {
                    if (action.equals("cloud.lornevia.quranaymanswed.AudioCache.action.SET_ITEM")) {

                    } else {
                        if (action.equals("cloud.lornevia.quranaymanswed.AudioCache.action.DOWNLOAD")) {
                            final String fromUri = intent.getStringExtra(
                                    "cloud.lornevia.quranaymanswed.extra.FROM_URI");
                            final boolean autoplay = intent.getBooleanExtra(
                                    "cloud.lornevia.quranaymanswed.extra.AUTOPLAY", false);
                            final boolean overwrite = intent.getBooleanExtra(
                                    "cloud.lornevia.quranaymanswed.extra.OVERWRITE", false);
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY_INTENT");

                            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
                        } else {
                            if (action.equals("cloud.lornevia.quranaymanswed.AudioCache.action.DELETE")) {
                                final String fromUri = intent.getStringExtra(
                                        "cloud.lornevia.quranaymanswed.extra.FROM_URI");
                                deleteCachedFile(fromUri);
                            }
                        }
                    }
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply reaches this instance during teardown. As
        // a result, the save that saveCurrentFile starts below sends a reply this instance never
        // sees.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentFile();

        // The callbacks are detached because the map may stay reachable through the static
        // registry. Setting cacheMap to null makes the public accessors return their defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        /* do this last */
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * With a live instance, the check runs directly. Otherwise a SAVE_CACHE start with
     * ONLY_IF_CHANGED is sent. If that start creates a new instance, its change and save times
     * both begin at 0, so it saves only after changes it has seen itself.
     */
    static void saveCacheIfChanged(final Context context,
                                   AudioCacheService service) {
        if (service != null) {
            service.saveCurrentFile();
        } else {
            Intent intent = new Intent("cloud.lornevia.quranaymanswed.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("cloud.lornevia.quranaymanswed.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);
        }
    }

    /**
     * Called once per download taken on. Calling startForeground again with the same id replaces
     * the notification rather than stacking a second one.
     */
    private void grabForeground(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Kept at zero so an extra release cannot push the count below zero. The cache is saved before
     * stopForeground(true) removes the notification.
     */
    private void releaseForeground() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;

            saveCurrentFile();

            stopForeground(true);
        }
    }

    /**
     * Built once and shared by queueDownload and the progress handler, so values one of them sets,
     * such as content text or progress, carry over into the next notification posted.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }

        return notificationBuilder;
    }

    /**
     * Writes the current map under file, whatever name the map is registered with. selectCache
     * calls it before switching maps, so the outgoing entries are the ones written.
     */
    private void saveFile(String file) {
        startSaver(file, cacheMap);
    }
}
