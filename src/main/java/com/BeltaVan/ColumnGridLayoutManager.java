/*
 * A GridLayoutManager that refits its span count to the width of its RecyclerView once attached.
 * this.spanCount keeps the count requested through setSpanCount. calculateColumnCount starts from
 * that count and, when ScreenUtils enables column fitting, picks the count whose cell width is
 * closest to the reference width divided by the requested count. If the view has no width yet, a
 * one-shot ResizeListener reruns the calculation after the next layout.
 */
package com.BeltaVan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its column count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Held weakly so the layout manager does not keep a detached view alive; onDetachedFromWindow
     * resets it to empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateColumnCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)        {
            return spanCount;
        }

        // Before the first layout the width is 0, so the fit is deferred to a ResizeListener and
        // the requested count is used meanwhile.
        if (recyclerView.getWidth() == 0)        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isColumnFitEnabled(context))        {

            int recyclerViewWidth = recyclerView.getWidth();
            // Target cell width, derived from the requested count.
            int preferredWidth = ScreenUtils.getReferenceWidth(context) / spanCount;

            int bestSpanCount = spanCount;
            int closestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;

            // Tries the requested count and the eight above it, stopping once the difference
            // grows. Example: count 2, reference 1200 and width 1800 give a target of 600; 2 gives
            // a difference of 300, 3 gives 0, 4 gives 150 and stops, so the result is 3.
            int iterationCount = 9;
            for (int i = 0; i < iterationCount; i++)            {
                int candidateSpanCount = spanCount + i;
                int cellWidth = recyclerViewWidth / candidateSpanCount;
                int diff = Math.abs(cellWidth - preferredWidth);
                if (diff < closestDiff)                {
                    closestDiff = diff;
                    bestSpanCount = candidateSpanCount;
                }                else if (diff > previousDiff)                {
                    break;
                }

                previousDiff = diff;
            }

            spanCount = bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        int spanCount = calculateColumnCount(this.spanCount);
        // The fitted count goes to the grid alone; this.spanCount keeps the count given.
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)     {
        super.setSpanCount(spanCount);
        // Records the requested count so later fits start from it rather than from a fitted value.
        this.spanCount = spanCount;
    }

    protected final class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ResizeListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removed on the first callback so the fit runs once; before Jelly Bean only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }            else            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Starts from the span count given, not from a fitted one, so the count stays stable.
            int spanCount = calculateColumnCount(ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
