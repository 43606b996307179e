/*
 * Grid layout manager that, on large screens, raises the column count so each column stays close
 * to the width it would have if the full screen were split into the requested count. The requested
 * count is kept and every recalculation starts from it. onAttachedToWindow computes the count at
 * once, and when the RecyclerView has no width yet, a one-shot global layout listener repeats the
 * calculation after layout.
 */
package com.galrivio.naserqatmi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly and emptied on detach. While it is empty, calculateSpanCount simply returns the
     * requested count.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // Kept so each recalculation starts from the count asked for, not from a calculated one.
        this.spanCount = spanCount;

        recyclerRef = new WeakReference<>(null);
    }

    /**
     * A one-shot listener: it removes itself first, so later layout passes do not recompute the
     * count. The API check is needed because removeOnGlobalLayoutListener first appeared in Jelly
     * Bean.
     */
    final protected class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The result is set on the layout manager the view holds at that moment, cast to
            // GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            int spanCount = ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount);
            layoutManager.setSpanCount(spanCount);
        }
    }


    /**
     * Returns a count of at least spanCount and at most spanCount + 8. Off large screens, or
     * before the view has a width, it returns spanCount unchanged.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();

        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountListener(recyclerView)
            );
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                int viewWidth = recyclerView.getWidth();
                // Gives the target column width. spanCount is at least 1, because
                // GridLayoutManager rejects smaller counts, so the division is defined.
                int viewWidthNominal = DisplayUtils.getScreenWidth(context) / spanCount;

                // Choose SpanCount with the smallest difference to attain desired size
                final int SPAN_COUNT_ATTEMPTS = 9; // Limit potential runaway numbers for nominal widths
                int spanCountAttempt;

                int prevWidthDifference = Integer.MAX_VALUE;
                int widthDifference;
                int minWidthDifference = Integer.MAX_VALUE;

                int bestSpanCount = spanCount;

                // For example, with a view width of 1600, a screen width of 1200 and spanCount 4,
                // the target is 300. Count 4 gives 400 (difference 100), 5 gives 320 (20) and 6
                // gives 266 (34). The difference grows at 6, so the method returns 5.
                for (int count = 0; count < SPAN_COUNT_ATTEMPTS; ++count)  {
                    spanCountAttempt = spanCount + count;

                    int testWidth = viewWidth / spanCountAttempt;

                    widthDifference = Math.abs(testWidth - viewWidthNominal);

                    // Keep the closest match so far
                    if (widthDifference < minWidthDifference) {
                        minWidthDifference = widthDifference;
                        bestSpanCount = spanCountAttempt;
                    }

                    // Stop once the difference starts growing
                    if (widthDifference > prevWidthDifference) {
                        return bestSpanCount;
                    }

                    prevWidthDifference = widthDifference;
                }

                return bestSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference is stored before calculating, because calculateSpanCount reads the view
        // through it.
        this.recyclerRef = new WeakReference<>(recyclerView);
        int spanCount = this.calculateSpanCount(this.spanCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,  RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Emptying the reference on detach means a pending listener's later setSpanCount call
        // still works, while new calculations fall back to the requested count.
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }
}
