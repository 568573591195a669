/*
 * A stoppable task: one thread calls cancel while the worker polls isCancelled.
 */
package cloud.lornevia.quranaymanswed;

public interface CancellableTask {
    void cancel();

    /**
     * Once this is true, FileDownloader stops copying and deletes the part file.
     */
    boolean isCancelled();
}
