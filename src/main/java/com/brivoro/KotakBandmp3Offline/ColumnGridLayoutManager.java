/*
 * Grid layout manager that, once attached to a RecyclerView, adjusts its column count on tablets
 * so each column in the view is about as wide as the screen width divided by the requested count.
 * Attaching stores a weak reference to the view and recalculates the count. If the view has no
 * width yet, a one-shot global-layout listener repeats the calculation after layout. Detaching
 * clears the reference.
 */
package com.brivoro.KotakBandmp3Offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class resets its span count based on the current display width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Held weakly and reset to an empty reference on detach, so the manager does not keep a
     * detached view alive; while it is empty, calculateSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Last count passed to setSpanCount, used as the starting point whenever the count is
     * recalculated.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int spanCount) // the output of calculation; input is the initial span count set by the caller
    {
        int result = spanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
        {
            return result;
        }
        // Width is zero before the first layout pass, so the count is left as is and a listener
        // recalculates it once layout has happened.
        if (recyclerView.getWidth() == 0)
        { // width hasn't been set yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return result;
        }
        Context context = recyclerView.getContext();
        boolean isTablet = DisplayUtil.isTablet(context);
        if (isTablet)
        {
            int targetSpanCount = spanCount;
            final int candidateCount = 9;
            int screenWidth = DisplayUtil.screenWidth(context);
            // The target is the width each column would get across the full screen with the
            // requested count; candidates are measured against the view's own width instead.
            int targetColumnWidth = screenWidth / targetSpanCount;
            int minDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int viewWidth = recyclerView.getWidth();
            // Tries counts from spanCount up to spanCount + 8 and keeps the one whose column width
            // is closest to the target. Example: screen 1200 and count 3 give a target of 400;
            // with view width 2000, 3 gives 666 (diff 266), 4 gives 500 (100), 5 gives 400 (0), 6
            // gives 333 (67), which exceeds the previous diff, so the loop stops with 5.
            for (int i=0; i<candidateCount; i++) // i is the increment to add to the initial span count
            {
                int candidateSpanCount = spanCount + i;
                int candidateColumnWidth = viewWidth / candidateSpanCount;
                int diff = Math.abs(candidateColumnWidth - targetColumnWidth);
                if (diff < minDifference)
                {
                    minDifference = diff;
                    targetSpanCount = candidateSpanCount;
                }
                else if (diff > previousDifference)
                {
                    break; // avoid wasting time because we know we won't find the minimum any more
                }
                previousDifference = diff;
            }
            result = targetSpanCount;
        }
        else
        {
            // Non-tablets keep the requested count.
            result = spanCount;
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Computed results are stored here too, so a later recalculation starts from the last
        // applied count rather than the constructor argument.
        this.spanCount = spanCount; // save for later calculation if needed
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it runs only once; removeOnGlobalLayoutListener
            // exists only from Jelly Bean on, so older versions use the older method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
