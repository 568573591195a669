package cloud.lornevia.quranaymanswed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created; before that no network can be checked and none counts as connected.
 */
public final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context c) {
        // Only the application context is kept, so this static field never holds an activity or
        // service alive.
        context = c.getApplicationContext();
    }

    static boolean isConnected() {
        final ConnectivityManager cm = context != null ? (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        // getActiveNetworkInfo gives null when there is no active network, which counts as not
        // connected.
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }
}
