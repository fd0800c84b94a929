/*
 * The list owns the header view, measures and lays it out after its own rows, and draws it over
 * the children in dispatchDraw. The adapter drives it: setAdapter registers the adapter as scroll
 * listener, and its onScroll calls configureHeaderView with the first visible row. onLayout calls
 * it as well, so the header is placed correctly before any scroll happens.
 */
package com.cylara.mobiaudit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose current section header stays pinned at the top; the next section's first row
 * pushes it up. The adapter must be an AmazingAdapter.
 */
public class AmazingListView extends ListView {
	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;
	private AmazingAdapter adapter;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		if (headerView != null)
			setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Casts unconditionally, so passing any other adapter type throws ClassCastException here.
		this.adapter = (AmazingAdapter) adapter;
		setOnScrollListener(this.adapter);
		super.setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position) {
		if (headerView == null || adapter == null)
			return;
		switch (adapter.getPinnedHeaderState(position)) {
			case AmazingAdapter.PINNED_HEADER_VISIBLE:
				adapter.configurePinnedHeader(headerView, position, 255);
				// Lays the header out again only when it has moved, avoiding a layout pass on
				// every scroll event.
				if (headerView.getTop() != 0)
					headerView.layout(0, 0, headerWidth, headerHeight);
				headerVisible = true;
				break;
			case AmazingAdapter.PINNED_HEADER_PUSHED_UP:
				View firstView = getChildAt(0);
				// With no child yet, the header is treated as fully shown, since bottom equals its
				// height.
				int bottom = firstView != null ? firstView.getBottom() : headerHeight;
				int y = 0;
				int alpha = 255;
				// Slides and fades the header as the section's last row leaves. For example,
				// height 40 and row bottom 30 give y = -10 and alpha = 255 * 30 / 40 = 191.
				if (bottom < headerHeight) {
					y = bottom - headerHeight;
					alpha = 255 * (headerHeight + y) / headerHeight;
				}
				adapter.configurePinnedHeader(headerView, position, alpha);
				if (headerView.getTop() != y)
					headerView.layout(0, y, headerWidth, headerHeight + y);
				headerVisible = true;
				break;
			default:
				headerVisible = false;
				break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible)
			drawChild(canvas, headerView, getDrawingTime());
	}
}
