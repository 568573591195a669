package cloud.lornevia.quranaymanswed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current position, a playback order and a repeat mode.
 * Builder makes it from a JSON asset, PlaylistExpander fills in its episodes from the track
 * arrays, and PlaylistLoader saves it to and loads it from a JSON file in the app's files dir.
 */
public class Playlist {

    public enum Type { MANUAL }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the user's previous/next; AUTOMATIC is the advance when a track has ended, the
     * only one that ONE_TRACK repeats.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and made lazily; ensureInitialized is synchronized so two threads
     * never both create it.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public Type type = Type.MANUAL;
    public String audioFolder;
    public String localBaseDir;
    public String remoteBaseDir;
    public int streamBitrate;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** The item indexes in shuffled play order, made when first needed in SHUFFLE order. */
    public int[] shuffledOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Index of the current item in items, -1 for none. */
    public int position = -1;
    public List<AudioItem> items = new ArrayList<>();
    public String itemClassName;
    /**
     * Saved and read back with the playlist, so the player state survives a reload.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /** Makes the playlist that the loader has read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // load must have succeeded first, since this reads the loader's JSON; the context is not
        // used.
        readJson(loader.json);
    }

    /** Sets up the shared random source that shuffling uses. */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** A playlist is expandable when the app has episode files to expand it with. */
    static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Podcast24203_track_files).length > 0;
    }

    public int getCount() {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < getCount(); i++) {
            // Null-safe, so a null uri matches the first item whose uri is null.
            if (Equality.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Same type and id; a null id matches only another null id.
        return other != null && type == other.type && Equality.equal(id, other.id);
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the position to -1 instead of throwing.
        position = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no item is current.
        return index != -1 && position == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /**
     * Moves to the item before the current one in play order and returns its index. Before the
     * first one it wraps only with ALL_TRACKS; otherwise it returns -1 and keeps the position.
     */
    public int previous() {
        return step(-1);
    }

    /**
     * Moves to the item after the current one in play order and returns its index. An AUTOMATIC
     * advance with ONE_TRACK stays on the current item; past the last one it wraps only with
     * ALL_TRACKS, otherwise it returns -1 (nothing to play next) and keeps the position.
     */
    public int next(AdvanceMode advanceMode) {
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return position;
        }
        return step(1);
    }

    private int step(int direction) {
        // Steps in play order, so in SHUFFLE previous and next follow shuffledOrder rather than
        // item indexes.
        int[] order = playOrder();
        if (order.length == 0) {
            return -1;
        }
        int at = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == position) {
                at = i;
            }
        }
        // With no current item, either direction starts at the first entry of the play order.
        int to = at == -1 ? 0 : at + direction;
        if (to < 0 || to >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wraps one step past either end: with 5 items, -1 becomes 4 and 5 becomes 0.
            to = (to + order.length) % order.length;
        }
        position = order[to];
        return position;
    }

    private int[] playOrder() {
        int count = getCount();
        // A stored order is reused only while its length matches the item count; otherwise a new
        // shuffle is made.
        if (playbackOrder == PlaybackOrder.SHUFFLE && shuffledOrder != null && shuffledOrder.length == count) {
            return shuffledOrder;
        }
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            ensureInitialized();
            // Fisher-Yates shuffle: each place i swaps with a random j in 0..i, giving every order
            // equal odds.
            for (int i = count - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            // Kept so the order stays the same from step to step and is saved with the playlist.
            shuffledOrder = order;
        }
        // In SEQUENTIAL order, a new order 0..count-1 is made on each call and nothing is stored.
        return order;
    }

    private void readJson(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        // An unknown name makes valueOf throw IllegalArgumentException, which this method does not
        // catch.
        type = Type.valueOf(json.optString("type", Type.MANUAL.name()));
        localBaseDir = json.optString("localBaseDir", null);
        // Without audioFolder, the local base dir is used as the audio folder.
        audioFolder = json.optString("audioFolder", localBaseDir);
        remoteBaseDir = json.optString("remoteBaseDir", null);
        // 0 when absent.
        streamBitrate = json.optInt("streamBitrate");
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
        JSONArray order = json.optJSONArray("shuffledOrder");
        if (order != null) {
            shuffledOrder = new int[order.length()];
            for (int i = 0; i < shuffledOrder.length; i++) {
                // An entry that is not a number reads as 0.
                shuffledOrder[i] = order.optInt(i);
            }
        }
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // -1 when absent, meaning no current item; the value is not checked against the item count
        // here.
        position = json.optInt("position", -1);
        itemClassName = json.optString("itemClassName", null);
        playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), item.optString("album", null),
                    item.optString("artist", null), item.optString("date", null),
                    TrackType.valueOf(item.optString("trackType", TrackType.AUDIO_FILE.name()))));
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out and read
        // back as their defaults.
        json.put("id", id).put("title", title).put("description", description).put("type", type.name())
                .put("audioFolder", audioFolder).put("localBaseDir", localBaseDir).put("remoteBaseDir", remoteBaseDir)
                .put("streamBitrate", streamBitrate).put("playbackOrder", playbackOrder.name())
                .put("repeatMode", repeatMode.name()).put("position", position)
                .put("itemClassName", itemClassName).put("playerState", playerState.name());
        // Saved so that a reloaded playlist keeps its shuffle.
        if (shuffledOrder != null) {
            JSONArray order = new JSONArray();
            for (int index : shuffledOrder) {
                order.put(index);
            }
            json.put("shuffledOrder", order);
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("date", item.date).put("trackType", item.trackType.name()));
        }
        return json.put("items", array);
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a UTF-8 character split across two reads
            // stays whole.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed here, also on failure, so callers pass it in open and never
            // close it themselves.
            in.close();
        }
    }

    /**
     * Makes a playlist from the JSON definition at assetPath (id, title, description, audioFolder,
     * localBaseDir, remoteBaseDir, streamBitrate and optionally items) with the builder's settings.
     */
    public static class Builder {
        private final Context context;
        public String assetPath;
        public Type type = Type.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;

        public Builder(Context context) {
            this.context = context;
        }

        /** Takes up the repeat mode that the list screen stored as REPEAT_MODE. */
        public Builder withPreferences(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("cloud.lornevia.quranaymanswed.SoundBoardActivity", Context.MODE_PRIVATE);
            // REPEAT_MODE is stored by enum name; the builder's current mode is used when none is
            // stored.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", repeatMode.name()));
            return this;
        }

        /** Returns null when the asset cannot be read. */
        public Playlist build() {
            try {
                Playlist playlist = new Playlist();
                // The type, order, repeat mode and class name read from the asset are replaced by
                // the builder's below.
                playlist.readJson(new JSONObject(readFully(context.getAssets().open(assetPath))));
                playlist.type = type;
                playlist.playbackOrder = playbackOrder;
                playlist.repeatMode = repeatMode;
                playlist.itemClassName = itemClassName;
                return playlist;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Loads a saved playlist, or saves the one it was made with, as JSON in the app's files dir.
     * The file carries the time it was saved, which load gives as timestampMillis.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestampMillis;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** A cancellation set meanwhile by another thread is kept. */
        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it cannot be read. */
        public void load(Context context, String file) throws IOException {
            setState(LoadState.RUNNING);
            try {
                String text = readFully(context.openFileInput(file));
                // A cancel during the read leaves the state CANCELLED and json unset.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // 0 when the file has no timestamp.
                timestampMillis = json.optLong("timestamp");
                setState(LoadState.LOADED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // Malformed JSON is reported as an IOException, so callers handle one exception
                // type.
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String file) throws IOException {
            setState(LoadState.RUNNING);
            try {
                // Taken before writing and stored in the file too, so a later load gives the same
                // timestampMillis.
                timestampMillis = System.currentTimeMillis();
                // save needs the loader to have been made with a playlist; the no-argument loader
                // serves load only.
                byte[] data = playlist.toJson().put("timestamp", timestampMillis).toString().getBytes("UTF-8");
                // Without MODE_APPEND, any earlier file of that name is replaced.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setState(LoadState.SAVED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Makes one item per episode file: a file name is resolved against remoteBaseDir when there is
     * one (else it stays relative to localBaseDir, the playlist's audio folder), the titles,
     * descriptions and track types are taken at the same index, and the album is the podcast title.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String remoteBaseDir;
        public String title;
        public String description;
        public int streamBitrate;
        private final String id;
        private final String localBaseDir;

        public PlaylistExpander(String id, String localBaseDir) {
            this.id = id;
            this.localBaseDir = localBaseDir;
        }

        /**
         * Synchronized with setState, so a cancel is never overwritten by a state change racing
         * it.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private synchronized void setState(ExpandState newState) {
            if (state != ExpandState.CANCELLED) {
                state = newState;
            }
        }

        public Expansion expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(ExpandState.RUNNING);
            List<AudioItem> items = new ArrayList<>();
            // The cancel is checked per file, so a cancelled expand returns the items made so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String uri = files[i];
                // Only names without a scheme are joined, with one slash between: "dir" or "dir/"
                // with "ep1.mp3" both give "dir/ep1.mp3".
                if (!uri.contains("://") && remoteBaseDir != null && remoteBaseDir.length() > 0) {
                    uri = (remoteBaseDir.endsWith("/") ? remoteBaseDir : remoteBaseDir + "/") + uri;
                }
                // titles, descriptions and trackTypes must be at least as long as files; entries
                // beyond its length are ignored.
                items.add(new AudioItem(uri, titles[i], descriptions[i], title, null, null, TrackType.valueOf(trackTypes[i])));
            }
            // After a cancel the state stays CANCELLED, since setState keeps it.
            setState(ExpandState.EXPANDED);
            return new Expansion(this, items);
        }
    }

    /** What an expander made; toPlaylist gives null when the expansion was cancelled. */
    public static class Expansion {
        private final PlaylistExpander expander;
        private final List<AudioItem> items;

        Expansion(PlaylistExpander expander, List<AudioItem> items) {
            this.expander = expander;
            this.items = items;
        }

        public Playlist toPlaylist() {
            // A cancel made after expand finished still makes this null.
            if (expander.isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = expander.id;
            playlist.title = expander.title;
            playlist.description = expander.description;
            playlist.localBaseDir = expander.localBaseDir;
            playlist.audioFolder = expander.localBaseDir;
            playlist.remoteBaseDir = expander.remoteBaseDir;
            playlist.streamBitrate = expander.streamBitrate;
            // The new playlist keeps the default type, order and repeat mode, with no current
            // position (-1).
            playlist.items = items;
            return playlist;
        }
    }
}
