package com.raltemex.ceramahhabibluthfioffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count so that the cell width is closest, amongst up to nine
 * candidate span counts, to the width determined by a reference width and the desired span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * This holds the desired count. Computed counts go to the superclass alone, so every search
     * starts from the desired count again.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Tries spanCount up to spanCount + 8 and needs spanCount > 0. Example: width 2160, reference
     * 1080, spanCount 2 gives desiredWidth 540. Candidates 2, 3 and 4 give errors 540, 180 and 0.
     * Candidate 5 gives 108, which is above the previous error, so the search stops and returns 4.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView view = recyclerView.get();
        if (view == null) return spanCount;

        if (view.getWidth() == 0)
        {
            // Not laid out yet; recompute once the layout is known.
            view.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return spanCount;
        }

        Context context = view.getContext();
        int countCandidate = spanCount;
        if (ScreenUtils.shouldAdjustColumns(context))
        {
            int
                    width  = view.getWidth(),
                    desiredWidth  = ScreenUtils.getReferenceWidth(context) / spanCount,
                    minWidthError = Integer.MAX_VALUE,
                    priorWidthError = Integer.MAX_VALUE, widthError;

            for (int i = 0; i < 9; i++)
            {
                int candidate = spanCount + i;
                // Integer division truncates, for example 1000 / 3 = 333.
                widthError = Math.abs((width / candidate) - desiredWidth);
                // The strict comparison keeps the smaller candidate when two errors tie.
                if (widthError < minWidthError)
                {
                    minWidthError     = widthError;
                    countCandidate = candidate;
                }
                else if (widthError > priorWidthError)
                {
                    // Stop once the width error starts increasing
                    break;
                }

                priorWidthError = widthError;
            }
        }

        return countCandidate;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView view;

        public SpanCountUpdater(RecyclerView view)
        {
            this.view = view;
        }

        /**
         * The listener removes itself before recomputing, because computeSpanCount registers a new
         * one if the width is still 0.
         */
        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                view
                        .getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
