package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that gets notified of screen insets and shows scrims in the padding area.
 *
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    /**
     * Null until fitSystemWindows runs, so the scrim is not painted before insets are known.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;
    /**
     * Shared by all four strips on every draw to avoid allocating while drawing.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Public constructor.
     *
     * @param context           The context that inflates this LinearLayout.
     * @param attributeSet      The attributes to use.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    /**
     * Public constructor.
     *
     * @param context           The context that inflates this LinearLayout.
     * @param attributeSet      The attributes to use.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        readAttributes(context, attributeSet, defaultStyle);
    }

    /**
     * Read the attributes from the given context and stash them for future use.
     *
     * @param context       The context that inflates this LinearLayout.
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

        // If insetForeground is unset, scrim stays null and draw paints nothing extra.
        scrim = attr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // All values are read before recycling; attr is not used afterwards.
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
        // Example: width 720, height 1280, insets top 48, bottom 96, left and right 0. This gives
        // (0,0,720,48) on top and (0,1184,720,1280) below. The side strips cover 48 to 1184 only,
        // so corners are not painted twice.
        if (insets != null && scrim != null) {
            final int s = canvas.save();
            // Moves the canvas by the scroll offset so the strips stay at the visible edges;
            // restoreToCount reverses it.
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
        // A private copy, so the caller changing its Rect later does not move the scrim.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // This skips super, so no padding is applied to this view. Returning true keeps the insets
        // from going further.
        return true;
    }

    /** Registers this view as the scrim's callback. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Allows an animated or state-changing scrim to invalidate this view. The callback is
            // removed on detach so the drawable does not hold the view.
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
