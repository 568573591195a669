package cloud.lornevia.quranaymanswed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * Returns the manifest label of the screen at index in activity_000_classes, or the app's
     * label when the index names no screen (-1 when the caller found no match).
     */
    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] activityClassNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index of -1, or one past the end of the list, skips the manifest lookup and gives the
        // app's label.
        if (index >= 0 && index < activityClassNames.length) {
            // Entries are class names below the package, so the package name is put in front of
            // each to form the component.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + activityClassNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A listed class that the manifest does not declare falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
