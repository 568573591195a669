package cloud.lornevia.quranaymanswed;

/**
 * Resource ids that the views read by a name of their own.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleables {
        /**
         * The ScrimInsets layouts' attributes; index 0 is the scrim drawable (insetForeground).
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;

        private Styleables() {
        }
    }
}
