package cloud.lornevia.quranaymanswed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. Commands arrive as intents (PLAY, PAUSE,
 * STOP, PREVIOUS, NEXT), bound clients call it directly, and every change is told as a local
 * broadcast. A track held as a downloaded file by the cache is played from that file, any other
 * track is streamed from its URI. The cache keeps the play position of a paused or stopped track
 * and the track's status (PLAYING, STREAMING, PAUSED, STOPPED).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "cloud.lornevia.quranaymanswed.audio.action.";
    private static final String BROADCAST_PREFIX = "cloud.lornevia.quranaymanswed.broadcast.";
    private static final String EXTRA_PREFIX = "cloud.lornevia.quranaymanswed.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String CHANNEL_ID = "audio_service";

    /** The running instance, which the playlist manager's callbacks reach. */
    private static AudioService runningService;

    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheService cache;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private MediaPlayer player;
    /**
     * prepared holds only from onPrepared until the next release; player calls that need a
     * prepared player check it first.
     */
    private boolean prepared, streaming, showNotification;
    /**
     * A value of -1 or 0 means no seek, because onPrepared seeks only for positive values.
     */
    private int seekOnPrepared = -1;
    private State state = State.Stopped;
    /** A PLAY that waits for the cache connection or for its playlist to be loaded. */
    private Intent pendingPlay;

    /**
     * This broadcasts the position every second while playing; started starts it, and pause or
     * release stops it.
     */
    private final IntervalTimer positionTimer = new IntervalTimer(new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getCurrentPosition());
        }
    });

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A PLAY that arrived before the cache connected runs now.
            cache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            if (pendingPlay != null) {
                handlePlay(pendingPlay);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Called on the playlist manager's worker thread with each playlist it loads. */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called on the playlist manager's worker thread when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist loaded) {
        // Playlists arrive on a worker thread, so they are handed to the main thread, where the
        // service's fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A playlist that arrives after onDestroy, or a null one, is dropped.
                if (runningService != null && loaded != null) {
                    runningService.playlistArrived(loaded);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getActivePlaylist() {
        return playlist;
    }

    /** The service plays from this playlist from now on; its player state follows the service. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist's playerState is matched at once; setState keeps it in step after
            // that.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The play position in milliseconds, -1 while no track is prepared. */
    public int getCurrentPosition() {
        // MediaPlayer is asked for its position only once prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** A seek while the track is still preparing is made once it is prepared. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (player != null) {
            // With no player at all, the seek is dropped.
            seekOnPrepared = position;
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    /** True when the current track comes from the network rather than a file or an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    public State getPlayerState() {
        return state;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** The mode applies when a track ends: see Playlist.next. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setShowNotification(boolean show) {
        showNotification = show;
        // Turning this off takes the service out of the foreground and cancels the notification.
        updateNotification();
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and the channel must exist before any
        // notification uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The cache stays bound for the service's whole life and is unbound in onDestroy; PLAY
        // requests wait until it connects.
        bindService(new Intent("cloud.lornevia.quranaymanswed.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (playlist != null && cache != null
                    && (getPreviousAction().equals(action) || getNextAction().equals(action))) {
                int index = getNextAction().equals(action) ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
                // -1 means there is no track to move to.
                if (index != -1) {
                    play(index, -1, null);
                }
            }
        }
        // After killing the service, the system does not recreate it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        pendingPlay = null;
        // The position is saved before the player is released, because recordPosition reads it
        // from the player.
        recordPosition(CacheItem.Status.STOPPED);
        releasePlayer();
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        stopForeground(true);
        notificationManager.cancel(R.id.audio_service_notification);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // An intent without the extra keeps the current type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    private boolean holdsPlaylist(String playlistId) {
        // A PLAY without an id accepts whichever playlist is held.
        return playlist != null && (playlistId == null || playlistId.equals(playlist.id));
    }

    /**
     * Plays TRACK_INDEX (the current or first track when it is missing) of the held playlist. A
     * PLAY naming a playlist that is not held sends its PLAYLIST_LOAD_INTENT and waits, as does
     * any PLAY until the cache is connected.
     */
    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        boolean held = holdsPlaylist(playlistId);
        // The load intent is sent only for a new request, never when a waiting PLAY is retried.
        if (!held && intent != pendingPlay) {
            Parcelable loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent instanceof PendingIntent) {
                try {
                    ((PendingIntent) loadIntent).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else if (loadIntent instanceof Intent) {
                startService((Intent) loadIntent);
            }
        }
        // The latest PLAY replaces any PLAY already waiting.
        pendingPlay = intent;
        if (!held || cache == null) {
            return;
        }
        pendingPlay = null;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            // A current index of -1, meaning none chosen yet, becomes 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1), intent.getStringExtra(EXTRA_TITLE));
    }

    /** A waiting PLAY takes the first loaded playlist with its id that has tracks. */
    private void playlistArrived(Playlist loaded) {
        if (pendingPlay != null) {
            String playlistId = pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist with the right id but no tracks is skipped, so the PLAY keeps waiting.
            if (!holdsPlaylist(playlistId) && (playlistId == null || playlistId.equals(loaded.id))
                    && loaded.getCount() > 0) {
                setPlaylist(loaded);
                // holdsPlaylist is true now, so handlePlay plays at once if the cache is
                // connected.
                handlePlay(pendingPlay);
            }
        }
    }

    /**
     * Starts the track at index from seekTo (from its start when negative). The track being played
     * or paused is not started again: a paused one resumes.
     */
    private void play(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // equals compares every field, so the same uri with a different title counts as a new
        // track.
        if (state != State.Stopped && item.equals(currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    started();
                } else {
                    // The track is not prepared yet; onPrepared starts it once the state is
                    // Preparing again.
                    setState(State.Preparing);
                }
            }
            return;
        }
        // The previous track's position is saved as STOPPED before its player is released.
        recordPosition(CacheItem.Status.STOPPED);
        releasePlayer();
        currentItem = item;
        nowPlayingText = title != null ? title : item.title;
        seekOnPrepared = seekTo;
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));

        // Only a cached file that still exists is played; otherwise the uri itself is used.
        String filePath = cache.isAvailable(item.uri) ? cache.getFilePath(item.uri) : null;
        boolean downloaded = filePath != null && new File(filePath).exists();
        // An asset or local file never counts as streaming, even when it is not in the cache.
        streaming = !downloaded && !item.isAsset() && !item.isLocalFile();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (downloaded) {
                player.setDataSource(filePath);
            } else if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // The path is audioFolder + "/" + uri. For example, "audio" and "01.mp3" give
                // "audio/01.mp3"; a null or empty folder uses the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed at once.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing runs asynchronously; onPrepared carries on from here.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A seek value of 0 or -1 plays from the start without seeking.
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        // A pause that came while preparing leaves the track prepared but not started.
        if (state == State.Preparing) {
            player.start();
            started();
        }
    }

    private void started() {
        // The cache status records whether this play streams or plays a file.
        cache.setStatus(currentItem.uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        setState(State.Playing);
        positionTimer.start(1000L);
    }

    /** Advances by the playlist's repeat mode; with nothing to play next the service stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track starts from its beginning next time.
        cache.setProgressWithStatus(currentItem.uri, 0, CacheItem.Status.STOPPED);
        releasePlayer();
        // The state is set directly, without a broadcast, because the play or setState below sends
        // one.
        state = State.Stopped;
        // AUTOMATIC advancing follows the repeat mode; -1 ends playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index != -1) {
            play(index, -1, null);
        } else {
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The current track cannot be played: ERROR is broadcast and the service stops. */
    private void fail() {
        // The status is reset only for a track that reached prepared; a failed prepare leaves the
        // cache untouched.
        if (prepared && cache != null) {
            cache.setStatus(currentItem.uri, CacheItem.Status.STOPPED);
        }
        releasePlayer();
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.audio_service_error_playing, getNowPlayingText())));
        setState(State.Stopped);
    }

    private void pause() {
        pendingPlay = null;
        if (state == State.Playing) {
            // The state is Playing only after start, so the player here exists and is prepared.
            player.pause();
            positionTimer.stop();
            recordPosition(CacheItem.Status.PAUSED);
            broadcastPosition(player.getCurrentPosition());
        }
        // A pause while preparing is kept as Paused, and onPrepared then does not start the track.
        if (state == State.Playing || state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        // A waiting PLAY is cleared, so a playlist arriving later does not start playback.
        pendingPlay = null;
        recordPosition(CacheItem.Status.STOPPED);
        releasePlayer();
        setState(State.Stopped);
    }

    /** Keeps the play position of a prepared track in the cache, with the track's new status. */
    private void recordPosition(CacheItem.Status status) {
        if (prepared && cache != null) {
            // Progress is the player position in milliseconds.
            cache.setProgressWithStatus(currentItem.uri, player.getCurrentPosition(), status);
        }
    }

    private void releasePlayer() {
        positionTimer.stop();
        if (player != null) {
            player.release();
            player = null;
        }
        // This is cleared even with no player, so position reads return -1.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED"));
        // Every state change refreshes the notification and the foreground status.
        updateNotification();
    }

    private void broadcastPosition(int position) {
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * While notifications are on and a track is loaded, the notification names it; the service is
     * in the foreground while it plays or prepares.
     */
    private void updateNotification() {
        if (showNotification && state != State.Stopped && currentItem != null) {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentText(playlist != null ? playlist.title : null)
                    .setOngoing(state != State.Paused)
                    .setShowWhen(false)
                    .build();
            if (state == State.Paused) {
                // A paused service leaves the foreground but keeps its notification, which is no
                // longer ongoing and so can be dismissed.
                stopForeground(false);
                notificationManager.notify(R.id.audio_service_notification, notification);
            } else {
                // The service stays in the foreground while Playing or Preparing.
                startForeground(R.id.audio_service_notification, notification);
            }
        } else {
            // When stopped, when notifications are off, or when no track is loaded, the
            // notification is removed.
            stopForeground(true);
            notificationManager.cancel(R.id.audio_service_notification);
        }
    }
}
