/*
 * Marks one entry of a saved audio cache map as downloaded on IntentService's worker thread, and
 * reports the outcome by local broadcast. For a SET_DOWNLOADED request it loads the map named by
 * the filename extra, starting empty when no file exists. It then records the path and DOWNLOADED
 * status for the key and saves the map back. onStartCommand counts each request in queued and, on
 * Android O and later, enters the foreground with a low-importance notification; onHandleIntent
 * decrements the count and leaves the foreground at zero. A CANCEL request is acted on in
 * onStartCommand by cancelling whichever flag the volatile task field holds, and the worker checks
 * its own flag after load and after save return.
 */
package cloud.lornevia.quranaymanswed;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy, on the main
     * thread, read it to cancel.
     */
    private volatile CancellableTask task;
    private boolean foreground;
    /** Requests handed to onStartCommand that the worker has not finished; guarded by this. */
    private int queued;
    /**
     * Same channel id and notification id as AudioCacheSaver.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Both helpers copy the request's extras into the result, so a receiver sees the filename, key
     * and path it asked about.
     */
    private void broadcastCancelled(Intent intent) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.CANCELLED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastError(Intent intent) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(bcIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no badge, lights or vibration, and hidden on the lock screen keep
            // the foreground notification quiet.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every outcome falls through to leaving the foreground state below.
        handle:
        {
            // A null intent, or an action other than the two named below, sends no broadcast and
            // only reaches the counter at the end.
            if (intent != null) {
                final String action = intent.getAction();
                if ("cloud.lornevia.quranaymanswed.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    final String filename = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.AUDIO_CACHE_FILENAME");
                    // Filename, key and path must each be non-empty; a missing one skips to the
                    // ERROR broadcast after these checks.
                    if (filename != null && filename.length() > 0) {
                        String key = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.KEY");
                        if (key != null && key.length() > 0) {
                            String path = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.PATH");
                            if (path != null && path.length() > 0) {
                                // A fresh map, so entries come only from the saved file, or there
                                // are none when that file does not exist yet.
                                AudioCacheMap map = new AudioCacheMap();
                                // The worker keeps its own references, since onDestroy clears the
                                // field.
                                final CancellableTask loading = new CancellationFlag();
                                task = loading;
                                try {
                                    // Loaded first, so the update below changes one entry and the
                                    // other entries are kept when the map is saved back.
                                    map.load(this, filename, loading);
                                    // A cancel during load stops before the map is changed or
                                    // written, and reports CANCELLED.
                                    if (loading.isCancelled()) {
                                        broadcastCancelled(intent);
                                        task = null;
                                        break handle;
                                    }
                                    task = null;
                                } catch (FileNotFoundException ignored) {
                                    // No saved map yet; continue with the empty one
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                    task = null;
                                    break handle;
                                }
                                // These three updates only change the in-memory map; nothing
                                // reaches the file until save below.
                                map.setPath(key, path);
                                map.setDownloaded(key, true);
                                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                                // A new flag, so a cancel arriving now targets the save; the
                                // load's flag is no longer held in task.
                                final CancellableTask saving = new CancellationFlag();
                                task = saving;
                                try {
                                    map.save(this, filename, saving);
                                    if (saving.isCancelled()) {
                                        broadcastCancelled(intent);
                                    }
                                    else {
                                        task = null;
                                        Intent bcIntent = new Intent();
                                        bcIntent.setAction("cloud.lornevia.quranaymanswed.AudioCacheUpdater.broadcast.SAVED");
                                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            bcIntent.putExtras(intent.getExtras());
                                        }
                                        localBroadcastManager.sendBroadcast(bcIntent);
                                    }
                                    // Skips the ERROR broadcast; an IOException from save instead
                                    // falls through to it.
                                    break handle;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Reached when an extra is missing or empty, or when save threw an
                    // IOException.
                    broadcastError(intent);
                }
                else if ("cloud.lornevia.quranaymanswed.AudioCacheUpdater.action.CANCEL".equals(action)) {
                    // Cancelling is handled in onStartCommand
                }
            }
        }

        // Runs for every outcome, and leaves the foreground state once no queued request is
        // left; each one entered it in onStartCommand already.
        synchronized (this) {
            // Example: with two requests queued, the first finish leaves 1 and keeps the
            // notification; the second reaches 0 and leaves the foreground.
            if (--queued == 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counted before the intent is queued for the worker, so the worker cannot bring the
            // count to zero while this request is still pending.
            queued++;
        }
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                // Repeated for each request with the same id, so the one notification is replaced
                // rather than stacked.
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // Handled here on the main thread, because the worker is busy with the current request
            // and would only see this intent afterwards.
            if ("cloud.lornevia.quranaymanswed.AudioCacheUpdater.action.CANCEL".equals(action)) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foreground = false;
                // onDestroy then runs, cancelling and clearing task again.
                stopSelf();
            }
        }
        // IntentService queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
