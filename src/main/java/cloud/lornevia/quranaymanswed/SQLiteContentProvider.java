/*
 * Abstract ContentProvider base that adds only a private per-thread Boolean, which starts as null
 * for each thread.
 */
package cloud.lornevia.quranaymanswed;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
