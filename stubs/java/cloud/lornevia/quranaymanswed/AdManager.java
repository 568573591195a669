// Stand-in for the ad service: it holds and shows no ads, so an interstitial lets the next screen open at once.
package cloud.lornevia.quranaymanswed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Would show an interstitial ad before the launch; with no ad to show, the activity starts at once.
     */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }

    /**
     * Would place a banner in the container; with no banner, the container stays empty and takes no space.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    /**
     * Would reload the ads on show; there are none to reload.
     */
    public static void refresh() {
    }
}
