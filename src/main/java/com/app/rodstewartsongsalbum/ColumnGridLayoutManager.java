/*
 * Grid layout manager that, on TV screens, raises the span count so that each column comes closest
 * to a target width derived from the screen, and keeps the requested count everywhere else. The
 * count is recalculated whenever a recycler view attaches. If that view has no width yet, a
 * one-shot global layout listener repeats the calculation after layout. The view is held weakly
 * and dropped on detach, and while none is attached the given count is returned unchanged.
 */
package com.app.rodstewartsongsalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@code GridLayoutManager} that, starting from the requested number of columns, picks the
 * span count whose column width comes closest to the ideal column width, and recalculates it
 * whenever it is attached to a recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so this manager does not keep a detached recycler view alive; it is reset on detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount and is the starting point of each
     * recalculation.
     */
    protected int spanCount;

    /**
     * Never returns less than defaultSpanCount, since the search only tries larger counts and the
     * first try always becomes the best so far.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {

        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        int width = recyclerView.getWidth();
        // A new listener is registered each time this path is taken, and each listener removes
        // itself after it runs.
        if (width == 0) {  // not laid out yet; recalculate once the layout is done
            SpanCountLayoutListener spanCountLayoutListener =
                    new SpanCountLayoutListener(recyclerView);
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(spanCountLayoutListener);
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.isTv(context)) {
            width = recyclerView.getWidth();
            // Example: a screen 1920 px wide and a default of 4 give a target of 480 px; in a view
            // 1600 px wide, 4 columns are 400 px (off by 80) and 5 are 320 px (off by 160).
            final int IDEAL_COLUMN_WIDTH_PIXELS = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            int smallestDifference = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int lastDifference = Integer.MAX_VALUE;
            // try up to 9 span counts, starting at the default one
            for (int i = 0; i < 9; i++) {
                int newSpanCount = defaultSpanCount + i;
                int proposedWidth = width / newSpanCount;
                int difference = Math.abs(proposedWidth - IDEAL_COLUMN_WIDTH_PIXELS);
                if (difference < smallestDifference) {
                    smallestDifference = difference;
                    bestSpanCount = newSpanCount;
                } else if (difference > lastDifference) {
                    break;  // no hope of going closer
                }
                lastDifference = difference;
            }
            return bestSpanCount;
        } else {
            recyclerView.getWidth();
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        // The search starts from the span count currently set, not from the value given to the
        // constructor.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView; // note, not a weakRef

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            //remove layout listener immediately so this code is run only once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before JELLY_BEAN only the older method name exists.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Uses the outer manager's current spanCount; if the view has been detached meanwhile,
            // calculateSpanCount returns it unchanged.
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
