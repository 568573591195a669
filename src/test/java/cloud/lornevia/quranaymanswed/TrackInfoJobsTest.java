/*
 * Robolectric tests for the list screen's per-item actions and for SetRingtoneService. trackInfo()
 * starts a fresh list screen, picks the group 6 context item, checks that a progress dialog and
 * then an info dialog show, and returns the info dialog's field texts. The first test uses a
 * playlist with a remote file, a bundled file and a live stream added; later tests use the
 * playlist AppHost provides. Share and set-as-sound are checked through the started intents, the
 * dialogs shown and the broadcasts the ringtone service sends.
 */
package cloud.lornevia.quranaymanswed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    /**
     * Base URL of the episode files the tests read; tests append file names such as
     * "episode2.mp3".
     */
    private static final String EPISODES = "http://localhost:48203/episodes/";
    /**
     * Prefix shared by SetRingtoneService's intent extras and broadcast actions.
     */
    private static final String SET_RINGTONE = "cloud.lornevia.quranaymanswed.SetRingtoneService.";

    private static boolean select(Podcast24203 activity, int group, int index) {
        // The index doubles as the item id, and the group picks which action the screen runs; the
        // return value is whether the screen handled it.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Any visibility other than VISIBLE gives null, so hidden fields are told apart from empty
        // ones.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * On a fresh list screen (Robolectric's showDialog calls onPrepareDialog only when it creates the dialog),
     * selects track information for the item: the progress dialog shows, then the info dialog, whose shown
     * fields it gives, null for a hidden one.
     */
    private static String[] trackInfo(AppHost host, int index) {
        select(host.start(), 6, index);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Running the pending lookup must replace the progress dialog with the info dialog.
        host.quiet();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return new String[]{text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)};
    }

    @Test
    public void trackInformationReadsTagsOrStreamStatusAndCancels() throws Exception {
        AppHost host = new AppHost();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.assetPath = "Podcast24203/podcast_playlist_647203_409637_24203";
        Playlist playlist = builder.build();
        // The expected fields below line up with these three items in order: a remote file with a
        // description, a bundled file without one, and a live stream.
        playlist.items.add(new AudioItem(EPISODES + "episode2.mp3", "Remote", "Told remotely.", null, null, null, TrackType.AUDIO_FILE));
        playlist.items.add(new AudioItem("bundled.mp3", "Asset", null, null, null, null, TrackType.AUDIO_FILE));
        playlist.items.add(new AudioItem("http://localhost:48203/stream", "Live", "", null, null, null, TrackType.LIVE_STREAM));
        // Set before any screen starts, so each host.start() in trackInfo shows this playlist.
        Podcast24203_PlaylistManager.setCurrentPlaylist(playlist);

        assertArrayEquals(new String[]{"Episode 2", "Lornevia Podcast", "Lornevia Podcast", "2026", null, "Told remotely."},
                trackInfo(host, 0));
        // A null item description must leave the description field hidden, so it reads as null.
        assertArrayEquals(new String[]{"Bundled Episode", "Lornevia Podcast", "Lornevia Podcast", "2026", null, null},
                trackInfo(host, 1));
        // Taken from the platform so the multi-line texts compare equal on any system.
        String nl = System.getProperty("line.separator");
        // For the live stream the title joins the item title and the stream's title with a blank
        // line, the status field holds one line per figure, and the tag fields stay hidden.
        assertArrayEquals(new String[]{"Live" + nl + nl + "Morning Recitation", null, null, null,
                        "Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7" + nl
                                + "Max listeners: 100" + nl + "Bitrate: 32 kbps", null},
                trackInfo(host, 2));

        // Cancelling the progress dialog cancels the lookup, even one whose result is already on its way.
        List<Runnable> held = new ArrayList<>();
        // Background work of the lookup is held in the list instead of running, so the dialog can
        // be cancelled before any result exists.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Podcast24203 activity = host.start();
        select(activity, 6, 0);
        TrackInfoTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The held work runs only after the cancel, so its result arrives late; the task must
        // still end cancelled and no new dialog may appear.
        held.forEach(Runnable::run);
        host.quiet();
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    private static String share(Podcast24203 activity) {
        // The share item must be handled and start a plain-text ACTION_SEND, whose EXTRA_TEXT is
        // returned.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDescribesTheListsTrackOrWhatThePlayerPlays() throws Exception {
        AppHost host = new AppHost();
        Podcast24203 activity = host.start();
        // The group 4 item is handled but must start no activity.
        assertTrue(select(activity, 4, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(activity, 15, 1);
        host.quiet();
        assertEquals("Listening to Episode 2: Listening Slowly " + EPISODES + "episode2.mp3", share(activity));
        // After the stop button, the share text must gain the parenthesised name seen in the
        // second expectation.
        activity.findViewById(R.id.stop).performClick();
        host.quiet();
        assertEquals("Listening to Episode 2: Listening Slowly (Evening Recitations) " + EPISODES + "episode2.mp3",
                share(activity));
    }

    private static void setAsSound(Context context, AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SET_RINGTONE + "AUDIO_ITEM", item);
        intent.putExtra(SET_RINGTONE + "AUDIO_FOLDER", folder);
        intent.putExtra(SET_RINGTONE + "RINGTONE_TYPE", type);
        context.startService(intent);
    }

    @Test
    public void setAsSoundIsOffAndSetRingtoneServiceMakesTheDefaultSound() throws Exception {
        AppHost host = new AppHost();
        Podcast24203 activity = host.start();
        // Groups 1 to 3 must each be handled yet show no dialog, request no permission and start
        // no service.
        for (int group = 1; group <= 3; group++) {
            assertTrue(select(activity, group, 0));
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(host.app).peekNextStartedService());

        List<String> told = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SET_RINGTONE + "RINGTONE_SET");
        filter.addAction(SET_RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction().substring(SET_RINGTONE.length()));
            }
        }, filter);
        Playlist playlist = Podcast24203_PlaylistManager.getCurrentPlaylist();
        // The first item must be set as the notification sound; the missing remote file sent next,
        // as the alarm, must fail.
        setAsSound(activity, playlist.getItem(0), playlist.audioFolder, RingtoneManager.TYPE_NOTIFICATION);
        setAsSound(activity, new AudioItem(EPISODES + "missing.mp3", "Missing", null, null, null, null, TrackType.AUDIO_FILE),
                playlist.audioFolder, RingtoneManager.TYPE_ALARM);
        host.quiet();

        // One broadcast per request, in the order they were sent.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), told);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = activity.getContentResolver().openInputStream(sound)) {
            // The new default notification sound must read back byte for byte as episode1.mp3 from
            // AppHost.EPISODE_DIR.
            assertArrayEquals(Files.readAllBytes(new File(AppHost.EPISODE_DIR, "episode1.mp3").toPath()), copy.readAllBytes());
        }
        // The failed request must leave the default alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
