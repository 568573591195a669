package cloud.lornevia.quranaymanswed;

import android.app.Activity;

/**
 * Work that a screen does at a lifecycle step when it does not do it itself.
 */
public final class ActivityLifecycle {
    private ActivityLifecycle() {
    }

    /**
     * Saves the shared audio cache if it changed, as the episode list does with its bound cache
     * service when it stops, so that cache changes made while this screen was shown are kept.
     */
    public static void onStop(Activity activity) {
        // No bound service is passed because this screen holds none; only the activity is given.
        AudioCacheService.saveCacheIfChanged(activity, null);
    }
}
