package cloud.lornevia.quranaymanswed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an http(s) URL for a remote episode, a "file:" URI or an
 * absolute path for a local file, or a path relative to the playlist's audio folder in the assets.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    public TrackType trackType = TrackType.AUDIO_FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, String album, String artist, String date,
                     TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.date = date;
        this.trackType = trackType;
    }

    /**
     * The read order must match writeToParcel: uri, title, description, album, artist, date, then
     * the trackType name.
     */
    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** An item that matches no track. */
    public static AudioItem empty() {
        // Its uri is empty, so matches() is false between it and any item.
        return new AudioItem("", "", "", "", "", "", TrackType.AUDIO_FILE);
    }

    /** True when both are null or both are equal items. */
    public static boolean same(AudioItem a, AudioItem b) {
        // This compares every field, not just the uri; use matches for same-track checks.
        return a == null ? b == null : a.equals(b);
    }

    /** True when the other item is the same track, that is it has the same uri. */
    public boolean matches(AudioItem other) {
        // A null or empty uri never matches, not even another empty one.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isAsset() {
        // A uri with no colon and no leading slash, for example "01.mp3", is a path within the
        // assets.
        return uri != null && !uri.contains(":") && !uri.startsWith("/");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Equality.equal(uri, other.uri) && Equality.equal(title, other.title)
                && Equality.equal(description, other.description) && Equality.equal(album, other.album)
                && Equality.equal(artist, other.artist) && Equality.equal(date, other.date)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed. Items equal by equals always share a uri, so this stays
        // consistent with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(date);
        // trackType is written by name, so it must not be null, and reading back needs a name the
        // enum knows.
        dest.writeString(trackType.name());
    }
}
