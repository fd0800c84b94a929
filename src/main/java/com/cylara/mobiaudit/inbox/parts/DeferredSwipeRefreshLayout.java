/*
 * A SwipeRefreshLayout that holds refresh requests made before its first measure and applies the
 * latest one afterwards. onMeasure sets measured once and replays pendingRefreshing through
 * setRefreshing, which from then on forwards straight to the superclass.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class DeferredSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Becomes true on the first onMeasure and is never reset.
     */
    private boolean measured = false;

    /**
     * Only the last value set before measuring is kept; earlier calls are overwritten.
     */
    private boolean pendingRefreshing = false;

    public DeferredSwipeRefreshLayout(Context context) {
        super(context);
    }

    public DeferredSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!measured) {
            measured = true;
            setRefreshing(pendingRefreshing);
        }
    }

    // refresh state set before the first measure is applied once the layout has been measured
    @Override
    public void setRefreshing(boolean refreshing) {
        if (measured) {
            super.setRefreshing(refreshing);
        } else {
            pendingRefreshing = refreshing;
        }

    }

}
