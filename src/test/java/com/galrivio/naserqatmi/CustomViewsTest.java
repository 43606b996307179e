/*
 * Measures, lays out and draws the app's custom views under Robolectric and checks the sizes and
 * pixels they produce. AspectRatioImageView is measured around a 600 by 300 drawable for each
 * aspectDimension flag, the three scrim inset layouts are drawn into a bitmap after being given
 * insets, ScrollingTextView is put through a focus loss, and ColumnGridLayoutManager's span count
 * is read after an attach and after a reattach.
 */
package com.galrivio.naserqatmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Builds the view from an attribute set that holds only the flags, gives it a 600 by 300
     * drawable, a 2:1 ratio, and measures it with the given specs.
     */
    private static AspectRatioImageView measured(String flags, int widthSpec, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectDimension, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(300);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioForEachFlag() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Width fixed at 300, so the height follows the 2:1 ratio: 300 * 300 / 600 = 150.
        AspectRatioImageView byWidth = measured("heightFromWidth",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), unspecified);
        assertEquals(150, byWidth.getMeasuredHeight());

        // Height fixed at 200, so the width is 200 * 600 / 300 = 400.
        AspectRatioImageView byHeight = measured("widthFromHeight",
                unspecified, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(400, byHeight.getMeasuredWidth());

        // Both flags under AT_MOST 300 by 100: a width of 300 would need a height of 150, over the
        // 100 allowed, so the view is expected to take the height of 100 and the width of 200 that
        // keep the ratio.
        AspectRatioImageView inside = measured("heightFromWidth|widthFromHeight",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, inside.getMeasuredWidth());
        assertEquals(100, inside.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsDrawTheScrimOverTheirInsets() throws Exception {
        // Each layout is built by reflection through a (Context, AttributeSet) constructor, so all
        // three must offer one.
        Class<?>[] layouts = {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class};
        for (Class<?> type : layouts) {
            // An opaque red scrim, so drawn pixels can be compared with Color.RED.
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.insetForeground, "#ffff0000").build();
            ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(RuntimeEnvironment.getApplication(), attrs);
            layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            // fitSystemWindows is called by reflection on View, with insets of 5 left, 10 top, 0
            // right and 20 bottom.
            ReflectionHelpers.callInstanceMethod(View.class, layout, "fitSystemWindows",
                    ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(5, 10, 0, 20)));

            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Sample points: (50, 5) in the 10-pixel top band, (50, 190) in the bottom band from
            // 180 to 200, (2, 100) in the 5-pixel left band, and the middle, which must not be
            // red; the first assert names the layout, so a failure says which one.
            assertEquals(type.getSimpleName(), Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 190));
            assertEquals(Color.RED, bitmap.getPixel(2, 100));
            assertNotEquals(Color.RED, bitmap.getPixel(50, 100));
        }
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeRunningWhenFocusLeaves() {
        ScrollingTextView text = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // Forty pixels wide with a single-line marquee, so the text overflows and the marquee has
        // something to scroll.
        text.setLayoutParams(new ViewGroup.LayoutParams(40, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setSingleLine(true);
        text.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        text.setText("A title far too long to fit in the forty pixels that it is given here");
        text.measure(MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        text.layout(0, 0, 40, text.getMeasuredHeight());
        // Made visible and given window focus before both kinds of focus are taken away below.
        text.onVisibilityAggregated(true);
        text.onWindowFocusChanged(true);

        // After losing both view focus and window focus, the view must still report focus, and
        // TextView's private mMarquee must still be running.
        text.onFocusChanged(false, View.FOCUS_DOWN, null);
        text.onWindowFocusChanged(false);

        assertTrue(text.isFocused());
        Object marquee = ReflectionHelpers.getField(text, "mMarquee");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridLayoutManagerPicksTheSpanCountOnALargeScreen() {
        // setup() takes the activity to resumed; the qualifiers give it a 1200dp wide large mdpi
        // screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Runs the main looper so the layout pass that sets the span count takes place.
        shadowOf(Looper.getMainLooper()).idle();

        // screen 1200 / 3 gives columns of 400: 1600 wide, that is 4 columns
        assertEquals(4, manager.getSpanCount());

        // detached and attached again, as in a pager, the count is worked out afresh
        root.removeView(recycler);
        root.addView(recycler, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
