package cloud.lornevia.quranaymanswed;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode's audio the default ringtone, notification sound or alarm sound. The audio
 * (an asset under AUDIO_FOLDER, a local file or a remote URL) is copied to the external storage
 * directory for that sound type, in the AUDIO_FOLDER folder there, added to the media store as
 * that kind of sound and set as the default for RINGTONE_TYPE (a RingtoneManager type). From
 * Android 10 on, the media store makes that file itself and the audio is written into it. Reports
 * RINGTONE_SET, or ERROR when the audio could not be had, as a local broadcast with the request's
 * extras.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("cloud.lornevia.quranaymanswed.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("cloud.lornevia.quranaymanswed.SetRingtoneService.AUDIO_FOLDER");
        // Without RINGTONE_TYPE the ringtone is set.
        int type = intent.getIntExtra("cloud.lornevia.quranaymanswed.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Uri soundUri = null;
        if (item != null) {
            try {
                // From Android 10 (Q) the media store makes the file and the audio is written
                // through it. Before that the file is copied first and then registered.
                soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? addToMediaStore(item, audioFolder, type)
                        : addToMediaStore(copyAudio(item, audioFolder, type), item, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String action;
        if (soundUri != null) {
            // The default changes only when a media store entry was made.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = "cloud.lornevia.quranaymanswed.SetRingtoneService.RINGTONE_SET";
        } else {
            action = "cloud.lornevia.quranaymanswed.SetRingtoneService.ERROR";
        }
        Intent bcIntent = new Intent(action);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with the result, so a receiver can match it to its request.
        bcIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }

    /**
     * Copies the item's audio to a file named as the URI's last segment. A partly written file is
     * deleted.
     */
    private File copyAudio(AudioItem item, String audioFolder, int type) throws IOException {
        // With no folder the file goes straight into the type's directory.
        String folder = audioFolder != null ? audioFolder : "";
        File directory = new File(Environment.getExternalStoragePublicDirectory(typeDirectory(type)), folder);
        // The result is ignored. A directory that cannot be made makes the FileOutputStream below
        // throw, and that is reported as ERROR.
        directory.mkdirs();
        // The same episode always gets the same name, so setting it again overwrites the file.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Opened before the file is created, so audio that cannot be had leaves no file behind.
        InputStream in = openAudio(item, folder);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // Deleted so that a half-written file is never registered as a sound.
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Android 10 and later: adds an entry for the sound, in the type's directory and AUDIO_FOLDER
     * there, and writes the audio into the file the media store made for it. An entry whose audio
     * could not be written is removed again.
     */
    private Uri addToMediaStore(AudioItem item, String audioFolder, int type) throws IOException {
        String folder = audioFolder != null ? audioFolder : "";
        // Opened before the insert, so no entry is made for audio that cannot be opened.
        InputStream in = openAudio(item, folder);
        try {
            ContentValues values = soundValues(item, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            // The MIME type is audio/mpeg whatever the source.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For example, an alarm with folder "sounds" gives "Alarms/sounds", and an alarm with
            // no folder gives "Alarms/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, typeDirectory(type) + "/" + folder);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI from a refused insert is returned as it is, and the caller reports ERROR.
            if (uri != null) {
                try {
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // Removing the entry keeps an empty sound out of the media store.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private static String typeDirectory(int type) {
        // Any type other than alarm or notification goes to the ringtones directory.
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // As in the track information: the URI is relative to the audio folder in the assets.
            return getAssets().open(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Anything that is neither an asset nor a local file is read as a URL.
        return new URL(item.uri).openStream();
    }

    /** Copies all of in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed even on failure. in is left to the caller, which closes it.
            out.close();
        }
    }

    /**
     * Adds the file to the media store as a sound of the given type only, replacing an entry the
     * same file had, and gives its content URI (null when the store refuses it).
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = soundValues(item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The old entry for this path is removed first, so the file ends up with one entry holding
        // the current values.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }

    /** The entry's title, artist and album, marked as a sound of the given type only. */
    private static ContentValues soundValues(AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, item.album);
        // For an alarm, notification or ringtone exactly one of these three flags is true. Any
        // other type leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Never marked as music, whatever the type.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }
}
