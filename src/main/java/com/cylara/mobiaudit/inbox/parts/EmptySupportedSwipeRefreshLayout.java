/*
 * Swipe-to-refresh container that decides whether a pull refreshes by checking its ListView with
 * id android.R.id.list. A pull over a hidden list, such as while the empty state shows, therefore
 * starts a refresh.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class EmptySupportedSwipeRefreshLayout extends DeferredSwipeRefreshLayout {
    private ListView listView;

    public EmptySupportedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public EmptySupportedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true if the list can still scroll up; a hidden list never can.
     */
    @Override
    public boolean canChildScrollUp() {
        boolean res = false;

        // The list is looked up once and cached. A visible list with no rows counts as unable to
        // scroll up, and without a list the parent's check applies. Example: first visible
        // position 0 with its top at -12 px still scrolls up.
        if(listView == null) {
            listView = (ListView)findViewById(android.R.id.list);
        }

        if(listView != null && listView.getVisibility() == View.GONE) {
            res = false;
        } else {
            if (listView != null) {
                if (listView.getChildAt(0) != null) {
                    res = listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() < 0;
                }
            } else {
                res = super.canChildScrollUp();
            }
        }

        return res;
    }
}
