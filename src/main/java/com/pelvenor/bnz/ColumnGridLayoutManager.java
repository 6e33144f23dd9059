package com.pelvenor.bnz;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Automatically calculates column count based on the RecyclerView width and the base number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /** span count */
    protected int spanCount;
    /** base span count, given to the constructor; each computation starts from it */
    protected final int baseSpanCount;
    /** recycler view reference */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.baseSpanCount = spanCount;
    }

    /**
     * Keeps the last span count set. The computations start from baseSpanCount instead, so a
     * computed count is never the base of the next one.
     */
    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * If the width is still 0, the base count is kept and a one-shot listener recomputes it after
     * layout.
     */
    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(this.baseSpanCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so the manager holds no view after detach. computeSpanCount then returns its
        // input unchanged.
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out and its width is known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        /** recycler view */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView v) { this.recyclerView = v; }

        /**
         * The listener is removed first, so it acts on one layout pass only.
         */
        @Override public final void onGlobalLayout() {
            // Remove listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Create new span count
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // This assumes the view still uses a GridLayoutManager; any other type throws
            // ClassCastException.
            layoutManager.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }

    /**
     * Calculates span count required for an ideal 'column' span count matching child item width
     * with span count offsets for testing view size matching.
     *
     * @param optimalSpanCount base span count
     * @return optimal span count
     */
    protected final int computeSpanCount(int optimalSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) { return optimalSpanCount; }

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return optimalSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isAdaptiveGrid(context)) {
            int width = recyclerView.getWidth();
            int widthNeeded = ScreenUtils.getScreenWidth(context) / optimalSpanCount;
            int bestSpanCount = optimalSpanCount;
            int bestWidthDiff = Integer.MAX_VALUE;
            int currentWidthDiff = Integer.MAX_VALUE;
            int previousWidthDiff = Integer.MAX_VALUE;

            // Tries counts from optimal to optimal+8, keeps the one whose item width is nearest
            // widthNeeded, and stops once the gap grows. Example: screen 1080 with base 2 gives
            // widthNeeded 540. A width of 1600 then gives 800 (gap 260), 533 (gap 7) and 400 (gap
            // 140, stop), so the result is 3.
            for (int i = 0; i < 9; i++) {
                int spanCount = optimalSpanCount + i;
                int itemWidth = width / spanCount;

                currentWidthDiff = Math.abs(itemWidth - widthNeeded);

                if (currentWidthDiff < bestWidthDiff) {
                    bestWidthDiff = currentWidthDiff;
                    bestSpanCount = spanCount;
                }
                else if (currentWidthDiff > previousWidthDiff) {
                    break;
                }

                previousWidthDiff = currentWidthDiff;
            }

            return bestSpanCount;

        } else {
            return optimalSpanCount;
        }
    }
}
