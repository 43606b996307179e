package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that gets notified of screen insets and shows scrims in the padding area.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    /**
     * Null until fitSystemWindows runs; until then draw paints no scrim.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;
    /**
     * Reused on every draw so drawing allocates no new Rect.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Public constructor.
     *
     * @param context           The context that inflates this FrameLayout.
     * @param attributeSet      The attributes to use.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    /**
     * Public constructor.
     *
     * @param context           The context that inflates this FrameLayout.
     * @param attributeSet      The attributes to use.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        readAttributes(context, attributeSet, defaultStyle);
    }

    /**
     * Read the attributes from the given context and stash them for future use.
     *
     * @param context       The context that inflates this FrameLayout.
     * @param attributeSet  The attributes to use.
     * @param defaultStyle  The default style to use.
     */
    private void readAttributes(Context context, AttributeSet attributeSet, int defaultStyle) {
        final TypedArray attr = context.obtainStyledAttributes(attributeSet,
                                                                    R.styleable.ScrimInsetsFrameLayout,
                                                                    defaultStyle,
                                                                    0);
        if (attr == null) {
            return;
        }

        // Without an inset foreground the scrim stays null and nothing is drawn over the insets.
        scrim = attr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // Values must be read before recycling; attr is not touched afterwards.
        attr.recycle();
        setWillNotDraw(true); // defer: change to 'false' when there's a scrim after inset-fitting,
                              // to 'true' otherwise.
    }

    /**
     * Draws the layout, then the scrim over the inset areas.
     *
     * @param canvas The canvas on which to draw the view.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Example: a 1080x1920 view with top 63 and bottom 126 gets strips (0,0,1080,63) and
        // (0,1794,1080,1920). The side strips span only 63 to 1794, so corners are painted once.
        if (insets != null && scrim != null) {
            final int s = canvas.save();
            // Shifts by the scroll offset so the scrim stays over the visible edges when the
            // content is scrolled; restoreToCount undoes it.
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
        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // super is not called, so this view's padding is left unchanged. Returning true stops the
        // insets from being passed further.
        return true;
    }

    /** Registers this view as the scrim's callback. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets a drawable that animates or changes state invalidate this view. It is cleared
            // on detach so the drawable does not keep the view reachable.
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
