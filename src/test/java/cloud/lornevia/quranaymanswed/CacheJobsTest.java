/*
 * Tests the audio cache end to end under AppHost. Each test builds a fresh host, launches the list
 * screen through start(), and then drives AudioCacheService, AudioCacheSaver and FileDownloader
 * with intents or direct calls. It then calls host.quiet(), so queued service intents, worker
 * loopers and tasks have finished before the assertions run. Broadcasts are captured by receivers
 * on LocalBroadcastManager, and saved cache files are read back into a separate AudioCacheMap. To
 * act while a worker is running, tests use latches: one blocks the downloader's looper, and
 * AudioCacheMap subclasses wait before they save. Episodes come from the host's local server at
 * BASE, and URLs that are missing, not audio, or on another port make the downloads fail.
 */
package cloud.lornevia.quranaymanswed;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Action and extra names are this package prefix plus a suffix, as cacheAction, save and
     * record build them.
     */
    private static final String X = "cloud.lornevia.quranaymanswed.";
    /**
     * Same port as AppHost.EPISODE_PORT, where the host's server serves the files of
     * AppHost.EPISODE_DIR under /episodes/.
     */
    private static final String BASE = "http://localhost:48203/episodes/";
    private static final String EP1 = BASE + "episode1.mp3", EP2 = BASE + "episode2.mp3", EP3 = BASE + "episode3.mp3";

    private AppHost host;
    private Podcast24203 activity;
    private AudioCacheService cache;

    /** A new process: the registry of cache maps and the broadcast manager are static. */
    @Before
    public void newProcess() throws Exception {
        // The constructor clears LocalBroadcastManager's instance and the cacheMaps registry, so
        // receivers and cache maps from an earlier test cannot see this test's broadcasts or
        // files.
        host = new AppHost();
    }

    private void start() {
        activity = host.start();
        // host.service returns the instance the activity bound, if there is one, so the test
        // drives the same AudioCacheService the screen uses.
        cache = host.service(AudioCacheService.class);
    }

    /** Records the cache service's broadcasts for one URI: the action's last word, and a status change's status. */
    private List<String> record(String uri) {
        List<String> events = new ArrayList<>();
        IntentFilter filter = filter(X + "AudioCache.broadcast.STATUS_CHANGE");
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot: X + "AudioCache.broadcast.DOWNLOADED" becomes
                // "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(X + "extra.STATUS");
                // A broadcast counts when its FROM_URI or FILE extra names this URI. Any ERROR
                // counts regardless, so a failure whose extras lack the URI is still recorded.
                if (uri.equals(intent.getStringExtra(X + "extra.FROM_URI")) || uri.equals(intent.getStringExtra(X + "extra.FILE"))
                        || action.equals("ERROR")) {
                    // A broadcast that carries a STATUS extra is recorded by that status, such as
                    // QUEUED, instead of by its action word.
                    events.add(status != null ? status : action);
                }
            }
        }, filter);
        return events;
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An IntentFilter must hold every category the intent carries, so adding CATEGORY_DEFAULT
        // matches intents that have it as well as intents that have no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent cacheAction(String action) {
        // The explicit component lets deliverServiceIntents take the class straight from the
        // intent, without resolving the action through the package manager.
        return new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private Intent save(String file) {
        // FILENAME names the registered cache map, and the saver writes it to a file of the same
        // name, as the second.dat check below shows.
        return new Intent(host.app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", file);
    }

    /** A map whose save first runs the step on the saver's worker, so that the test can act while a save runs. */
    private static AudioCacheMap savingAfter(Callable<?> step) {
        return new AudioCacheMap() {
            @Override
            public synchronized void save(Context context, String file, CancellableTask task) throws IOException {
                try {
                    // step runs on whatever thread calls save, here the saver's worker. A checked
                    // exception from it is wrapped, so the save fails without writing.
                    step.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                super.save(context, file, task);
            }
        };
    }

    /** The looper of an IntentService's worker thread. */
    private static Looper worker(IntentService service) {
        // mServiceLooper is the private looper of IntentService's worker thread, where
        // onHandleIntent runs, so anything posted to it is queued ahead of later intents.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    private AudioCacheMap saved(String file) throws Exception {
        // A new map loaded straight from the file shows what reached disk, not the service's
        // in-memory state.
        AudioCacheMap map = new AudioCacheMap();
        map.load(host.app, file, new CancellationFlag());
        return map;
    }

    @Test
    public void downloadIntentBringsTheEpisodeIntoTheCache() throws Exception {
        start();
        List<String> events = record(EP1);
        List<CharSequence> notified = new ArrayList<>();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification text is read as each PROGRESS broadcast arrives, so the check
                // covers every progress update, not only the last.
                notified.add(shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText());
            }
        }, filter(X + "FileDownloader.broadcast.PROGRESS"));

        // Under Robolectric, startService only queues the intent; host.quiet() delivers it and
        // waits for the download worker.
        host.app.startService(cacheAction("DOWNLOAD").putExtra(X + "extra.FROM_URI", EP1));
        host.quiet();

        // record() adds statuses and action words alike, so a state reported both ways appears
        // twice in this list.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events);
        assertTrue(notified.size() > 0);
        // Every captured notification text must be the file name, not just one of them.
        assertEquals(Collections.nCopies(notified.size(), "episode1.mp3"), notified);
        File file = new File(cache.getCacheDirectory(), "episode1.mp3");
        // Byte-for-byte equal to the served file, so the download is complete and unaltered.
        assertArrayEquals(Files.readAllBytes(new File(AppHost.EPISODE_DIR, "episode1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(cache.isAvailable(EP1));
        // The new entry is also in audio_cache.dat on disk, not only in memory.
        assertTrue(saved("audio_cache.dat").hasFile(EP1));
    }

    @Test
    public void downloadRepeatsAndFailures() throws Exception {
        start();
        cache.downloadFile(EP1, false);
        host.quiet();
        // Recording starts after the first download, so only the repeat's broadcasts are checked.
        List<String> events = record(EP1);
        // downloadFile still returns true for a file that is already cached; the service answers
        // READY and ALREADY_IN_CACHE instead of downloading again.
        assertTrue(cache.downloadFile(EP1, false));
        host.quiet();
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), events);

        // Three failing sources: an HTML page, a file the server lacks, and port 1 on localhost
        // instead of the episode port.
        for (String url : new String[]{BASE + "notice.html", BASE + "missing.mp3", "http://localhost:1/episode2.mp3"}) {
            events = record(url);
            assertTrue(cache.downloadFile(url, false));
            host.quiet();
            assertEquals(url, CacheItem.Status.ERROR, cache.getStatus(url));
            // Only the last event is checked, because the earlier events depend on how far each
            // download got before it failed.
            assertEquals(url, "ERROR", events.get(events.size() - 1));
            assertFalse(cache.isAvailable(url));
        }
        // The failures leave no partial file behind; only the earlier download is in the cache
        // directory.
        assertArrayEquals(new String[]{"episode1.mp3"}, new File(cache.getCacheDirectory()).list());

        // With no active network, downloadFile returns false at once, queues no service intent and
        // leaves the status at NONE.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(EP2, false));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(CacheItem.Status.NONE, cache.getStatus(EP2));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        start();
        AudioService audio = host.service(AudioService.class);
        // AUTOPLAY_INTENT carries the pending intent that plays row 1 of the service's active
        // playlist once the download has finished.
        host.app.startService(cacheAction("DOWNLOAD").putExtra(X + "extra.FROM_URI", EP2)
                .putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", Podcast24203.createPlayPendingIntent(
                        activity, audio.getActivePlaylist(), 1, "Episode 2", RequestCodeGenerator.next())));
        host.quiet();

        // The player ends up on the downloaded copy, so isStreaming is false and the cache marks
        // the item PLAYING.
        assertEquals(AudioService.State.Playing, audio.getPlayerState());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertEquals(CacheItem.Status.PLAYING, cache.getStatus(EP2));
    }

    @Test
    public void cancelStopsTheDownload() {
        start();
        // The downloader's worker is busy until the cancel is in, as with a longer download.
        CountDownLatch cancelIn = new CountDownLatch(1);
        // The wait is posted to the worker's looper ahead of the download intent. The five-second
        // timeout keeps a broken run from hanging.
        new Handler(worker(host.service(FileDownloader.class))).post(() -> {
            try {
                cancelIn.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        cache.downloadFile(EP1, false);
        // The context item of group 13 goes through the activity's own handler, as a choice from
        // the list's menu would.
        activity.onContextItemSelected(new RoboMenuItem(0) {{ setGroupId(13); }});
        // Only the service intents are delivered here, not quiet(), so the cancel arrives while
        // the worker is still blocked.
        host.deliverServiceIntents();
        cancelIn.countDown();
        host.quiet();

        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(EP1));
        assertFalse(cache.isAvailable(EP1));
        // After the cancel, the cache service has left the foreground and its download
        // notification is gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        assertArrayEquals(new String[0], new File(cache.getCacheDirectory()).list());
    }

    @Test
    public void deleteFromTheContextMenuRemovesTheFile() {
        start();
        cache.downloadFile(EP1, false);
        host.quiet();
        File file = new File(cache.getFilePath(EP1));
        assertTrue(file.exists());

        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu lets the first row fill the menu as a long press would, without
        // showing it.
        list.getChildAt(0).createContextMenu(menu);
        MenuItem delete = null;
        // The loop keeps the last item of group 19; if the menu has none, delete stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 19) {
                delete = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(delete);
        host.quiet();

        assertFalse(file.exists());
        // Deleting the file returns the entry to READY instead of removing it.
        assertEquals(CacheItem.Status.READY, cache.getStatus(EP1));
        assertFalse(cache.isAvailable(EP1));
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachePersistsThroughSaverLoaderAndUpdater() throws Exception {
        // A cache under the name Podcast24203_cache.dat that holds only a progress of 4000 for
        // EP3.
        AudioCacheMap old = new AudioCacheMap();
        old.setProgress(EP3, 4000);
        old.save(host.app, "Podcast24203_cache.dat", new CancellationFlag());
        start();
        // On start, the service merges that file into its cache and deletes it, so the progress
        // survives while the file is gone.
        assertEquals(4000, cache.getProgress(EP3));
        assertFalse(host.app.getFileStreamPath("Podcast24203_cache.dat").exists());
        cache.mergeAndDelete("missing_cache.dat");
        host.quiet();
        cache.mergeAndDelete("missing_cache.dat"); // remembered as not found: no second load
        // No intent was queued, so the name already found missing is not loaded again.
        assertNull(shadowOf(host.app).peekNextStartedService());

        File dat = host.app.getFileStreamPath("audio_cache.dat");
        // With ONLY_IF_CHANGED this save still writes, because the merged progress has not yet
        // been saved.
        host.app.startService(cacheAction("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.quiet();
        assertEquals(4000, saved("audio_cache.dat").getProgress(EP3));
        assertTrue(dat.delete());
        // Nothing has changed since the last save, so an ONLY_IF_CHANGED save writes nothing and
        // the deleted file stays missing.
        host.app.startService(cacheAction("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.quiet();
        assertFalse(dat.exists());

        // A change made after the saver wrote, and before its reply, is saved by the next such save.
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        host.app.startService(cacheAction("SAVE_CACHE"));
        host.deliverServiceIntents();
        // The saver leaves the foreground after its write, so the loop waits until the write is
        // done before making the change.
        while (!shadowOf(saver).isForegroundStopped()) {
            Thread.sleep(1);
        }
        Thread.sleep(2);
        cache.setStatus(EP2, CacheItem.Status.STOPPED);
        host.quiet();
        host.app.startService(cacheAction("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.quiet();
        // The status set after the write reached disk, so that write did not mark the later change
        // as already saved.
        assertEquals(CacheItem.Status.STOPPED, saved("audio_cache.dat").getStatus(EP2));

        cache.downloadFile(EP1, false);
        cache.selectCache("other_cache.dat"); // the download ends for a cache file that is no longer current
        host.quiet();
        // The download that finished after the switch is still recorded in audio_cache.dat, the
        // file it started under.
        assertTrue(saved("audio_cache.dat").hasFile(EP1));
        assertEquals(CacheItem.Status.DOWNLOADED, saved("audio_cache.dat").getStatus(EP1));

        // Clearing the static registry makes the new service start with no cached maps, as a new
        // process would.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache("audio_cache.dat");
        host.quiet();
        // Both the downloaded file and the merged progress come back from disk.
        assertTrue(fresh.isAvailable(EP1));
        assertEquals(4000, fresh.getProgress(EP3));
    }

    @Test
    public void listScreenStartMendsTheCacheState() throws Exception {
        // Saved state to check on start: EP1 marked downloaded with no file on disk, EP2
        // DOWNLOADED with its file copied in, and EP3 left PLAYING.
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(EP1, "episode1.mp3");
        map.setDownloaded(EP1, true);
        map.setPath(EP2, "episode2.mp3");
        map.setStatus(EP2, CacheItem.Status.DOWNLOADED);
        map.setStatus(EP3, CacheItem.Status.PLAYING);
        map.save(host.app, "audio_cache.dat", new CancellationFlag());
        // mkdirs creates the cache directory, which may not exist before the app has run.
        new File(map.getDirectory()).mkdirs();
        Files.copy(new File(AppHost.EPISODE_DIR, "episode2.mp3").toPath(), new File(map.getDirectory(), "episode2.mp3").toPath());

        start();

        // EP1's file is missing, so it is not available although it is marked downloaded; EP2's
        // copied file makes EP2 available.
        assertFalse(cache.isAvailable(EP1));
        assertTrue(cache.isAvailable(EP2));
        // Nothing plays in a new process, so the saved PLAYING is read back as STOPPED.
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(EP3));
    }

    @Test
    public void saverKeepsTheForegroundForQueuedSavesAndReportsACancel() throws Exception {
        start();
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        CountDownLatch secondQueued = new CountDownLatch(1);
        List<Boolean> foregroundDuringSecond = new ArrayList<>();
        // first.dat's save blocks until the second intent has been delivered, so the saver has a
        // second save queued while the first runs.
        AudioCacheService.registerCacheMap("first.dat", savingAfter(() -> secondQueued.await(5, TimeUnit.SECONDS)));
        // second.dat's save records whether the saver is still in the foreground when its turn
        // comes.
        AudioCacheService.registerCacheMap("second.dat",
                savingAfter(() -> foregroundDuringSecond.add(!shadowOf(saver).isForegroundStopped())));
        host.app.startService(save("first.dat"));
        host.app.startService(save("second.dat"));
        host.deliverServiceIntents();
        secondQueued.countDown();
        host.quiet();
        // Exactly one entry, and it is true: the foreground was kept for the queued second save.
        assertEquals(Collections.singletonList(true), foregroundDuringSecond);
        assertTrue(host.app.getFileStreamPath("second.dat").exists());

        // A cancel destroys the saver while its worker saves: the worker still reports CANCELLED.
        List<String> replies = new ArrayList<>();
        IntentFilter filter = filter(X + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction(X + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(X + "AudioCacheSaver.broadcast.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        CountDownLatch saving = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // third.dat's save signals that it has begun, then waits for the cancel.
        AudioCacheService.registerCacheMap("third.dat", savingAfter(() -> {
            saving.countDown();
            return cancelled.await(5, TimeUnit.SECONDS);
        }));
        // The instance is kept before the cancel, because its worker thread is joined below after
        // the service is destroyed.
        AudioCacheSaver cancelledSaver = host.service(AudioCacheSaver.class);
        host.app.startService(save("third.dat"));
        host.deliverServiceIntents();
        // The cancel is sent only once the save is under way.
        assertTrue(saving.await(5, TimeUnit.SECONDS));
        host.app.startService(new Intent(X + "AudioCacheSaver.action.CANCEL", null, host.app, AudioCacheSaver.class));
        host.deliverServiceIntents();
        cancelled.countDown();
        // Joining the worker thread, bounded at five seconds, makes sure its reply has been sent
        // before the replies are checked.
        worker(cancelledSaver).getThread().join(5000);
        host.quiet();
        // Only CANCELLED was broadcast, with no SAVED, and third.dat was never written.
        assertEquals(Collections.singletonList("CANCELLED"), replies);
        assertFalse(host.app.getFileStreamPath("third.dat").exists());
    }
}
