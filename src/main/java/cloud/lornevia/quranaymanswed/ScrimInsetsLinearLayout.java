/*
 * A LinearLayout version of the scrim layout that paints the insetForeground drawable over the
 * system window inset strips after its children. It reads the ScrimInsetsFrameLayout styleable, so
 * the same XML attribute works on both classes. Drawing is enabled only once fitSystemWindows
 * supplies insets and a drawable exists, and the drawable's callback is bound only while the view
 * is attached.
 */
package cloud.lornevia.quranaymanswed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * Stays null until the first fitSystemWindows call, and draw skips the scrim while it is null.
     */
    private Rect insets;
    /**
     * A single Rect reused for all four bands to avoid allocating during draw.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // No drawing until insets arrive. fitSystemWindows re-enables it only when a drawable was
        // found.
        setWillNotDraw(true);
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The translate by the scroll offset keeps the bands on the visible edges of the view.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The left band spans only between the top and bottom bands. Example: height 800, top
            // 24, bottom 48, left 10 gives the area x 0 to 10, y 24 to 752.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the given insets. Returning true consumes them, so children do not also
        // apply them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable is bound as the callback only while attached, so it can request redraws
            // of this view.
            scrimDrawable.setCallback(this);
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }
    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }
    public static interface OnInsetsCallback {


    }
}
