/*
 * Runs playlist work one request at a time on the IntentService worker thread. It can load a
 * playlist from a named file, expand the current playlist from string-array resources, and save a
 * playlist to a file, while a cancel request is acted on at once from onStartCommand. Each step
 * records a status in both a volatile field and a private SharedPreferences file, so the static
 * helpers such as isBusy can report progress to other components by reading the stored value.
 * Results go out as local broadcasts carrying the status name, file name or playlist id. The
 * static currentPlaylist is filled by a successful load or expand and is what expand and save act
 * on, so a load normally has to come first.
 */
package cloud.lornevia.quranaymanswed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24203_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names share this prefix, but the EXTRA_ keys below use a different
     * prefix, so callers must use the constants rather than rebuild the strings.
     */
    public static final String ACTION_PREFIX = "cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "cloud.lornevia.quranaymanswed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Status is stored under one key in this private preferences file as the enum constant's name.
     */
    private static final String STATUS_PREFS_NAME = "cloud.lornevia.quranaymanswed.Podcast24203.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so it is shared by every instance and outlives a single run of the service while the
     * process lives. It is replaced by a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand for ACTION_CANCEL. It is checked by the load and expand handling
     * in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the in-flight loader so the main-thread cancel and onDestroy paths can mark it
     * cancelled. savePlaylist also assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast24203_PlaylistManager() {
        super("Podcast24203_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMillis > 0. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24203_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true while
     * an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The argument is not used. Only the static playlist field is checked.
     */
    static boolean hasPlaylist(ContextWrapper contextWrapper) {
        return currentPlaylist != null;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
    }

    static boolean isSaved(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.SAVED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, because savePlaylist puts its own loader into this field
        // for the save.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. When the loader ends
     * cancelled or FAILED, no status is set here, so it stays LOADING. Example: with a max age of
     * one day and a file timestamp two days before the load started, age is two days, which is
     * more than one day, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStarted = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // Age is measured from when this load started. A negative age, meaning a
                    // timestamp in the future, is also treated as stale when a max age applies.
                    long age = loadStarted - loader.timestampMillis;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before it is returned and
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the caller did not set a max age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty file name is reported as ERROR_LOADING with an error broadcast,
                // and the load is not attempted.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Cancellation is checked first, so a playlist that loaded but was cancelled is
                // thrown away. The expander test can see an expander left over from an earlier
                // expand in this same service instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (playlist == null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    localBroadcastManager.sendBroadcast(resultIntent);
                } else if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast so that receivers
                    // reading getCurrentPlaylist see the new one. The status stays FRESH.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                // Missing resource ids default to 0. getStringArray on an id that does not exist
                // throws Resources.NotFoundException, so callers must supply all four ids.
                int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this empty-string test. savePlaylist then rejects it and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources;
                // Expanding needs a current playlist. Without one it reports ERROR_EXPANDING with
                // neither a file name nor an id.
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Checked before any work, so a cancel that arrived earlier stops the expand from
                // starting.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && (resources = getResources()) != null) {
                    // The expander starts from the current playlist's id and local directory. The
                    // remote directory, title, description and bitrate are then copied so the
                    // expanded playlist keeps them.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.localBaseDir);
                    if (expander != null) {
                        String[] fileNames = resources.getStringArray(filesArrayResId);
                        String[] titles = resources.getStringArray(titlesArrayResId);
                        String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                        expander.remoteBaseDir = playlist.remoteBaseDir;
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.streamBitrate = playlist.streamBitrate;
                        expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
                // Checked again after expand, because a cancel on the main thread can land while
                // expand is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // On success AudioService is told first. currentPlaylist is then replaced and
                    // the EXPANDED broadcast sent. Only after that is the optional save run, which
                    // moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and sends either the saved broadcast or an error
                // broadcast.
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. Because of that, a cancel can reach
        // a loader or expander that the worker thread is still using. The cancel intent is still
        // passed to onHandleIntent afterwards.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again whatever is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Any other input, and any IOException
     * from save, falls through to ERROR_SAVING and an error broadcast. Only success returns early,
     * after setting SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a loader built from the playlist. That loader replaces the
            // loader field, which is why onDestroy skips the loader while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * The field is written first so this instance's broadcasts read the new status. The stored
     * copy is what the static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_PREF_KEY, newStatus);
    }

    /**
     * Always includes the current status name. The file name and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String playlistFileName, String currentPlaylistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (currentPlaylistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the caller
                // moves on. This runs on the worker thread, or in onDestroy it does not run at
                // all.
                sharedPreferencesEditor.commit();
            }
        }
    }
}
