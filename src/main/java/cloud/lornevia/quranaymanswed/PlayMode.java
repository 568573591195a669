package cloud.lornevia.quranaymanswed;

/** How an episode is played by default: streamed from its URL, or downloaded first and then played. */
public enum PlayMode {
    STREAM, DOWNLOAD_AND_PLAY
}
