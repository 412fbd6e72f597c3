/*
 * Grid layout manager that, on large screens, adjusts its column count to the RecyclerView's
 * actual width so each column comes close to a target width. The count is recomputed when the view
 * is attached, and again after the next layout if the view had no width yet. The view is held only
 * weakly and the reference is cleared on detach.
 */
package con.antik.azzahirsholawat;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Tracks the last count given to setSpanCount, so each computed result becomes the base for
     * the next computation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries spanCount up to spanCount + 8 columns, keeps the count whose width is nearest the
     * target, and stops once the difference grows. Example: screen width 1200 and spanCount 2 give
     * a target of 600; a 2000-wide view yields widths 1000, 666, 500 with differences 400, 66,
     * 100, so the loop stops at the third try and returns 3.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null)
        {
            return spanCount;
        }
        else if (recyclerView.getWidth() == 0)
        {
            // not laid out yet: recompute once the view has a width
            recyclerView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new SpanCountListener(recyclerView))
            ;
            // Each call made while the width is 0 registers another one-shot listener.
            return spanCount;
        }
        else
        {
            Context context = recyclerView.getContext();

            if (DisplayUtils.isLargeScreen(context))
            {
                final int viewWidth 	    = recyclerView.getWidth();
                // Target column width is the upright screen width split into spanCount columns.
                final int targetItemWidth   =
                    DisplayUtils.getScreenWidth(context) / spanCount;
                int 	  columnCount 	    = spanCount;
                int 	  diff 	            = Integer.MAX_VALUE;
                int 	  previousDiff      = Integer.MAX_VALUE;
                final int checkCount 	    = 9;
                int       i 		        = 0;

                // pick the column count whose width is closest to the target item width
                while (i < checkCount)
                {
                    int checkColumnCount =
                        spanCount + i;
                    int checkColumnWidth =
                        viewWidth / checkColumnCount;
                    int checkDiff 	     =
                        Math.abs(checkColumnWidth - targetItemWidth);

                    if (checkDiff < diff)
                    {
                        columnCount = checkColumnCount;
                        diff        = checkDiff;
                    }
                    else
                    {
                        if (checkDiff > previousDiff) break;
                    }

                    previousDiff = checkDiff;
                    i++;
                }

                return columnCount;
            }
            else
            {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes from the stored count now that a view is available.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so computeSpanCount falls back to its input and the manager keeps no view.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener
        implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // Removes itself first so it runs only once, using the deprecated name before
            // JELLY_BEAN, then recomputes from the outer spanCount and applies the result through
            // the view's layout manager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                this.recyclerView.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this)
                ;
            }
            else
            {
                this.recyclerView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this)
                ;
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                .setSpanCount(computeSpanCount(spanCount))
            ;
        }
    }
}
