package cloud.lornevia.quranaymanswed;

/**
 * Set on one thread (usually the main thread) and polled by the worker doing the task.
 */
public class CancellationFlag implements CancellableTask {

    /**
     * Volatile, so the worker's polling sees a cancel set on another thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
