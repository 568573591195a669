package cloud.lornevia.quranaymanswed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis from start() until stop(). The first run
 * comes one interval after start().
 */
public class IntervalTimer {
    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private long intervalMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // The task may have stopped the timer itself.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        }
    };

    public IntervalTimer(Runnable task) {
        this.task = task;
    }

    public void start(long intervalMillis) {
        // Clears any pending tick, so a restart never leaves two chains of ticks running.
        stop();
        this.intervalMillis = intervalMillis;
        running = true;
        handler.postDelayed(tick, intervalMillis);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
