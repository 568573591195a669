package cloud.lornevia.quranaymanswed;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream for its ICY information: the request carries "Icy-MetaData: 1", the answer's
 * icy-* headers give the bitrate and listener counts, and the first metadata block, found after
 * icy-metaint bytes of audio, gives StreamTitle, the current song. A stream that cannot be
 * reached or does not answer 200 is offline.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // 15 s each for connecting and for reading. A timeout is an IOException, so a silent
            // stream ends as offline instead of hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Without this header an ICY server sends neither icy-metaint nor metadata blocks.
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 1 marks the stream online. Any other response code leaves 0, offline.
                metadata.streamStatus = 1;
                metadata.bitrate = intHeader(connection, "icy-br");
                metadata.currentListeners = intHeader(connection, "icy-listeners");
                metadata.uniqueListeners = intHeader(connection, "icy-unique-listeners");
                metadata.peakListeners = intHeader(connection, "icy-peak-listeners");
                metadata.maxListeners = intHeader(connection, "icy-max-listeners");
                int metaInt = intHeader(connection, "icy-metaint");
                // With no icy-metaint there is no block to find, and songTitle stays "".
                if (metaInt > 0) {
                    metadata.songTitle = readStreamTitle(new DataInputStream(connection.getInputStream()), metaInt);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Disconnecting also closes the audio stream, which would otherwise keep sending.
                connection.disconnect();
            }
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onShoutcastInfo(metadata);
    }

    /**
     * A header's value as a whole number, 0 when it is missing or not a number.
     */
    private static int intHeader(HttpURLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Skips metaInt bytes of audio and reads the metadata block after them: one byte giving its
     * length in units of 16 bytes, then text such as "StreamTitle='Song';StreamUrl='';" padded
     * with zero bytes. Gives the StreamTitle value, or "" when the block has none.
     */
    private static String readStreamTitle(DataInputStream in, int metaInt) throws IOException {
        in.readFully(new byte[metaInt]);
        // For example, a length byte of 2 gives a 32-byte block. A length byte of 0 gives an empty
        // block and "".
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        // The zero-byte padding stays in the text, but it falls after the closing quote.
        String text = new String(block, "UTF-8");
        int start = text.indexOf("StreamTitle='");
        if (start < 0) {
            return "";
        }
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        // A title with no closing "'; " is given as "" rather than cut short.
        return end >= 0 ? text.substring(start, end) : "";
    }
}
