package cloud.lornevia.quranaymanswed;

import java.util.Arrays;

public final class Equality {

    private Equality() {
    }

    /** Null-safe equals; arrays (such as a playlist's shuffled order) compare by content. */
    public static boolean equal(Object a, Object b) {
        // One-element arrays let deepEquals handle nulls and nested arrays the same way.
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }
}
