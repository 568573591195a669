package cloud.lornevia.quranaymanswed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content view, so the subclass can look
 * its views up right after super.onCreate, and then the toolbar from that layout (R.id.toolbar)
 * when isToolbarEnabled. The toolbar shows Up when isParentReachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the toolbar lookup below, which finds R.id.toolbar in the layout
        // set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Up shows only when isParentReachable; isDetailActivity decides what Up then does.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // The toolbar's colour is its background colour; -1 (and hue -1) when it has none.
            int color = -1;
            int hue = -1;
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // The hue is in degrees, and the cast makes it 0 to 359. For example, pure red
                // gives 0 and pure blue gives 240.
                hue = (int) hsv[0];
            }
            onToolbarSwatchReady(color, hue);
        }
    }

    /**
     * The banner is loaded after the first frame has been queued, so ads never hold up the
     * screen's own content.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The screen may finish between posting and running; no ad is loaded then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Brings the ad service up to date; a screen with a banner places it after calling super.
     */
    public void onDelayedAdLoad() {
        AdManager.refresh();
    }

    /**
     * A detail screen goes back to the list below it instead of starting its parent again.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (isDetailActivity()) {
            // finish returns to the screen below on the back stack instead of creating the parent
            // anew.
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has filled the menu with inflater; the
     * menu is shown when display is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        // The menu shows only when both the base result and display are true.
        return super.onCreateOptionsMenu(menu) && display;
    }

    /**
     * Called once the toolbar is set, with its colour and hue (-1 when unknown). By default the
     * status bar takes the toolbar's colour when the screen handles its window colour itself.
     */
    protected void onToolbarSwatchReady(int color, int hue) {
        // setStatusBarColor exists from Lollipop on. An opaque white toolbar is also -1 as an int,
        // so it leaves the status bar unchanged too.
        if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The screens, as class names below the package, that this screen's Up may lead to.
     */
    public String[] getParentClassNamesArray() {
        // By default every listed screen counts as a parent; a subclass may return fewer.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public static class NavigationHelper {
        /**
         * True when the activity, an AndromoActivity, has Up in the given navigation style. Only
         * the "material" style puts Up in the toolbar; it leads to the parent that the manifest
         * names for the activity, and only when that parent is one of the activity's
         * getParentClassNamesArray screens.
         */
        public boolean canReachParent(Activity activity, String navigationStyle) {
            String parent = NavUtils.getParentActivityName(activity);
            // With no parent in the manifest, or in any style other than "material", there is no
            // Up.
            if (parent == null || !"material".equals(navigationStyle)) {
                return false;
            }
            String classPrefix = activity.getPackageName() + ".";
            // The cast requires an AndromoActivity; any other activity throws ClassCastException
            // here.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // The manifest gives full class names, so each listed name gets the package prefix
                // before comparing.
                if (parent.equals(classPrefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
