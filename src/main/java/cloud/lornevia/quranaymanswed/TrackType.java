package cloud.lornevia.quranaymanswed;

/** What kind of audio a track is: a file (played or downloaded whole) or a live stream. */
public enum TrackType {
    AUDIO_FILE, LIVE_STREAM;

    public boolean isLiveStream() {
        // Only LIVE_STREAM answers true.
        return this == LIVE_STREAM;
    }
}
