/*
 * Robolectric tests for the playlist manager service and the screens that show its playlist: the
 * episode list, the episode screen, the preferences screen and the scrim layouts. setUp registers
 * a local broadcast receiver that records each manager broadcast as "ACTION STATUS" in answers.
 * Each test starts the app through AppHost, drives it with menu items, clicks or direct service
 * intents, and runs pending work with host.quiet() before comparing answers and the shown rows.
 * restart() tears the screen down and clears the static current playlist, so the next start must
 * load or expand the playlist again. The saved playlist file is read and rewritten directly to
 * force the stale, unreadable and blocked-load cases.
 */
package cloud.lornevia.quranaymanswed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the episode list, the playlist manager, the episode screen, the preferences and the scrim layouts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private static final String FILE = "Podcast24203_playlist.json";
    /**
     * Prefix of every broadcast action the receiver records; it is cut off, so
     * "…broadcast.PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = Podcast24203_PlaylistManager.ACTION_PREFIX + "broadcast.";
    private static final List<String> TITLES = Arrays.asList("Episode 1: Opening the Series",
            "Episode 2: Listening Slowly", "Episode 3: Questions from Listeners");
    /** The manager's answers as "ACTION STATUS". */
    private final List<String> answers = new ArrayList<>();
    /**
     * Built again for each test in setUp; its app context is used both for the receiver and for
     * starting the manager service.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category
        // too, while an intent with no categories matches either way, so adding it lets both kinds
        // reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Podcast24203_PlaylistManager.EXTRA_STATUS);
                // The status extra is optional: a PLAYLIST_NOT_LOADED broadcast with status
                // NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND", and one without a status
                // stays "PLAYLIST_SAVED".
                answers.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheBundledPlaylistAndSavesIt() throws Exception {
        Podcast24203 activity = host.start();
        // No saved file exists on a first start, so loading fails with NOT_FOUND and the bundled
        // playlist is expanded and then saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        assertEquals(PlaylistStatus.SAVED, Podcast24203_PlaylistManager.readStatus(activity));
        assertEquals(3, new JSONObject(saved()).getJSONArray("items").length());
        assertEquals(TITLES, rows(activity));
    }

    @Test
    public void nextStartWithinADayLoadsTheSavedPlaylist() throws Exception {
        host.start();
        Podcast24203 activity = restart();
        // restart() clears answers, so these are only the second start's broadcasts: the saved
        // file loads, and a save still follows.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), answers);
        assertEquals(TITLES, rows(activity));
    }

    @Test
    public void staleOrUnreadableSavedPlaylistIsExpandedAgain() throws Exception {
        host.start();
        // 25 × 3600 × 1000 = 90,000,000 ms, one hour past a day, so this saved copy must be
        // reported as STALE on the next start.
        String stale = new JSONObject(saved()).put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString();
        Files.write(savedFile().toPath(), stale.getBytes(StandardCharsets.UTF_8));
        Podcast24203 activity = restart();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        assertEquals(TITLES, rows(activity));

        // A truncated JSON array that cannot be parsed, which must give ERROR_LOADING rather than
        // STALE or NOT_FOUND.
        Files.write(savedFile().toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        activity = restart();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        assertEquals(TITLES, rows(activity));
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrExpandingFailed() throws Exception {
        Podcast24203 activity = host.start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        answers.clear();
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
        // Refresh expands the toolbar's action view as a progress indicator; it must stay open
        // until quiet() lets the expand finish.
        assertTrue(toolbar.hasExpandedActionView());
        host.quiet();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        assertFalse(toolbar.hasExpandedActionView());

        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // Broadcasts built by error() stand in for the manager's own: ERROR_SAVING must leave the
        // progress shown, and only ERROR_EXPANDING closes it.
        broadcasts.sendBroadcast(error(PlaylistStatus.ERROR_SAVING));
        ShadowLooper.idleMainLooper();
        assertTrue(toolbar.hasExpandedActionView());
        broadcasts.sendBroadcast(error(PlaylistStatus.ERROR_EXPANDING));
        ShadowLooper.idleMainLooper();
        assertFalse(toolbar.hasExpandedActionView());
    }

    @Test
    public void managerCancelsRunningJobsAndReportsErrors() throws Exception {
        Podcast24203 activity = host.start();
        assertTrue(Podcast24203_PlaylistManager.hasPlaylist(activity));
        assertTrue(Podcast24203_PlaylistManager.isSaved(activity));
        assertFalse(Podcast24203_PlaylistManager.isBusy(activity));
        answers.clear();
        // Three jobs that must each fail: a save with an empty file name, a save with no current
        // playlist, and an expand; each answers on the ERROR action with its status.
        send(Podcast24203_PlaylistManager.ACTION_SAVE, "");
        Podcast24203_PlaylistManager.setCurrentPlaylist(null);
        send(Podcast24203_PlaylistManager.ACTION_SAVE, FILE);
        send(Podcast24203_PlaylistManager.ACTION_EXPAND, FILE);
        host.quiet();
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), answers);
        // After the failed jobs the manager reports neither a playlist nor a saved one.
        assertFalse(Podcast24203_PlaylistManager.hasPlaylist(activity));
        assertFalse(Podcast24203_PlaylistManager.isSaved(activity));

        // A load that waits for its file's data runs until CANCEL arrives.
        File file = savedFile();
        byte[] content = Files.readAllBytes(file.toPath());
        Files.delete(file.toPath());
        // The saved file is swapped for a named pipe of the same name, so the load job's read
        // blocks until a writer opens the pipe, keeping the manager busy long enough to send
        // CANCEL.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        answers.clear();
        host.app.startService(Podcast24203_PlaylistManager.createLoadIntent(host.app, FILE));
        host.deliverServiceIntents();
        Thread worker = worker();
        // Polls up to 1000 times at 5 ms, about five seconds, for the worker thread to start the
        // blocked load.
        for (int i = 0; i < 1000 && !Podcast24203_PlaylistManager.isBusy(activity); i++) {
            Thread.sleep(5);
        }
        assertTrue(Podcast24203_PlaylistManager.isBusy(activity));
        send(Podcast24203_PlaylistManager.ACTION_CANCEL, null);
        // CANCEL is delivered while the worker is still blocked, so it has to be seen by the load
        // before it finishes.
        host.deliverServiceIntents();
        // Writing to the pipe blocks until the load opens it for reading; running it on a daemon
        // thread keeps a stuck write from holding the test JVM.
        Thread writer = new Thread(() -> {
            try {
                Files.write(file.toPath(), content);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        // Waits up to five seconds for the load to return, after which the pipe is removed so
        // later runs find no special file.
        worker.join(5000);
        Files.delete(file.toPath());
        host.quiet();
        // The cancelled load must report only CANCELLED_LOADING, with no PLAYLIST_LOADED before
        // it.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), answers);
        assertFalse(Podcast24203_PlaylistManager.isBusy(activity));
    }

    @Test
    public void tappingARowOpensItsEpisode() throws Exception {
        Podcast24203 activity = host.start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The second row, so the started intent must carry TRACK_INDEX 1 and the episode screen
        // must show the second title.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast24203_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        Podcast24203_Episode episode = Robolectric.buildActivity(Podcast24203_Episode.class, opened).setup().get();
        assertEquals(TITLES.get(1), ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("A calm recitation, with notes on pacing and pauses.",
                ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
    }

    @Test
    public void preferencesStoreTheDefaultPlayMode() throws Exception {
        Podcast24203 activity = host.start();
        activity.onOptionsItemSelected(menuItem(activity, R.id.preferences));
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // callChangeListener stands in for a user's choice: the value is stored only if the
        // preference's listener accepts it, and the summary must follow the new value.
        if (playMode.callChangeListener("DOWNLOAD_AND_PLAY")) {
            playMode.setValue("DOWNLOAD_AND_PLAY");
        }
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
        // The Up item must finish the preferences screen.
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void scrimLayoutsDrawTheStripsOverTheInsets() throws Exception {
        Podcast24203 activity = host.start();
        activity.onOptionsItemSelected(menuItem(activity, R.id.preferences));
        Activity preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        for (Activity screen : Arrays.asList(activity, preferences)) {
            View decor = screen.getWindow().getDecorView();
            View scrimLayout = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // With no insets applied, drawing must paint no strips in the scrim colour.
            assertEquals(Arrays.asList(), scrims(decor));
            // Insets left 10, top 20, right 30, bottom 40 must give a full-width top strip 20 high
            // and bottom strip 40 high, plus side strips 10 and 30 wide filling only the height
            // between them.
            scrimLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
            int w = scrimLayout.getWidth();
            int h = scrimLayout.getHeight();
            assertEquals(Arrays.asList(new Rect(0, 0, w, 20), new Rect(0, h - 40, w, h), new Rect(0, 20, 10, h - 40),
                    new Rect(w - 30, 20, w, h - 40)), scrims(decor));
        }
    }

    /** The strips in the scrim colour that drawing the view paints. */
    private static List<Rect> scrims(View view) {
        List<Rect> strips = new ArrayList<>();
        // Only drawRect(Rect, Paint) calls are recorded, on a canvas sized to the view; super
        // still draws so the view paints normally.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                if (paint.getColor() == 0x44000000) {
                    // A copy is stored so the recorded strip keeps its bounds whatever later
                    // happens to the Rect passed in.
                    strips.add(new Rect(rect));
                }
                super.drawRect(rect, paint);
            }
        });
        return strips;
    }

    /**
     * The file extra may be null or empty; the manager receives it as given.
     */
    private void send(String action, String file) {
        host.app.startService(new Intent(action, null, host.app, Podcast24203_PlaylistManager.class)
                .putExtra(Podcast24203_PlaylistManager.EXTRA_FILENAME, file));
    }

    /** The thread on which the running manager handles its jobs. */
    private Thread worker() {
        // Reads the manager's mServiceLooper field by reflection; the thread of that looper is the
        // one that runs its jobs, which the cancel test joins on.
        return ReflectionHelpers.<Looper>getField(host.service(Podcast24203_PlaylistManager.class), "mServiceLooper").getThread();
    }

    private static Intent error(PlaylistStatus status) {
        // Carries CATEGORY_DEFAULT and the status name, the same shape the receiver in setUp
        // reads.
        return new Intent(Podcast24203_PlaylistManager.BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Podcast24203_PlaylistManager.EXTRA_STATUS, status.name());
    }

    /** Closes the app and starts it in a new process: the manager holds no playlist then. */
    private Podcast24203 restart() {
        // The screen goes through pause, stop and destroy, and quiet() runs whatever work that
        // leaves before the static playlist is cleared.
        host.controller.pause().stop().destroy();
        host.quiet();
        Podcast24203_PlaylistManager.setCurrentPlaylist(null);
        // Clearing here keeps shutdown broadcasts out of the next start's answers.
        answers.clear();
        return host.start();
    }

    private File savedFile() {
        // The playlist file in the app's private files directory, where the manager saves it under
        // FILE.
        return host.app.getFileStreamPath(FILE);
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static List<String> rows(Podcast24203 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only child views the RecyclerView has laid out are read, which for these tests is every
        // episode.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppStart.text(list.getChildAt(i)));
        }
        return rows;
    }
}
