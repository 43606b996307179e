package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that gets notified of screen insets and shows scrims in the padding area.
 *
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    /**
     * Stays null until fitSystemWindows runs, and draw skips the scrim while it is null.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;
    /**
     * A single Rect reused for each strip, so drawing allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Public constructor.
     *
     * @param context           The context that inflates this RelativeLayout.
     * @param attributeSet      The attributes to use.
     */
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    /**
     * Public constructor.
     *
     * @param context           The context that inflates this RelativeLayout.
     * @param attributeSet      The attributes to use.
     */
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        readAttributes(context, attributeSet, defaultStyle);
    }

    /**
     * Read the attributes from the given context and stash them for future use.
     *
     * @param context       The context that inflates this RelativeLayout.
     * @param attributeSet  The attributes to use.
     * @param defaultStyle  The default style to use.
     */
    private void readAttributes(Context context, AttributeSet attributeSet, int defaultStyle) {
        final TypedArray attr = context.obtainStyledAttributes(attributeSet,
                                                                    R.styleable.ScrimInsetsFrameLayout,

                                                                    // Uses the same styleables as ScrimInsetsFrameLayout.
                                                                    defaultStyle,
                                                                    0);
        if (attr == null) {
            return;
        }

        // If insetForeground is absent, scrim is null and only the layout itself is drawn.
        scrim = attr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // After recycling, attr must not be read again, so the drawable is taken first.
        attr.recycle();
        setWillNotDraw(true); // defer: change to 'false' when there's a scrim after inset-fitting,
                              // to 'true' otherwise.
    }

    /**
     * Draw the scrim with the dimensions provided by the padding.
     *
     * @param canvas The canvas on which to draw the view.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Example: 1440x2560 with top 84, bottom 168, left 0, right 0. The top strip is
        // (0,0,1440,84) and the bottom strip (0,2392,1440,2560). The side strips run from 84 to
        // 2392, so the corners are covered once.
        if (insets != null && scrim != null) {
            final int s = canvas.save();
            // Offset by the scroll position so the scrim stays over the visible edges; the saved
            // count is restored afterwards.
            canvas.translate(getScrollX(),getScrollY());

            // Top.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left side.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right side.
            scrimBounds.set(
                    width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(s);
        }
    }

    /**
     * Called on the view hierarchy when the system window insets are ready; stores them and
     * enables drawing if there is a scrim.
     *
     * @param insets The insets as a Rect Object to fit.
     * @return  Always returns true.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy, independent of the Rect the caller passes in.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Without a super call the insets are not turned into padding. Returning true stops them
        // from being passed on.
        return true;
    }

    /** Registers this view as the scrim's callback. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Needed for an animated or state-changing drawable to invalidate this view. It is
            // undone on detach so the drawable does not retain the view.
            scrim.setCallback(this);
        }
    }

    /** Removes the scrim's callback. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Sets the callback to use on insets.
     *
     * @param insetsCallback    The callback to use on insets.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Interface for a callback to use when insets are triggered.
     */
    public interface OnInsetsCallback {
    }
}
