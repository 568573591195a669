/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, pause, download, share or
 * set them as phone sounds, working through two bound services and a playlist manager service.
 * onStart binds AudioService and AudioCacheService and registers four local broadcast receivers,
 * and onStop undoes all of it, so the service fields may be null when other callbacks run. The
 * playlist is loaded or expanded by Podcast24203_PlaylistManager, which hands it back through a
 * static getter plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; it is then synced with the
 * player, put in the adapter and checked against storage by LoadCacheStateTask. Context menu
 * entries carry the action as group id and the row index as item id, and onContextItemSelected
 * dispatches on them. Setting a sound needs write-settings access first and storage permission
 * second, with the pending sound type and row held in fields across the dialogs and results.
 */
package cloud.lornevia.quranaymanswed;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

// This is the main Podcast activity  It lists all the episodes in the podcast
public class Podcast24203 extends AndromoActivity implements View.OnClickListener,
        PodcastAdapter.OnItemSelectedListener, PodcastAdapter.OnCreateItemContextMenuListener {
    /**
     * One static helper shared by every instance; it is only asked here whether the parent
     * activity can be reached, in isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Obtained in onCreate. onStart registers the four receivers with it and onStop unregisters
     * them, so service and manager broadcasts reach this screen only between start and stop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches. It picks the activity title used as the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound, or
     * -1 for none. It doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound was asked for.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row waiting to become a sound; it is set together with pendingRingtoneType and
     * reset to -1 with it whenever a permission flow ends, whether granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * The Requested flag is set as soon as bindService is called and the Bound flag only once the
     * connection arrives. onStop unbinds on the Requested flag, so a bind still in flight is
     * released as well, and the pair keeps onStart from binding twice.
     */
    private boolean audioServiceBound = false, audioServiceBindRequested = false;
    /**
     * Same requested and bound pair for the cache service, cleared together in onStop.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Most recent cache reconciliation run; each startLoadCacheStateTask call replaces this
     * reference, and onStop cancels the one it holds.
     */
    private LoadCacheStateTask loadTask;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect, the service's playlist and this screen's playlist are matched up. If the
        // service is already playing a non-empty playlist that isSamePlaylist reports as ours, the
        // service's instance replaces the local one so the rows show live state; if the service
        // has no playlist or an empty one, ours is handed to it; if it plays some other non-empty
        // playlist, neither side changes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference.get(), which may give null,
            // hence the null check on audioService just below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist activeAudioServicePlaylist = audioService.getActivePlaylist();
                if (activeAudioServicePlaylist != null && activeAudioServicePlaylist.getCount() != 0) {
                    if (playlist.isSamePlaylist(activeAudioServicePlaylist)) {
                        playlist = activeAudioServicePlaylist;
                        // The value 2 is the same player type this class passes in every other
                        // place it hands the service a playlist or a play intent.
                        audioService.playerType = 2;
                        audioService.setShowNotification(true);
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activeAudioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setShowNotification(true);
                }
                // Run again now that the service is known, so the current row can be marked
                // playing, streaming or paused in the cache.
                startLoadCacheStateTask();
                // An AutoPlayTrack index from the launching intent wins over playFirstPending.
                // Both are cleared afterwards, so a later reconnect does not start the track
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Rebuilds the options menu because the visibility of goto_current_track depends on
            // audioService being set.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; the audioService field keeps its last value until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // When the cache service connects, it selects audio_cache.dat as the active cache and
        // passes this activity's own cache file to mergeAndDelete; onStart repeats the same pair
        // of calls when the service is already bound. The adapter then receives the cache so rows
        // can show download state, and a reconciliation run starts.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast24203_cache.dat");
            // Notifications are switched on only when the service is already playing this screen's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getActivePlaylist())) {
                audioService.setShowNotification(true);
            }
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }
            startLoadCacheStateTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistSource = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

    private Playlist playlist;
    private AudioCacheApi playlistSource;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private int lastSeekPosition = -536870913, lastKnownPosition = -536870913;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible to the time view and then flips it, so the view alternates
     * between visible and invisible; ticks do nothing while currentTimeView is null.
     */
    private IntervalTimer blinkTimer = new IntervalTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        // Asks the service for its position each run and mirrors it on the seek bar and time text.
        // It posts itself again one second later only while the service reports playing, so once
        // playback pauses or stops it ends and must be posted again to restart.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the bar is still handed -1,
                    // which SeekBar clamps to its minimum, and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast24203.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The trackInfo fields hold what dialog 2 displays. They are filled by setTrackInfo or the
     * track info listener and saved in onSaveInstanceState, so the dialog can be rebuilt after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private final Handler mainHandler = new Handler();
    /**
     * Item whose details are being fetched while progress dialog 3 is up; it is saved across
     * recreation so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * URL that is no longer fetched for stream details; canFetchStreamInfo compares against it and
     * it is carried through the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * Background pass that brings the cache records of this playlist's items in line with the
     * files on storage and, when the player is bound, with what it is playing. doInBackground
     * returns true when at least one record was changed or needs redrawing, and onPostExecute then
     * redraws every row.
     */
    final class LoadCacheStateTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean foundPlaylistItem = false;
            // The task keeps its own reference, since onStop clears the field while it may run.
            final AudioCacheService audioCacheService = Podcast24203.this.audioCacheService;

            // With no playlist or no cache service, the pass does nothing and returns false.
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageMounted = false;

                String state = Environment.getExternalStorageState();
                // A read-only mount counts as mounted here because the pass only checks that files
                // exist; isExternalStorageMounted, used before setting sounds, accepts only
                // MEDIA_MOUNTED.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageMounted = true;
                }
                // Connectivity is read once per pass, not per item.
                boolean connectivityAvailable = ConnectivityChecker.isConnected();

                if (audioService != null) {
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getActivePlaylist());
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared instead, and thisIsCurrentItem is
                    // always combined with playingOurPlaylist below.
                    AudioItem currentItem = playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.getCount();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop stops a long pass
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean thisIsCurrentItem = item.matches(currentItem);

                            if (audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // Record marked downloaded but the file is gone, or storage is
                                    // unmounted: it is unpinned and the row redrawn. A file that
                                    // still exists needs no change.
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    cachedFileExists(cacheItem.localPath);
                                    if (!fileExists) {
                                        audioCacheService.setPinned(fromUri, false);
                                        foundPlaylistItem = true;
                                    }

                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Status says DOWNLOADED but the downloaded flag is not set:
                                    // with the file present the record is pinned, without it the
                                    // status goes back to NONE; both cases redraw.
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    cachedFileExists(cacheItem.localPath);
                                    if (fileExists) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    foundPlaylistItem = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume only when a connection is available, and
                                // never for items that are not downloadable or are live streams.
                                if (connectivityAvailable && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingOurPlaylist || !thisIsCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // one the service is on, for example after the service moved
                                    // to another track or playlist, is reset to STOPPED.
                                    audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    foundPlaylistItem = true;
                                }
                            }
                            // The item the service is on gets its status from the service:
                            // STREAMING or PLAYING while playing, chosen by isStreaming, and
                            // PAUSED while paused. In any other player state the stored status is
                            // left as it is.
                            if (playingOurPlaylist && thisIsCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(fromUri, audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    foundPlaylistItem = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    foundPlaylistItem = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service is not bound
                    int count = playlist.getCount();
                    // Without the service only the file checks run; queued downloads and playing
                    // marks are left alone. The continue statements skip items that needed no
                    // change, so they do not set foundPlaylistItem.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    cachedFileExists(cacheItem.localPath);
                                    if (!fileExists) {
                                        audioCacheService.setPinned(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    cachedFileExists(cacheItem.localPath);
                                    if (fileExists) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                foundPlaylistItem = true;
                            }
                        }
                    }
                }
            }

            return foundPlaylistItem;
        }

        @Override
        protected void onPostExecute(Boolean foundPlaylistItem) {
            // A cancelled pass leaves the adapter untouched, since onStop cancels it while the
            // screen may be going away.
            if (!isCancelled()) {
                if (foundPlaylistItem && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the cache service broadcasts registered in onStart. Status changes and reloads of
     * either of this activity's cache files redraw the list, a deletion of a file from this
     * playlist shows a toast, and error messages are shown as long toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATUS_CHANGE carries no item, so every row is redrawn.
            if ("cloud.lornevia.quranaymanswed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.lornevia.quranaymanswed.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.lornevia.quranaymanswed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("cloud.lornevia.quranaymanswed.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted URI belongs to an item of this
                        // playlist.
                        if (playlist.indexOf(fromUri) != -1) {
                            Toast.makeText(Podcast24203.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("cloud.lornevia.quranaymanswed.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.FILENAME");
                // Only the two cache files this activity uses trigger a new reconciliation pass
                // and redraw; loads of other cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24203_cache.dat"))) {
                    startLoadCacheStateTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("cloud.lornevia.quranaymanswed.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do, really
            } else if ("cloud.lornevia.quranaymanswed.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.ERROR_MESSAGE");
                // Empty or missing messages show nothing.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24203.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives player broadcasts. Every action is dropped unless the service is playing this
     * screen's playlist, so playback started from another screen does not move this list's seek
     * bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("cloud.lornevia.quranaymanswed.broadcast.STATE_CHANGED".equals(action)) {
                // A player state change redraws all rows so the playing and paused marks follow
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.lornevia.quranaymanswed.broadcast.POSITION_CHANGED".equals(action)) {
                // If the extra is missing, the position defaults to 0. The time text does not depend
                // on a seek bar, which audio_main does not have.
                int seekPosition = intent.getIntExtra("cloud.lornevia.quranaymanswed.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                }
                setCurrentTimeText(TimeFormat.format(seekPosition));
            } else if ("cloud.lornevia.quranaymanswed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do, really
            } else if ("cloud.lornevia.quranaymanswed.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do, really
            } else if ("cloud.lornevia.quranaymanswed.broadcast.ERROR".equals(action)) {
                // Errors go to the track title view through showStatusText, which also stores the
                // text so onCreate can show it again after recreation.
                String message = intent.getStringExtra("cloud.lornevia.quranaymanswed.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Registered for both results of SetRingtoneService, but neither result leads to any action
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranaymanswed.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do, really
            } else if ("cloud.lornevia.quranaymanswed.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do, really
            }
        }
    }

    private boolean ringtoneEnabled = false, notificationEnabled = false;
    /**
     * Play order comes from the list's playlist if there is one, then from the service, then
     * defaults to SEQUENTIAL. In onCreate the builder calls this before either exists, because the
     * service is only bound in onStart, so a new playlist starts SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder;
        if (playlist != null) {
            playbackOrder = playlist.playbackOrder;
        } else if (audioService != null) {
            playbackOrder = audioService.getPlaybackOrder();
        } else {
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Download entries in the context menu, download and play and download, are offered only while
     * this is true.
     */
    private static boolean offlineEnabled;

    /**
     * Last toolbar colour reported by onToolbarSwatchReady; -1 reports leave it unchanged.
     */
    private int toolbarColor;
    /**
     * Last status text shown in the track title view, saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Second step of setting a sound, after write-settings access. The type and row are stored
     * first so the permission result can resume them. When storage write permission is already
     * held the sound is set at once; otherwise the system asks, preceded by a rationale dialog
     * when the platform says one should be shown.
     */
    private void requestStoragePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE: // No
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                // The request code is the sound type, 1 to 3, which is how
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Podcast24203.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types outside 1 to 3 set nothing, but the pending values are still cleared.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the storage permission answer. Codes 1, 2 and 3 set the pending row as ringtone,
     * notification or alarm sound when granted; any other code goes to the superclass. The pending
     * values are cleared afterwards in every case, so a refusal also ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is the row stored by requestStoragePermission before the
                    // system dialog appeared.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Yes and No share one listener, which tells them apart by the button id it receives;
     * dismissing the dialog without a button reaches cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, listener)
                        .setOnCancelListener(cancelListener);

        final android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * First step of setting a sound when the app may not write system settings. Yes opens the
     * system page for this package, and the answer comes back in onActivityResult with
     * MANAGE_WRITE_SETTINGS_REQUEST_CODE, which then continues with requestStoragePermission; No
     * or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE: // No
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:cloud.lornevia.quranaymanswed"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Row to start from the launching intent's AutoPlayTrack extra, or -1; it is consumed either
     * on service connect or in refreshAdapter, whichever first finds both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Set to play the first row once playlist and service are both ready; onCreate sets it to
     * false and it is cleared when consumed.
     */
    private boolean playFirstPending;
    /**
     * Moves the playlist's current index to the row, then starts the service with its play action,
     * the track index and, when the cache knows a resume position for the item, a seek position.
     * The item is read from the adapter, so without an adapter or without a bound service nothing
     * plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setShowNotification(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("cloud.lornevia.quranaymanswed.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // A stored progress of 0 or more is sent as the seek position; a negative one
                    // means none is known and the extra is left out.
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition >= 0) {
                        intent.putExtra("cloud.lornevia.quranaymanswed.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(intent);

                // Dropping the cached view makes the next showStatusText look it up again.
                trackTitleView = null;
                // The play intent is also used to bind when no connection is up, so the service
                // both receives the command and connects back here.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * playlistExpandable records Playlist.isExpandable, needRefreshAction decides whether the
     * refresh menu item is kept, and startProgressWhenReady remembers a progress request made
     * before the menu existed; all three are saved with the instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * The refresh item shows progress by expanding its action view. Before onCreateOptionsMenu has
     * found the item, only the flag is set and that method expands it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a progress request made
     * earlier is dropped.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load this podcast's JSON file, passing the given maximum age.
     * onCreate passes one day, or 0 when track info was showing or being fetched; onRestart passes
     * one day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter starts expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.action.LOAD", null, this, Podcast24203_PlaylistManager.class);
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.FILENAME", "Podcast24203_playlist.json");
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Asks the playlist manager to build the episode list from the asset playlist and the four
     * resource arrays of files, titles, descriptions and types, and to save it to the JSON file
     * afterwards. The base playlist goes to the manager through its static setter rather than the
     * intent, so it is set before startService. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24203_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = "Podcast24203/podcast_playlist_647203_409637_24203";
        builder.type = Playlist.Type.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "cloud.lornevia.quranaymanswed.Podcast24203_Episode";
        Podcast24203_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24203_track_files);
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24203_track_titles);
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24203_track_descriptions);
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24203_track_types);
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.FILENAME", "Podcast24203_playlist.json");
        intent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Puts the current playlist in the list: the first call creates the adapter, later calls hand
     * the existing one the new playlist and, when bound, the cache. It then restores the saved
     * scroll row, runs a reconciliation pass and handles pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not passed on, so the adapter keeps whatever cache it had.
                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // A playlist that arrives after the cache connected is checked against storage too.
        startLoadCacheStateTask();

        // A pending autoplay starts only when the service is stopped, or paused on another
        // playlist, so a track of this playlist that is already playing or paused is not
        // restarted. For example, with AutoPlayTrack 3 while the service is paused on this
        // playlist, nothing starts and the index is cleared anyway.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getActivePlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getActivePlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track the service is on
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Gives the service the freshly loaded playlist while keeping it on the track it is
        // playing. If the list's playlist differs from the service's and the loaded one is not the
        // service's playlist either, the service is left alone.
        if (audioService != null && loadedPlaylist != null) {
            Playlist activeAudioServicePlaylist = audioService.getActivePlaylist();
            if (activeAudioServicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // Callers assign the loaded playlist to the playlist field first, so current is
                // usually the loaded one; the field-by-field check skips only when it is the
                // service's own instance. The instanceof test is false only for null.
                if (current != activeAudioServicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!Equality.equal(activeAudioServicePlaylist.type, current.type)
                                || !Equality.equal(activeAudioServicePlaylist.id, current.id)
                                || !Equality.equal(activeAudioServicePlaylist.title, current.title)
                                || !Equality.equal(activeAudioServicePlaylist.audioFolder, current.audioFolder)
                                || !Equality.equal(activeAudioServicePlaylist.playbackOrder, current.playbackOrder)
                                || !Equality.equal(activeAudioServicePlaylist.shuffledOrder, current.shuffledOrder)
                                || !Equality.equal(activeAudioServicePlaylist.repeatMode, current.repeatMode)
                                || !Equality.equal(activeAudioServicePlaylist.position, current.position)
                                || !Equality.equal(activeAudioServicePlaylist.items, current.items)
                                || !Equality.equal(activeAudioServicePlaylist.itemClassName, current.itemClassName)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    if (!activeAudioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the loaded playlist is searched by equals, then by URI: if
                    // the service's index 4 holds item A but it is playing B, and B is at row 2 of
                    // the loaded list, the index becomes 2.
                    int index = activeAudioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(activeAudioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem itemBeingPlayed = audioService.getCurrentItem();
                        if (itemBeingPlayed != null) {
                            index = -1;
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (itemBeingPlayed.equals(loadedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(itemBeingPlayed.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded playlist's
                    // own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's player state, which the context menu
                // reads to offer play, pause and stop.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the list's
     * playlist, is synced with the player and shown; a missing saved playlist starts an expansion;
     * an ERROR_EXPANDING status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist counts as ours.
                boolean playingOurPlaylist =
                        audioService != null &&
                                (audioService.getActivePlaylist() == null || audioService.getActivePlaylist().isSamePlaylist(playlist));
                // Each delivered playlist gets repeat OFF and keeps the play order read from the
                // old playlist, or from the service when there was none.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the load result is saved back here; expansion was asked to save after
                    // expanding.
                    savePlaylist();
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is built again from the bundled
                // resources.
                expandPlaylist();
            } else if ("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOurPlaylist =
                        audioService != null &&
                                (audioService.getActivePlaylist() == null || audioService.getActivePlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do, really
            } else if ("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING stops the progress indicator.
                    PlaylistStatus expandState = PlaylistStatus.valueOf(message);
                    // Statuses other than ERROR_EXPANDING leave the progress indicator running.
                    switch (expandState) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Wraps createPlayIntent as a service PendingIntent. PendingIntents that differ only in extras
     * are treated as the same one, so callers pass a fresh request code to keep each track's
     * intent distinct.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int requestCode) {
        return PendingIntent
                .getService(context,
                        requestCode,
                        createPlayIntent(context,
                                playlist,
                                trackIndex,
                                title),
                        0);
    }

    /**
     * Builds a play command aimed directly at AudioService, carrying the track index, player type,
     * playlist id when there is a playlist, the manager's action prefix and the title when it is
     * not empty. It also carries a PendingIntent that starts the manager's load of this podcast's
     * playlist file, given its own fresh request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent fileIntent = new Intent("cloud.lornevia.quranaymanswed.audio.action.PLAY", null, context, AudioService.class);
        fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.TRACK_INDEX", trackIndex);
        fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.PLAYLIST_ID", playlist.id);
        }
        fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.PLAYLIST_MANAGER_PREFIX", Podcast24203_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast24203_PlaylistManager.createLoadIntent(context, "Podcast24203_playlist.json");

        fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        RequestCodeGenerator.next(),
                        loadPlaylistIntent,
                        0));

        return fileIntent;
    }

    /**
     * Reached from the stream info task's listener, so the dialog work is posted to the main
     * handler. The fetch state is cleared first, then progress dialog 3 is removed and track info
     * dialog 2 shown from its top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for an item. With real stream metadata, compared by identity against
     * ShoutcastMetadata.empty(), the title gets the current song after a blank line, for instance
     * "Radio" and "Song" become "Radio", two line breaks, "Song", and a block of online state,
     * listeners, peak, maximum and bitrate is built. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs on the background task's thread. The cache's stored path is resolved through
     * getFilePath before the existence check; a missing service, null path or empty path counts as
     * no file.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A URL equal to lastBadHtml is not fetched again; onPrepareDialog then shows the dialog with
     * empty stream metadata.
     */
    private boolean canFetchStreamInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The time view is looked up lazily and cached; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Every call starts a new pass and overwrites loadTask. Service connections, cache LOADED
     * broadcasts and refreshAdapter all call it, so several passes can be started in a row.
     */
    private void startLoadCacheStateTask() {
        loadTask = new LoadCacheStateTask();
        if (loadTask != null) {
            loadTask.execute();
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist reaches it through the manager's
     * static setter, not the intent, and the launch goes through AdManager.showInterstitial.
     * Negative indexes are ignored.
     */
    @Override
    public void onItemSelected(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24203_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24203_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for a row. The group id names the action handled in
     * onContextItemSelected and the item id is the row index. A downloadable remote item that is
     * not yet in the cache gets download, stream and transport entries based on cache status; any
     * other item gets play, transport and delete entries based on the playlist's player state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {

            AudioItem menuItem = playlist.getItem(itemId);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers items that can still be downloaded: downloadable, not a local
                // file, and not yet available from the cache.
                if (menuItem != null && menuItem.isDownloadable() && !menuItem.isLocalFile() && !audioCacheService.isAvailable(menuItem.uri)) {
                    if (offlineEnabled) {
                        CacheItem.Status status = audioCacheService.getStatus(menuItem.uri);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is further left out while it
                        // streams.
                        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
                            if (audioCacheService.getStatus(menuItem.uri) != CacheItem.Status.STREAMING) {
                                menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(menuItem.uri) == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.Status status = audioCacheService.getStatus(menuItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
                        menu.add(14, itemId, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service plays this playlist and the row is
                    // the playlist's current index.
                    boolean currentItem = audioService != null && playlist.isSamePlaylist(audioService.getActivePlaylist())
                            && playlist.isCurrentIndex(itemId);

                    if (currentItem && audioService.isPlaying()) {
                        menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                        // Rewind appears when the current track has moved past 0, or for any other
                        // row when the cache holds a resume position above 0.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(menuItem.uri) > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean currentItem = audioService != null && playlist.isSamePlaylist(audioService.getActivePlaylist())
                            && playlist.isCurrentIndex(itemId);
                    // This branch reads the state stored on the playlist, set by
                    // syncWithServicePlaylist, instead of asking the service.
                    AudioService.State playerState = playlist.playerState;
                    // Play is offered unless this row is current and playing.
                    if (!currentItem || playerState != AudioService.State.Playing) {
                        menu.add(15, itemId, 0, R.string.audio_context_menu_play);
                    }
                    if (currentItem) {
                        if (playerState == AudioService.State.Playing ||
                                playerState == AudioService.State.Preparing) {
                            menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.State.Stopped) {
                            menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(menuItem.uri) > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                    if (menuItem != null) {
                        // Delete appears only for items the cache can provide.
                        if (audioCacheService.isAvailable(menuItem.uri)) {
                            menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Share is added to either kind of row when shareEnabled is set.
            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState keeps it, and shows it in the track title view,
     * looked up again whenever playTrack or onStop has cleared the cached reference.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Parent activities for navigation are the class names in the same array used to find
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return from the system write-settings page. If access is now granted and a sound type and
     * row are still pending, the flow moves on to the storage permission step; otherwise the
     * pending values are dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // If we were waiting for permission to write settings, pick up where we left off now
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play and pause go to the service when bound, previous and next
     * move the service only when it plays this playlist, and the two indicators toggle play order
     * and step the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The service is started at the playlist's current index, or at 0 when
                        // there is no playlist.
                        service.putExtra("cloud.lornevia.quranaymanswed.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        service.putExtra("cloud.lornevia.quranaymanswed.extra.PLAYER_TYPE", 2);
                        startService(service);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case R.id.prev:
                    // When the service is on another playlist or unbound, only the list's current
                    // row moves and the rows redraw; nothing starts playing.
                    if (isPlayingOurPlaylist()) {
                        Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(service);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingOurPlaylist()) {
                        Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(service);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    String message;
                    // Any order other than SEQUENTIAL is treated as on, so a tap switches it to
                    // SEQUENTIAL.
                    Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
                    if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                        shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setPlaybackOrder(shuffleMode, message);
                    break;
                case R.id.indicator_repeat:
                    // Cycles on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Modes outside these three are left unchanged and no toast appears.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Replaced on each onStart with the default play mode from PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Runs the context menu action: the group id picks the action and the item id is the row. Rows
     * reporting NO_POSITION and unknown groups go to the superclass; every handled group returns
     * true. Pause and stop only build an intent, which is started after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent service = null;
        switch (item.getGroupId()) {
            case 18: { // rewind
                // DO NOT CALL super.onContextItemSelected(item);
                if (audioService != null && playlist != null) {
                    // Rewinding the current track seeks the player to 0 and clears its stored
                    // progress; any other row only has its stored progress cleared, which needs
                    // the cache service. The list redraws only when something changed.
                    boolean shouldUpdate = false;
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getActivePlaylist()) && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setShowNotification(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        shouldUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            shouldUpdate = true;
                        }
                    }
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 16: // pause
                // DO NOT CALL super.onContextItemSelected(item);
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows send nothing.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getActivePlaylist()) && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setShowNotification(true);
                        service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 17: // stop
                // DO NOT CALL super.onContextItemSelected(item);
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getActivePlaylist()) && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setShowNotification(true);
                        service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 4: { // share
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // buildTrackDescription wraps the text in the listening_to string.
                            String description = buildTrackDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that are not downloadable are skipped. The download
                    // carries a play PendingIntent with its own request code, handed either to the
                    // bound cache service's queue or to a DOWNLOAD command with AUTOPLAY set when
                    // the service is not bound.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(
                                this,
                                playlist,
                                index,
                                audioItem.title,
                                requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent fileIntent = new Intent("cloud.lornevia.quranaymanswed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", audioItem.uri);
                                fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY", true);
                                fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(fileIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A plain download goes to the bound cache service directly, or is sent as
                        // a DOWNLOAD command with AUTOPLAY false when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent fileIntent = new Intent("cloud.lornevia.quranaymanswed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", audioItem.uri);
                            fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.AUTOPLAY", false);
                            startService(fileIntent);
                        }
                    }
                }
                break;
            }
            case 14: // stream
            // nothing special to do, we'll drop through to the regular play handling
            case 15: { // play
                // Stream and play share this path; playTrack passes any stored resume position to
                // the player.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 13: { // cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; without it the entry does
                            // nothing.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 19: { // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes to the bound service, or as a DELETE command to the
                            // cache service when unbound.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent fileIntent = new Intent("cloud.lornevia.quranaymanswed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            fileIntent.putExtra("cloud.lornevia.quranaymanswed.extra.FROM_URI", audioItem.uri);
                            startService(fileIntent);
                        }
                    }
                }
                break;
            }
            case 6: // track information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before the progress dialog is shown; onPrepareDialog
                        // for dialog 3 reads it and starts the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                // Each sound type runs only when its flag is set. Write-settings access is checked
                // first; requestStoragePermission then handles the storage permission and setting
                // the sound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (service != null) {
            startService(service);
        }

        return true;
    }

    /**
     * True only when the service is bound, a playlist exists and the service's active playlist is
     * the same playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getActivePlaylist());
    }

    /**
     * Builds share text inside the listening_to string. A titled item gives the title, then album,
     * artist and a short date in brackets when any exist, then the URI: title Ep 1, album A,
     * artist B and a date become Ep 1 (A, B, date) followed by the URI. An untitled item gives
     * only its URI, and with neither the text inside listening_to is empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                description = title;
                if (haveAlbum || haveArtist || haveYear) {
                    description = title + " (";
                    Date trackDate;

                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            // The date is parsed from the item's date string by DateParser and
                            // formatted as an abbreviated date for the device locale.
                            trackDate = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            trackDate = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        trackDate = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                }
                // The text is never empty at this point, since it holds at least the title, so a
                // space always separates it from the URI.
                description = (description.length() > 0 ? description + " " : description) +
                        item.uri;
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Only a fully mounted card counts here; a read-only mount makes setAsSound refuse.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Before Android M apps could write system settings without asking, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. setAsSound refuses ringtones only on devices
     * without one.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private int initialRotation = -1;

    /**
     * Sets up the list, finds this activity's index, restores saved dialog and refresh state, and
     * reads the autoplay row. The playlist then comes from the manager when it already holds one,
     * is loaded or expanded through the manager when the playlist is expandable, or is built
     * directly from the assets otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24203_activity_title);

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Entries in the array are class names relative to the package, so an entry Podcast24203
        // matches this class's full name.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classPrefix = getPackageName() + ".";
            for (int i = 0, count = activityClassNames.length; i < count; i++) {
                String match = classPrefix + activityClassNames[i];
                if (className.equals(match)) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;
        // These values come from onSaveInstanceState; a saved pendingTrackInfoItem means a track
        // info fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the value is -1 and nothing autoplays.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;
        if (!Podcast24203_PlaylistManager.hasPlaylist(this)) {
            // Nothing loaded
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists are loaded asynchronously; the list stays empty until the
            // manager's broadcast arrives.
            if (playlistExpandable) {
                // We'll load the playlist later, after expanding it
                needRefreshAction = true;
                // When track info was open or being fetched, a maximum age of 0 is passed instead
                // of a day.
                boolean useOldPlaylistIfAvailable = true;
                if (showingTrackInfo || gettingTrackInfo) {
                    useOldPlaylistIfAvailable = false;
                }
                long maxAgeMillis = useOldPlaylistIfAvailable ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = "Podcast24203/podcast_playlist_647203_409637_24203";
                Playlist.Builder preparedBuilder = builder.withPreferences(this);
                preparedBuilder.type = Playlist.Type.MANUAL;
                preparedBuilder.playbackOrder = getPlaybackOrder();
                preparedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                preparedBuilder.itemClassName = "cloud.lornevia.quranaymanswed.Podcast24203_Episode";

                // Non-expandable playlists are built synchronously from the asset path, so the
                // list shows at once.
                playlist = preparedBuilder.build();

                refreshAdapter();
            }
        } else {
            // The playlist the manager holds is shown at once.
            playlist = Podcast24203_PlaylistManager.getCurrentPlaylist();
            // The manager already holds a playlist, so it is shown without waiting for a load.
            refreshAdapter();
            // A fresh start recomputes whether the playlist is expandable; after recreation the
            // saved values read above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A manager still busy, for example with an expansion, keeps the refresh progress
            // visible.
            if (Podcast24203_PlaylistManager.isBusy(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Rotation of the default display when the activity was created.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, an indeterminate progress dialog; other
     * ids go to the superclass. Closing dialog 2 with OK or cancel clears showingTrackInfo so it
     * is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, drops the pending item
                // and removes the dialog so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the title and shows each of the artist, album, year, stream and
     * description sections only when its text is non-empty. For dialog 3, starts fetching details
     * for the pending item: stream info for live streams, asset details for bundled files, remote
     * details otherwise; with no pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the text;
                            // scrolling earlier would have no content to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Stream details are fetched in the background; a URL that cannot be fetched
                    // goes straight to the dialog with empty metadata.
                    if (canFetchStreamInfo(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final AudioItem info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = info != null ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.date : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled files are read through an asset file descriptor.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fromUri = item.uri;
                        String audioFolder = playlist.audioFolder;
                        // The playlist's audio folder, when set, prefixes the asset path: folder
                        // audio and URI ep1.mp3 give audio/ep1.mp3.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fromUri : fromUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int hue) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do not call super.onUserLeaveHint();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and current index into this
     * activity's private preferences; restoreScrollPosition reads the row back. Nothing is saved
     * while there is no layout manager, and an empty list saves row 0.
     */
    private void savePlaylistState() {
        int scrollPosition = 0;
        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX, scrollPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PLAYLIST_POSITION, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by savePlaylistState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        int scrollPosition = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            scrollPosition = preferences.getInt(PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Runs each time the screen leaves the foreground, so the scroll row is stored before any
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Set when the activity is destroyed for a configuration change and retained, and reset in the
     * next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called while the activity is being torn down for a configuration change; the flag records
     * that.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again and SAVED reloads the file if it is older than a day. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Podcast24203_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Applies the repeat mode to the player and the list's playlist and stores its name under
     * REPEAT_MODE in a shared preferences file. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast sets the list's mode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("cloud.lornevia.quranaymanswed.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Applies the play order to the list's playlist and to the one the service plays when it is
     * ours, so that next, previous and a track's end follow it. Nothing is stored.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            if (audioService != null && playlist.isSamePlaylist(audioService.getActivePlaylist())) {
                audioService.getActivePlaylist().playbackOrder = playbackOrder;
            }
            playlist.playbackOrder = playbackOrder;
        }
        showToast(message);
    }

    /** A single toast is reused, so that quick taps replace the message instead of stacking toasts. */
    private void showToast(String message) {
        // Null or empty messages, as passed from the options menu, show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE command, which is
     * why the setter is called first; the resulting PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent fileIntent = new Intent("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.action.SAVE", null, this, Podcast24203_PlaylistManager.class);
        fileIntent.putExtra("cloud.lornevia.quranaymanswed.PlaylistManager.extra.FILENAME", "Podcast24203_playlist.json");
        Podcast24203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(fileIntent);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones only, that the device is a phone. Each failure
     * shows its own toast; otherwise the item, the playlist's audio folder and the type go to
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("cloud.lornevia.quranaymanswed.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("cloud.lornevia.quranaymanswed.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("cloud.lornevia.quranaymanswed.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label, throwing for any other value; setAsSound only
     * passes the three types handled here.
     */
    private String getSoundTypeLabel(int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The string material is passed through to the navigation helper unchanged.
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * Inflates the list menu. Share stays only when shareMenuVisible and is then always shown in
     * the toolbar; refresh stays only when needRefreshAction, and a progress request made before
     * the menu existed is applied now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch so its callback does not show a dialog for a finished activity,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The episode screen opens only when the service plays this playlist and it has a
                // current row; in every other case a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getActivePlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playingOurPlaylist && index != -1) {
                        intent = new Intent(this, Podcast24203_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast24203_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                // There's no current item here
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(service);
                }
                break;
            case R.id.refresh:
                handled = true;
                // Save playlist and current track info prior to expanding
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                // Reports unhandled when there is no playlist, yet setPlaybackOrder still runs;
                // with a null message it shows no toast.
                handled = playlist != null;
                setPlaybackOrder(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                handled = playlist != null;
                setPlaybackOrder(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // When the player is active the text is its now-playing text, unless that is the
            // no_track text, followed by the current item's URI; otherwise it is built from the
            // playlist's current item. An empty result falls back to this activity's title.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track shows only while the service plays this playlist and it has a current
     * row.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getActivePlaylist());
                int index = playlist.getCurrentIndex();
                if (playingOurPlaylist && index != -1) {
                    visible = true;
                }
            }
            gotoCurrentTrackMenuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the dialog, refresh and status state that onCreate reads back. The dialog's scroll
     * offset is read from the live view only while the dialog is showing; otherwise no offset is
     * stored and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and the cache service unless already bound or requested, and registers the
     * four receivers. The cache service is started as well as bound, so it keeps running after
     * onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("cloud.lornevia.quranaymanswed.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.lornevia.quranaymanswed.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("cloud.lornevia.quranaymanswed.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Start service - if it's not running, this will create it
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast24203_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("cloud.lornevia.quranaymanswed.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranaymanswed.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("cloud.lornevia.quranaymanswed.broadcast.STATE_CHANGED");
            filter.addAction("cloud.lornevia.quranaymanswed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.lornevia.quranaymanswed.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.lornevia.quranaymanswed.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.lornevia.quranaymanswed.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("cloud.lornevia.quranaymanswed.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.lornevia.quranaymanswed.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an unsaved expandable playlist, cancels the reconciliation pass, unbinds both
     * services, detaches the cache from the adapter before it is saved and unbound, unregisters
     * the receivers, drops cached views and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24203_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too.
        if (audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        // The cache is saved through the static helper before the binding is dropped and the field
        // cleared.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    final static int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The first three keys are stored in this activity's preferences; the others are keys in the
     * saved instance state bundle.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_INDEX = "listIndex";
    private static final String PLAYLIST_POSITION = "currentTrack";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
}
