/*
 * Tests playback the way a user drives it. Each test starts a fresh AppHost and the list screen
 * and records the local playback broadcasts by the word after "broadcast.". It then acts through
 * row long presses, control clicks and options-menu items. Each action helper ends with
 * host.quiet(), so service intents, the player's prepare and the main looper have run before the
 * assertions read AudioService, the cache, the notification or the row texts. Playing time moves
 * only through idle(), which advances the main looper's clock. The playlist tests destroy the
 * activity or swap the service's playlist to see how a play PendingIntent copes when the service
 * lacks the list.
 */
package cloud.lornevia.quranaymanswed;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: playback through AudioService, each job run from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private static final String PREFIX = "cloud.lornevia.quranaymanswed.";
    private AppHost host;
    private Podcast24203 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new AppHost();
        activity = host.start();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips PREFIX + "broadcast.", so the entries read STATE_CHANGED, TRACK_CHANGED
                // or ERROR.
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
            }
        }, filter);
    }

    @Test
    public void playFromContextMenuAndPlayControl() {
        choose(1, 14); // Stream
        // service() asks the host on each call, so it returns the AudioService the activity bound.
        AudioService service = service();
        assertEquals(AudioService.State.Playing, service.getPlayerState());
        assertEquals(item(1), service.getCurrentItem());
        assertEquals("Streaming", rowStatus(1));
        assertTrue(broadcasts.contains("TRACK_CHANGED") && broadcasts.contains("STATE_CHANGED"));
        assertNotNull(notification());
        // One second of looper time moves the time display to 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.stop);
        // Stopping removes the playback notification.
        assertNull(notification());
        click(R.id.play); // the play control plays the list's current track
        assertEquals(AudioService.State.Playing, service.getPlayerState());
        assertEquals(item(1), service.getCurrentItem());
    }

    @Test
    public void pauseStopPreviousNext() {
        click(R.id.play);
        AudioService service = service();
        assertEquals(item(0), service.getCurrentItem());
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getPlayerState());
        // The paused row's status text starts with "Paused"; the rest is not checked here.
        assertTrue(rowStatus(0).startsWith("Paused"));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getPlayerState());
        choose(0, 16); // Pause
        assertEquals(AudioService.State.Paused, service.getPlayerState());
        choose(0, 17); // Stop
        assertEquals(AudioService.State.Stopped, service.getPlayerState());
        click(R.id.play);
        click(R.id.next);
        assertEquals(item(1), service.getCurrentItem());
        click(R.id.prev);
        assertEquals(item(0), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, service.getPlayerState());
        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getPlayerState());
        // While the service plays another playlist, only the list's current index moves.
        service.setPlaylist(otherPlaylist());
        // The activity's own playlist is read from its private field, so the test can watch its
        // index while the service holds another list.
        Playlist ours = ReflectionHelpers.getField(activity, "playlist");
        click(R.id.next);
        // Next moves the list's index from 0 to 1, but the service, which holds another playlist,
        // stays stopped.
        assertEquals(1, ours.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, service.getPlayerState());
    }

    @Test
    public void repeatModesAreStoredAndApplied() {
        // The preferences file is PREFIX plus SoundBoardActivity, and REPEAT_MODE holds the mode's
        // name as the app writes it.
        SharedPreferences preferences = activity.getSharedPreferences(PREFIX + "SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist playlist = service().getActivePlaylist();
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        option(R.id.repeat_mode_off);
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        // From OFF, the repeat indicator goes to ONE_TRACK, and the next click goes on to
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleIndicatorAndMenuChangeThePlayOrder() {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist.playbackOrder);
        click(R.id.play);
        AudioService service = service();
        option(R.id.shuffle_mode_on);
        service.getActivePlaylist().shuffledOrder = new int[]{0, 2, 1}; // a known order, unlike list order
        // With the order {0, 2, 1}, next from item 0 goes to item 2.
        click(R.id.next);
        assertEquals(item(2), service.getCurrentItem());
        option(R.id.shuffle_mode_off);
        // With shuffle off, previous from item 2 goes to item 1 in list order.
        click(R.id.prev);
        assertEquals(item(1), service.getCurrentItem());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        AudioService service = service();
        // The last index comes from the adapter's count, not from the number of laid-out children.
        int last = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
        choose(last, 14); // OFF: the last track ends and the service stops
        // The test relies on 1.5 seconds of looper time reaching the end of the track.
        idle(1500);
        assertEquals(AudioService.State.Stopped, service.getPlayerState());
        option(R.id.repeat_mode_single);
        choose(1, 14);
        // Counting TRACK_CHANGED before and after shows that ONE_TRACK replays the same item with
        // one more track change.
        int tracks = count("TRACK_CHANGED");
        idle(1500);
        assertEquals(tracks + 1, count("TRACK_CHANGED"));
        assertEquals(item(1), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, service.getPlayerState());
        option(R.id.repeat_mode_all);
        choose(last, 14);
        idle(1500);
        // ALL_TRACKS wraps from the last row to row 0 and keeps playing.
        assertEquals(item(0), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, service.getPlayerState());
    }

    @Test
    public void resumeAndRewind() {
        AudioService service = service();
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(0, 14);
        idle(1000);
        click(R.id.pause);
        int saved = cache.getProgress(item(0).uri);
        // Pausing stores at least the one second played as the item's progress.
        assertTrue(saved >= 1000);
        assertTrue(rowStatus(0).endsWith("At 0:01"));
        click(R.id.stop);
        choose(0, 14); // plays again from the saved position
        // Playing again resumes at or after the saved position.
        assertTrue(service.getCurrentPosition() >= saved);
        choose(0, 18); // Rewind the current track
        // Rewinding the current track seeks it to under 100 ms.
        assertTrue(service.getCurrentPosition() < 100);
        idle(1000);
        choose(1, 14);
        // Switching to row 1 stores row 0's position first.
        assertTrue(cache.getProgress(item(0).uri) >= 1000);
        choose(0, 18); // Rewind another track: its saved position goes back to 0
        assertEquals(0, cache.getProgress(item(0).uri));
        assertEquals(item(1), service.getCurrentItem());
    }

    @Test
    public void goToCurrentTrack() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand to refresh item visibility, as the framework
        // would before it shows the menu.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        option(R.id.goto_current_track);
        // Chosen while hidden, the entry shows a toast and opens no screen.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        choose(1, 14);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        option(R.id.goto_current_track);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast24203_Episode.class.getName(), started.getComponent().getClassName());
        // The episode screen receives the current track's row as TRACK_INDEX.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void playIntentLoadsThePlaylistTheServiceLacks() throws Exception {
        Playlist playlist = Podcast24203_PlaylistManager.getCurrentPlaylist();
        // Destroying the activity leaves the service with no playlist, as the next assertion
        // checks.
        host.controller.pause().stop().destroy();
        host.quiet();
        assertNull(service().getActivePlaylist());
        // The pending intent for row 2 must make the service load the playlist on its own.
        Podcast24203.createPlayPendingIntent(host.app, playlist, 2, null, 1).send();
        host.quiet();
        assertNotSame(playlist, service().getActivePlaylist()); // the one the manager loaded
        assertEquals(playlist.id, service().getActivePlaylist().id);
        assertEquals(playlist.getItem(2), service().getCurrentItem());
        assertEquals(AudioService.State.Playing, service().getPlayerState());
    }

    @Test
    public void playIntentWaitsForThePlaylistTheAppExpands() throws Exception {
        Playlist playlist = Podcast24203_PlaylistManager.getCurrentPlaylist();
        // The service holds another playlist and the saved playlist JSON is deleted, so the play
        // intent has to wait for the playlist the app supplies.
        service().setPlaylist(otherPlaylist());
        assertTrue(host.app.getFileStreamPath("Podcast24203_playlist.json").delete());
        Podcast24203.createPlayPendingIntent(host.app, playlist, 2, null, 1).send();
        host.quiet();
        assertEquals(playlist.id, service().getActivePlaylist().id);
        assertEquals(playlist.getItem(2), service().getCurrentItem());
        assertEquals(AudioService.State.Playing, service().getPlayerState());
    }

    @Test
    public void episodeThatFailsToPrepare() {
        // Points row 0 at a file the server lacks. The host cannot read it, so it fails that
        // source's prepare with an I/O error.
        item(0).uri = "http://localhost:" + AppHost.EPISODE_PORT + "/episodes/missing.mp3";
        choose(0, 14);
        assertTrue(broadcasts.contains("ERROR"));
        // The track title shows the error string with the item's title filled in.
        assertEquals(activity.getString(R.string.audio_service_error_playing, item(0).title), text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service().getPlayerState());
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** The podcast's playlist under another id. */
    private Playlist otherPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.assetPath = "Podcast24203/podcast_playlist_647203_409637_24203";
        Playlist other = builder.build();
        other.id = "other";
        return other;
    }

    /** Long-presses the row and chooses the entry of that group from the context menu the app fills. */
    private void choose(int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick opens the context menu the activity fills, and the window keeps it in
        // mContextMenu.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        Menu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.quiet();
                return;
            }
        }
        // The message names the missing group, so a change to the menu is easy to spot.
        fail("no context menu entry " + group);
    }

    private void option(int id) {
        // Items come from the shadow's options menu, so no menu has to be shown on screen.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.quiet();
    }

    private int count(String broadcast) {
        int count = 0;
        for (String b : broadcasts) {
            count += b.equals(broadcast) ? 1 : 0;
        }
        return count;
    }

    private AudioItem item(int row) {
        // Items are read through the adapter by position, so rows that are not laid out can be
        // read too.
        return ((PodcastAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.quiet();
    }

    private void idle(long millis) {
        // idleFor advances the main looper's clock and runs whatever falls due; quiet() then
        // settles the services and workers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.quiet();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String rowStatus(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // laid-out rows can be read.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.podcast_row_status)).getText().toString();
    }

    private android.app.Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is showing.
        return shadowOf(manager).getNotification(R.id.audio_service_notification);
    }
}
