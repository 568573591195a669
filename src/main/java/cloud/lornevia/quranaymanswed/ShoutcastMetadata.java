package cloud.lornevia.quranaymanswed;

/**
 * What a SHOUTCAST/ICY stream tells of itself. A streamStatus other than 0 means online.
 * empty() is the one instance that stands for "no stream information".
 */
public class ShoutcastMetadata {

    /**
     * Shared by every caller of empty(), so its fields must not be changed.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "", so getSongTitle gives "" when no title was read.
     */
    String songTitle = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The stream's current song, or "" when it names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
