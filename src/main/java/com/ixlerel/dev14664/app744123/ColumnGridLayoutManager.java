/*
 * Picks a grid column count for a RecyclerView from the view's measured width, treating the
 * requested span count as a minimum. On attach it stores a weak reference to the view and computes
 * a count at once. If the view has no width yet, a one-shot global layout listener computes it
 * again after layout. Computed counts go straight to GridLayoutManager, so the stored minimum is
 * never overwritten.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last count passed to setSpanCount, used as the minimum for every computation.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep the view alive; it is emptied on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            // The listener removes itself first so it runs only once; the removal method was
            // renamed at Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            // The computed count bypasses setSpanCount, which keeps the minimum it is given.
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Before layout the width is 0, so this returns the minimum and schedules a listener to
        // compute again.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference empty, computeSpanCount returns the minimum unchanged.
        RecyclerView oldView = null;
        recyclerViewRef = new WeakReference<>(oldView);
    }

    protected final int computeSpanCount(int minSpans) {
        int spanCount = minSpans;
        RecyclerView view = recyclerViewRef.get();
        if (view == null) return spanCount;
        if (view.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is done
            RecyclerView recyclerView = view;
            SpanLayoutListener layoutListener = new SpanLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            Context context = view.getContext();
            if (ThemeUtils.useAdaptiveSpanCount(context)) {
                int screenWidthInPx = view.getWidth();
                // Example: width 1080, reference width 600, minSpans 2 gives optimal 300; 2, 3 and
                // 4 columns give item widths 540, 360 and 270 (diffs 240, 60, 30), and 5 columns
                // give 216 (diff 84), so the loop stops and 4 is kept.
                int optimalItemWidth = ThemeUtils.getReferenceWidth(context) / minSpans;
                // Try up to 9 column counts starting at minSpans and keep the one whose
                // item width is closest to the optimal item width
                int minItemMeasureDiff = Integer.MAX_VALUE;
                int minItemMeasureSpanCount = minSpans;
                int prevItemMeasureDiff = Integer.MAX_VALUE;
                for (int i = 0; i < 9; i++) {
                    int visColumns = minSpans + i;
                    int actualItemWidth = screenWidthInPx / visColumns;
                    int itemMeasureDiff = Math.abs(actualItemWidth - optimalItemWidth);
                    if (itemMeasureDiff < minItemMeasureDiff) {
                        minItemMeasureDiff = itemMeasureDiff;
                        minItemMeasureSpanCount = visColumns;
                    } else if (itemMeasureDiff > prevItemMeasureDiff) {
                        break;
                    }
                    prevItemMeasureDiff = itemMeasureDiff;
                }
                spanCount = minItemMeasureSpanCount;
            }
        }
        return spanCount;
    }
}
