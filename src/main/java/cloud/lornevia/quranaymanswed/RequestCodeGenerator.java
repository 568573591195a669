package cloud.lornevia.quranaymanswed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so that intents that differ only in their extras
 * do not replace one another.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The first code is 1, and each call gives the next.
        return lastCode.incrementAndGet();
    }
}
