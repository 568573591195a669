/*
 * Launches the app through AppHost, which starts the episode server and resets the app's static
 * state. It then prints the toolbar title and one line per list row, each built by text() from the
 * row's visible TextViews. Finally it draws the decor view into a bitmap and writes it as a PNG.
 * main runs the class under JUnit so that it can be started as a program, and its exit status
 * tells whether the test passed.
 */
package cloud.lornevia.quranaymanswed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the app on its host, then prints what the screen shows (the toolbar title and
 * each list row's text) and writes a screenshot to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        // JUnitCore honours the @RunWith runner, so the Robolectric Android environment is set up
        // even when the class is started from main.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when every test passed, 1 otherwise, so a calling script can tell a
        // failed start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Podcast24203 activity = new AppHost().start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println(toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, so rows below the
        // screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + text(list.getChildAt(i)));
        }
        View screen = activity.getWindow().getDecorView();
        // setup() in AppHost.start has already measured and laid out the decor view, so its width
        // and height are the screen size; createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The shown texts of a view and its children, joined. */
    static String text(View view) {
        if (view instanceof TextView) {
            // A TextView that is not VISIBLE yields an empty string, which the caller skips, so
            // hidden labels add no separator.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    // Example: children reading "Episode 1", "" and "12:30" give "Episode 1 |
                    // 12:30"; the separator goes only between non-empty parts.
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
