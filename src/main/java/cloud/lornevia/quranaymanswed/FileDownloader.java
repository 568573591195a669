package cloud.lornevia.quranaymanswed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. The data goes to
 * TO_PATH + ".part" and is moved to TO_PATH only when complete, so a cancelled or failed download
 * leaves no file behind. Each step is broadcast as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR with the request's extras attached.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key; replies copy the request's extras, so receivers read the same
     * keys.
     */
    private static final String EXTRA = "cloud.lornevia.quranaymanswed.extra.";
    private static final String ACTION_CANCEL = "cloud.lornevia.quranaymanswed.FileDownloader.action.CANCEL";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * CANCEL requests by URI, with their TIMESTAMP: a download requested before that time is
     * cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    /**
     * URI to the task now downloading it, so onStartCommand can cancel a download in progress from
     * the main thread.
     */
    private final Map<String, CancellableTask> running = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is acted on here, on the main thread, because the worker is busy with the download
     * it has to stop. It is still queued, so that its turn on the worker clears the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

            // Without a TIMESTAMP extra, the cancel covers every request made up to now.
            cancelled.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));

            final CancellableTask task = running.get(fromUri);
            if (task != null) {
                task.cancel();
            }
        }
        // Passing the cancel on queues it behind the downloads already waiting, so its own turn
        // comes after theirs.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a download still running on the worker when the service goes away.
        for (CancellableTask task : running.values()) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        // remove with the value drops the entry only if no later cancel for the same URI has
        // replaced its timestamp.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has had its turn by now.
            cancelled.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
            return;
        }

        final CancellableTask task = new CancellationFlag();
        // Registered before the cancel check, so a cancel arriving from here on reaches this task
        // through running.
        running.put(fromUri, task);

        final Long cancelTime = cancelled.get(fromUri);
        // A request without TIMESTAMP counts as time 0, so any pending cancel for its URI stops
        // it.
        if (cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0L)) {
            task.cancel();
        }

        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;

        try {
            if (!task.isCancelled()) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // 15 seconds to connect and 15 between reads, so a stalled connection ends as an
                // ERROR instead of holding the worker.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }

                final int code = connection.getResponseCode();
                // Only 200 is accepted; every other code, other 2xx codes included, ends as ERROR.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                            + ": " + fromUri);
                }

                final String type = connection.getContentType();
                final ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lower-cased and without parameters: "Text/HTML;
                // charset=utf-8" is checked as "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(
                        type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                }

                // getContentLengthLong gives -1 when the length is unknown, which becomes 0 in
                // TOTAL_BYTES.
                final long total = Math.max(connection.getContentLengthLong(), 0L);
                send(reply("DOWNLOADING", intent));
                download(connection.getInputStream(), part, total, task, intent);
            }

            // A cancel before connecting sends CANCELLED without DOWNLOADING; a cancel during the
            // copy leaves a part file, deleted here.
            if (task.isCancelled()) {
                part.delete();
                send(reply("CANCELLED", intent));
            } else {
                // A failed rename is reported as ERROR, and the catch deletes the part file.
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                send(reply("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            part.delete();
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removes only this task's entry, never one that a newer task for the same URI has
            // put.
            running.remove(fromUri, task);
        }
    }

    /**
     * Copies the body into the part file until it ends or the task is cancelled, broadcasting
     * PROGRESS at the start, at most twice a second, and at the end.
     */
    private void download(InputStream in, File part, long total, CancellableTask task,
                          Intent intent) throws IOException {
        final OutputStream out = new FileOutputStream(part);
        final byte[] buffer = new byte[16384];
        // Milliseconds from nanoTime, which does not jump when the device clock is changed.
        long bytes = 0, lastProgress = System.nanoTime() / 1000000L;
        int n;

        try {
            send(progress(intent, 0, total));
            // The cancel is checked before each read, so it takes effect within one read or one
            // read timeout.
            while (!task.isCancelled() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytes += n;

                final long now = System.nanoTime() / 1000000L;
                // At most one PROGRESS per 500 ms: with reads every 0.2 s, they go out at 0.6 s,
                // 1.2 s, 1.8 s and so on.
                if (now - lastProgress >= 500) {
                    lastProgress = now;
                    send(progress(intent, bytes, total));
                }
            }
        } finally {
            // Both streams are closed even when a read or write throws, before the IOException
            // reaches onHandleIntent.
            out.close();
            in.close();
        }

        // The final PROGRESS carries the full count, since the last timed one may lag behind it.
        if (!task.isCancelled()) {
            send(progress(intent, bytes, total));
        }
    }

    private Intent progress(Intent request, long bytes, long total) {
        return reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    private Intent reply(String event, Intent request) {
        final Intent intent = new Intent("cloud.lornevia.quranaymanswed.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replies carry all of the request's extras, so a receiver can tell which download an
        // event is about.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }
}
