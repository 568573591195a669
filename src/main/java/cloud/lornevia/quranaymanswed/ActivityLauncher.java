package cloud.lornevia.quranaymanswed;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity later, for example once an interstitial ad has closed.
 */
public class ActivityLauncher {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Each call starts the intent again from the activity held since construction.
     */
    public void launch() {
        activity.startActivity(intent);
    }
}
