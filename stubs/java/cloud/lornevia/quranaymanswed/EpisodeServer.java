// Stand-in for the podcast's episode server, not part of the app: serves the placeholder episodes
// in stubs/episodes over HTTP on this machine, and at /stream a live stream in the ICY (SHOUTCAST)
// form, whose headers give its bitrate and listener counts and whose metadata names the song. The
// host starts it on the port that the shipped playlist's remote base names.
package cloud.lornevia.quranaymanswed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class EpisodeServer {
    private final HttpServer server;
    private final File episodeDir;

    public EpisodeServer(int port, File episodeDir) throws IOException {
        this.episodeDir = episodeDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/episodes/", this::serveEpisode);
        server.createContext("/stream", this::serveStream);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A few seconds of the first episode as a live stream, with one metadata block after the first 1024 bytes. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(episodeDir, "episode1.mp3").toPath());
        byte[] meta = "StreamTitle='Morning Recitation';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
        int blocks = (meta.length + 15) / 16;
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", "32");
        exchange.getResponseHeaders().set("icy-metaint", "1024");
        exchange.getResponseHeaders().set("icy-listeners", "3");
        exchange.getResponseHeaders().set("icy-unique-listeners", "2");
        exchange.getResponseHeaders().set("icy-peak-listeners", "7");
        exchange.getResponseHeaders().set("icy-max-listeners", "100");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio, 0, 1024);
            out.write(blocks);
            out.write(Arrays.copyOf(meta, blocks * 16));
            // Real ICY servers send a length byte and metadata after every icy-metaint bytes of
            // audio; this stub sends the rest of the file with no further blocks.
            out.write(audio, 1024, audio.length - 1024);
        }
        exchange.close();
    }

    private void serveEpisode(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/episodes/".length());
        File file = new File(episodeDir, name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg" : "text/html");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
