package cloud.lornevia.quranaymanswed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map named by FILENAME from the app's files dir on the worker thread, registers
 * it with AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE) attached.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * This is volatile because onDestroy reads it on the main thread while the worker thread sets
     * it.
     */
    private volatile CancellableTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running notices the flag and ends as CANCELLED.
        final CancellableTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.FILENAME");
        String result = "ERROR";

        // A missing or empty name skips loading and broadcasts ERROR.
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap();
            final CancellableTask flag = new CancellationFlag();
            task = flag;
            try {
                map.load(this, filename, flag);
                // A cancelled load leaves the new map unfilled, so it is not registered.
                if (flag.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // Any other read failure leaves the result as ERROR.
                e.printStackTrace();
            }
            task = null;
        }

        final Intent bcIntent = new Intent(
                "cloud.lornevia.quranaymanswed.AudioCacheLoader.broadcast." + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can tell which file and which merge option
        // this reply is for.
        bcIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(bcIntent);
    }
}
