package cloud.lornevia.quranaymanswed;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: does under Robolectric what a device does for the app. A started service is created and
 * handed its intents (IntentService queues run on their own threads), bindService hands over the
 * service's own binder, MediaPlayer and MediaMetadataRetriever learn each source's length and tags
 * from the file itself (a source that can't be read fails to prepare), AsyncTasks run on a pool the
 * host waits for, and the episode-server stand-in serves the podcast on this machine.
 */
public class AppHost {
    /**
     * Tests build episode URLs with this port written out, so it must stay equal to the port in
     * their base URL.
     */
    public static final int EPISODE_PORT = 48203;
    public static final File EPISODE_DIR = new File("stubs/episodes");
    /**
     * Shared by every host in the JVM and never stopped here, so later tests reuse the server the
     * first host started.
     */
    private static EpisodeServer episodeServer;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Podcast24203> controller;
    public final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Set<DataSource> unplayable = new HashSet<>();
    private final Set<Service> boundOnce = new HashSet<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService taskPool = Executors.newCachedThreadPool();
    private int startId;

    public AppHost() throws Exception {
        // Locking on the class keeps two hosts built at once from both trying to start a server on
        // the port.
        synchronized (AppHost.class) {
            if (episodeServer == null) {
                try {
                    episodeServer = new EpisodeServer(EPISODE_PORT, EPISODE_DIR);
                    episodeServer.start();
                } catch (BindException served) {
                    // Another run on this machine serves the same episodes there already.
                }
            }
        }
        // A new process: no local broadcast receivers, and the app's shared state starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Podcast24203_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
        // The app sees external storage as mounted, as on a device with its storage present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The count rises before the task is handed to the pool and falls in finally, even if the
        // task throws, so quiet() never sees zero while a task is queued or running.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            taskPool.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // Every player created is kept so quiet() can fail the ones whose source turned out
        // unreadable.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        // A source opened by file descriptor is keyed by path and offset, so it matches the tags
        // added below for assets.
        DataSource.setFileDescriptorTransform(AppHost::pathOf);
        // EPISODE_DIR must exist: listFiles gives null otherwise and the loop throws. Each episode
        // is keyed by the URL the server gives it, so a streamed episode's tags are found without
        // fetching it.
        for (File episode : EPISODE_DIR.listFiles()) {
            addTags(DataSource.toDataSource("http://localhost:" + EPISODE_PORT + "/episodes/" + episode.getName()), episode);
        }
        Path assets = Paths.get("src/main/assets");
        // Paths relative to src/main/assets are the names AssetManager opens.
        for (Path asset : Files.walk(assets).filter(Files::isRegularFile).toArray(Path[]::new)) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(assets.relativize(asset).toString())) {
                addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), asset.toFile());
            } catch (IOException compressed) {
                // Only an asset stored uncompressed has a file descriptor.
            }
        }
        // bindService creates the service and hands over its own binder, as a device does.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Launches the manifest's launcher activity and lets the app settle. */
    public Podcast24203 start() {
        controller = Robolectric.buildActivity(Podcast24203.class).setup();
        quiet();
        return controller.get();
    }

    /** Runs the main looper, service intents, worker threads and tasks until nothing is left to do now. */
    public void quiet() {
        // At most 500 rounds, so work that keeps rescheduling itself cannot hold quiet() forever;
        // after the last round it returns even if still busy.
        for (int round = 0; round < 500; round++) {
            ShadowLooper.idleMainLooper();
            boolean busy = deliverServiceIntents();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // A looper that quit meanwhile has nothing left to run.
                    }
                }
            }
            // Pool tasks run in real time on other threads, so this polls until every one has
            // finished; a task that never ends keeps quiet() waiting here.
            while (pendingTasks.get() > 0) {
                busy = true;
                sleep(5);
            }
            // A player still preparing a source marked unplayable is moved to ERROR and its
            // listener told of an I/O error, as a device reports an unreadable source. That counts
            // as activity, so another round runs what the listener posted.
            for (ShadowMediaPlayer player : players) {
                if (player.getState() == ShadowMediaPlayer.State.PREPARING && unplayable.contains(player.getDataSource())) {
                    player.setState(ShadowMediaPlayer.State.ERROR);
                    player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    busy = true;
                }
            }
            // Returns only after a whole round did nothing and the main looper has nothing due
            // now.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Hands each started service its intents, and destroys a service that stopped itself or was stopped. */
    public boolean deliverServiceIntents() {
        // True only when started intents were delivered; stops and destroys do not count.
        boolean delivered = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Service service = service(serviceClass(intent));
            // Start ids count up across all services; the last one per service is kept so that
            // stopSelf(id) can be checked against it.
            lastStartId.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
            delivered = true;
        }
        // A stop destroys the service only while nothing is bound to it, as on a device.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Class<?> type = serviceClass(intent);
            if (services.containsKey(type) && boundInstance(type) == null) {
                destroy(type);
            }
        }
        // Iterates over a copy because destroy removes from the map.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            Service service = services.get(type);
            ShadowService shadow = shadowOf(service);
            // A stopSelf id of 0 stops unconditionally; any other id stops only if it is the
            // latest start, so a stop that raced a newer start leaves the service running.
            if (boundInstance(type) == null && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(service))) {
                destroy(type);
            }
        }
        return delivered;
    }

    /** The running instance of a service: the bound one if the app has bound it, else the started one. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<?> type) {
        Service service = boundInstance(type);
        // A service once seen bound and now unbound was destroyed by the unbind, so a new instance
        // is built instead of reusing it.
        if (service == null) {
            service = services.get(type);
            if (boundOnce.contains(service)) {
                // Unbound since, and so destroyed.
                service = null;
            }
        } else {
            boundOnce.add(service);
        }
        if (service == null) {
            // Created only: onCreate runs, onStartCommand waits for an intent.
            service = Robolectric.buildService((Class<? extends Service>) type).create().get();
        }
        // Kept so later intents and calls reach this same instance.
        services.put(type, service);
        return (T) service;
    }

    private Service boundInstance(Class<?> type) {
        // Reads Robolectric's private record of bound services; it depends on its field names
        // "realBoundServices", "records" and "service".
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        Object record = records.get(new ComponentName(app, type.getName()));
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    private void destroy(Class<?> type) {
        Service service = services.remove(type);
        lastStartId.remove(service);
        service.onDestroy();
    }

    private Class<?> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved through the package manager; if no service matches,
        // resolveService gives null and this throws.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a device learns when it opens the source: its length, or that it can't be played. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            // Any failure to read the file marks the source unplayable and reports a preparation
            // delay of -1, so preparation never completes and quiet() turns it into an error. A
            // 90-second file gives 90000 ms and a delay of 0.
            File file = fileOf(source);
            Mp3File mp3 = new Mp3File(file.getPath());
            return new ShadowMediaPlayer.MediaInfo((int) mp3.getLengthInMilliseconds(), 0);
        } catch (Exception e) {
            unplayable.add(source);
            return new ShadowMediaPlayer.MediaInfo(0, -1);
        }
    }

    private static File fileOf(DataSource source) throws Exception {
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (!name.startsWith("http")) {
            return new File(name.startsWith("file://") ? name.substring(7) : name);
        }
        // An http source is fetched whole into a temporary file, removed when the JVM exits,
        // because Mp3File reads from a file. An error status such as 404 makes getInputStream
        // throw, so the source counts as unplayable.
        HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
        File file = File.createTempFile("stream", ".mp3");
        file.deleteOnExit();
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static void addTags(DataSource source, File file) {
        try {
            Mp3File mp3 = new Mp3File(file.getPath());
            // ID3v2 is preferred when present; mp3agic's ID3v2 extends ID3v1, so either fits. The
            // duration is stored even when there is no tag.
            ID3v1 tags = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(mp3.getLengthInMilliseconds()));
            if (tags != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.getTitle());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.getArtist());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.getAlbum());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.getYear());
            }
        } catch (Exception e) {
            // Not an audio file: nothing to tell.
        }
    }

    /** An open file is known by its path and offset, as a device knows it, so its tags can be found. */
    private static String pathOf(FileDescriptor fd, long offset) {
        try {
            int number = ReflectionHelpers.getField(fd, "fd");
            // Resolves the descriptor through /proc, which exists only on Linux; elsewhere the
            // fallback key is used. An asset at offset 1024 in the package gives "<package
            // path>@1024".
            String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
            // Offset 0 gives the bare path, so an opened whole file and the same file named by its
            // path share one key.
            return offset == 0 ? path : path + "@" + offset;
        } catch (Exception e) {
            return fd + "@" + offset;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
