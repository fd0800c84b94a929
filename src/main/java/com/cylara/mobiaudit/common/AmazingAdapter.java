/*
 * Base adapter that drives a sectioned list with a pinned header and paging on scroll. getView
 * delegates row creation to getAmazingView, then tells bindSectionHeader whether the row opens its
 * section. onScroll repositions the pinned header through the owning AmazingListView and, when the
 * last row is visible, asks for the next page once per item count. Subclasses supply the
 * SectionIndexer mapping, which both header decisions rely on.
 */
package com.cylara.mobiaudit.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of an AmazingListView: rows grouped in sections, each row told whether it opens its
 * section, and the pinned header configured for the first visible row. When the list is
 * scrolled to its end, onNextPageRequested gets the position of the next row to load.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	/**
	 * Total item count for which a page was last requested. It starts at -1, so the first scroll
	 * to the end always requests. It keeps its value until the count changes, so repeated scroll
	 * events at the end never repeat the request.
	 */
	private int requestedCount = -1;

	protected abstract void onNextPageRequested(int position);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		// A row opens its section exactly when the section's first position is the row itself.
		bindSectionHeader(res, position, getPositionForSection(getSectionForPosition(position)) == position);
		return res;
	}

	/**
	 * Gone for an empty list, pushed up when the row is the last of its section (the next section
	 * begins right after it), visible otherwise.
	 */
	public int getPinnedHeaderState(int position) {
		if (position < 0 || getCount() == 0)
			return PINNED_HEADER_GONE;
		int nextSectionPosition = getPositionForSection(getSectionForPosition(position) + 1);
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1)
			return PINNED_HEADER_PUSHED_UP;
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof AmazingListView)
			((AmazingListView) view).configureHeaderView(firstVisibleItem);
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& requestedCount != totalItemCount) {
			requestedCount = totalItemCount;
			onNextPageRequested(totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
