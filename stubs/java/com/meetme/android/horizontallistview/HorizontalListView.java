package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Stand-in for MeetMe's HorizontalListView, which no registry serves: lays every view of its
 * adapter in one row (no recycling, no fling, no XML attributes read), scrolls by dragging, and
 * reports a click or long click on an item view to the AdapterView listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private final int touchSlop;
	private int contentWidth;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	private final OnClickListener itemClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = indexOfChild(v);
			if (position >= 0) {
				performItemClick(v, position, adapter.getItemId(position));
			}
		}
	};

	private final OnLongClickListener itemLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = indexOfChild(v);
			OnItemLongClickListener listener = getOnItemLongClickListener();
			return position >= 0 && listener != null
					&& listener.onItemLongClick(HorizontalListView.this, v, position, adapter.getItemId(position));
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		fillViews();
	}

	@Override
	public View getSelectedView() {
		// This is always null in this stub; the library returns the item view at the position
		// given to setSelection.
		return null;
	}

	/** No selection is kept. */
	@Override
	public void setSelection(int position) {
	}

	/** Replaces the children with a fresh view for every adapter item. */
	private void fillViews() {
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				// These replace any click or long-click listener the adapter set on the item view,
				// whereas the library finds tapped items with its own gesture detection instead of
				// setting listeners on them.
				child.setOnClickListener(itemClick);
				child.setOnLongClickListener(itemLongClick);
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int width = getPaddingLeft() + getPaddingRight();
		int height = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			child.measure(getChildMeasureSpec(unspecified, 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x - getPaddingLeft();
		scrollClamped(getScrollX());
	}

	private void scrollClamped(int x) {
		int max = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
		scrollTo(Math.max(0, Math.min(max, x)), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastX = downX;
			dragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			return startsDrag(ev);
		default:
			return false;
		}
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
			dragging = true;
			lastX = ev.getX();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastX = downX;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging || startsDrag(ev)) {
				scrollClamped(getScrollX() + (int) (lastX - ev.getX()));
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return true;
	}
}
