/*
 * Saves the audio cache map held for a file name on IntentService's worker thread, and reports
 * CANCELLED, SAVED or ERROR by local broadcast that carries the request's extras. The map comes
 * from AudioCacheService.getCacheMap. Its save method gets a fresh cancellation flag, which is
 * also stored in the volatile task field. onStartCommand runs on the main thread: it counts each
 * request in queued and, on Android O and later, puts the service in the foreground.
 * onHandleIntent counts each request off and leaves the foreground after the last one. A CANCEL
 * request cancels the current flag from onStartCommand and stops the service, and onDestroy
 * cancels it again.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * Obtained in onCreate; every result broadcast goes through it, so only receivers registered
     * inside this app's process get them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only set true by onStartCommand on Android O and later; cleared when the last queued request
     * finishes, on a cancel, or in onDestroy.
     */
    private boolean foreground;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy, on the main
     * thread, read it to cancel.
     */
    private volatile CancellableTask task;
    /** Requests handed to onStartCommand that the worker has not finished; guarded by this. */
    private int queued;
    /**
     * AudioCacheUpdater uses the same channel id and the same notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        Intent bcIntent;

        String filename = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.FILENAME");
        // The map may be null; then the ERROR broadcast below is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // Every outcome falls through to leaving the foreground state below.
        handle:
        {
            if (map != null && filename != null && filename.length() > 0) {
                // The worker keeps its own reference, since onDestroy clears the field.
                final CancellableTask saving = new CancellationFlag();
                task = saving;
                try {
                    map.save(this, filename, saving);
                    // The flag is read after save returns; if onStartCommand or onDestroy
                    // cancelled it in the meantime, CANCELLED is reported instead of SAVED.
                    if (saving.isCancelled()) {
                        bcIntent = new Intent();
                        bcIntent.setAction("cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.CANCELLED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            bcIntent.putExtras(intent.getExtras());
                        }
                        localBroadcastManager.sendBroadcast(bcIntent);
                    }
                    else {
                        bcIntent = new Intent();
                        bcIntent.setAction("cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.SAVED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            bcIntent.putExtras(intent.getExtras());
                        }
                        localBroadcastManager.sendBroadcast(bcIntent);
                    }
                    // Skips the ERROR broadcast; an IOException leaves the try without reaching
                    // this and falls through to ERROR.
                    break handle;
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            bcIntent = new Intent();
            bcIntent.setAction("cloud.lornevia.quranaymanswed.AudioCacheSaver.broadcast.ERROR");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                bcIntent.putExtras(intent.getExtras());
            }
            localBroadcastManager.sendBroadcast(bcIntent);
        }
        // Leaves the foreground state once no queued request is left; each one entered it in
        // onStartCommand already.
        synchronized (this) {
            // Example: two requests make queued 2; the first to finish leaves 1 and the
            // notification stays, the second brings it to 0 and the service leaves the foreground.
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
            // Cancel is handled here on the main thread, since the worker is busy with the current
            // save and would only see this intent afterwards.
            if (action != null && action.equals("cloud.lornevia.quranaymanswed.AudioCacheSaver.action.CANCEL")) {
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
