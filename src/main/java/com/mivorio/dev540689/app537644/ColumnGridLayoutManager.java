/*
 * GridLayoutManager that, when the theme's column auto-fit option is on, replaces its span count
 * with the column count whose width best matches the preferred grid width. The count is computed
 * on attach to a window; if the RecyclerView has no width yet, a one-shot global layout listener
 * recomputes it after layout.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak so the manager does not keep a detached view alive; reset to empty on detach, which
     * makes computeSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Mirrors the count last passed to setSpanCount, so each recomputation starts from the count
     * last applied and tries only that count and larger ones.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // Removed first so the listener runs once; versions before Jelly Bean only have
                // the older method name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
        {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isColumnAutoFitEnabled(context))
        {
            // Try column counts from spanCount upward and keep the one whose column width
            // comes closest to the preferred width; stop once the difference grows again.
            final int COL_TYPES = 9;
            int totalWidth = recyclerView.getWidth();
            int aveColumnWidth = ThemeUtils.getPreferredGridWidth(context) / spanCount;
            int colsUsed = spanCount;
            int lastDelta = Integer.MAX_VALUE;
            int leastDelta = Integer.MAX_VALUE;
            // Example: spanCount 2 and a preferred width of 600 give 300 per column; on a 1080 px
            // view, 2, 3 and 4 columns give deltas of 240, 60 and 30, then 5 columns give 84,
            // which exceeds 30, so 4 is used. At most nine counts are tried.
            for (int attempt=0; attempt<COL_TYPES; attempt++)
            {
                int cols = spanCount+attempt;
                int columnWidth = totalWidth / cols;
                int delta = Math.abs(columnWidth-aveColumnWidth);
               if (delta < leastDelta)
                {
                    leastDelta = delta;
                    colsUsed = cols;
                }
                else if (delta > lastDelta)
                {
                    break;
                }
                lastDelta = delta;
            }
            return colsUsed;
        }
        recyclerView.getWidth();
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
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
        this.spanCount = spanCount;
    }
}
