package com.galrivio.naserqatmi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that its marquee keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    /**
     * Required constructors.
     */

    public ScrollingTextView(Context context) {
        // All three constructors exist so the view can be created in code or inflated from layout
        // XML, with or without a style attribute.
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * isFocused() is overridden to cause the text to 'always be selected', which is a trick
     * to get the ellipses to always scroll.
     *
     * @return  true
     */
    @Override
    public boolean isFocused() {
        // A TextView runs its marquee only while focused or selected. Always answering true keeps
        // the text scrolling even when another view holds the real focus.
        return true;
    }

    /**
     * Only passes focus gains on to the TextView, so that losing focus does not stop the
     * scrolling.
     *
     * @param focused           Whether the view has focus.
     * @param direction         The direction focus moved.
     * @param previouslyFocused The previously focused rectangle.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocused) {
        if (focused) {
            // Gains still reach TextView, so its own focus handling on gain is unchanged.
            super.onFocusChanged(focused, direction, previouslyFocused);
        }
    }

    /**
     * Only passes window focus gains on to the TextView, so that the window losing focus does
     * not stop the scrolling.
     *
     * @param hasWindowFocus    True if it has window focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

}
