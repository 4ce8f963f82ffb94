/*
 * Sees every touch in dispatchTouchEvent before the children do, and resizes the header while the
 * grid is at its top. It listens to the grid's scrolling to load more. mPullRefreshing and
 * mPullLoading block a second refresh or load until the caller ends the first with stopRefresh or
 * stopLoadMore. Every touch is still passed on, so the grid scrolls during a pull.
 */
package com.dorladex.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical LinearLayout holding a pull-to-refresh header, a GridView and a load-more footer,
 * with the same API as AbPullListView. Pulling down while the grid is at its top and letting go
 * past the header's height calls onRefresh; tapping the footer, or scrolling the grid to its end,
 * calls onLoadMore.
 */
public class AbPullGridView extends LinearLayout implements AbsListView.OnScrollListener {

	/**
	 * Finger travel is divided by this, so a 90 px drag opens the header by 50 px.
	 */
	private final static float OFFSET_RADIO = 1.8f;

	private AbListViewHeader mHeaderView;
	private AbListViewFooter mFooterView;
	private GridView mGridView;
	private AbOnListViewListener mListViewListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;
	/**
	 * -1 means no gesture is in progress; it is set on ACTION_DOWN and cleared on up or cancel.
	 */
	private float mLastY = -1;

	public AbPullGridView(Context context) {
		super(context);
		initView(context);
	}

	public AbPullGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		mHeaderView = new AbListViewHeader(context);
		mGridView = new GridView(context);
		mFooterView = new AbListViewFooter(context);
		addView(mHeaderView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the grid the space that the header and footer leave.
		addView(mGridView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mGridView.setOnScrollListener(this);
	}

	public GridView getGridView() {
		return mGridView;
	}

	public void setAdapter(ListAdapter adapter) {
		mGridView.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// This only closes an open header; a refresh already running stays running and still needs
		// stopRefresh.
		if (!enable) {
			mHeaderView.setVisiableHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterView.show();
			mFooterView.setState(AbListViewFooter.STATE_READY);
		} else {
			mFooterView.hide();
		}
	}

	public AbListViewHeader getHeaderView() {
		return mHeaderView;
	}

	public AbListViewFooter getFooterView() {
		return mFooterView;
	}

	public void setAbOnListViewListener(AbOnListViewListener listener) {
		mListViewListener = listener;
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderView.setState(AbListViewHeader.STATE_NORMAL);
		mHeaderView.setVisiableHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterView.setState(AbListViewFooter.STATE_READY);
	}

	private void startLoadMore() {
		// Ignored while disabled or while a load runs, so a footer tap and a scroll to the end
		// cannot start two loads.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(AbListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	/** True when the grid shows its first row from the top. */
	private boolean isGridAtTop() {
		if (mGridView.getChildCount() == 0) {
			return true;
		}
		// The first child's top at or below the padding means row 0 is fully shown, not scrolled
		// partly out.
		return mGridView.getFirstVisiblePosition() == 0
				&& mGridView.getChildAt(0).getTop() >= mGridView.getPaddingTop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no start point only sets one here, which gives a delta of 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// An open header follows the finger both ways; a closed one opens only on a downward
			// move.
			if (mEnablePullRefresh && !mPullRefreshing && isGridAtTop()
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				mHeaderView.setVisiableHeight((int) (mHeaderView.getVisiableHeight() + deltaY / OFFSET_RADIO));
				// The header switches to STATE_READY once its open height reaches the full header
				// height, and switches back if the finger returns.
				mHeaderView.setState(mHeaderView.getVisiableHeight() >= mHeaderView.getHeaderHeight()
						? AbListViewHeader.STATE_READY : AbListViewHeader.STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// A release past the full height snaps the header to exactly that height and
			// refreshes; a shorter pull closes the header.
			if (mEnablePullRefresh && !mPullRefreshing && mHeaderView.getVisiableHeight() > 0) {
				if (mHeaderView.getVisiableHeight() >= mHeaderView.getHeaderHeight()) {
					mPullRefreshing = true;
					mHeaderView.setState(AbListViewHeader.STATE_REFRESHING);
					mHeaderView.setVisiableHeight(mHeaderView.getHeaderHeight());
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					mHeaderView.setVisiableHeight(0);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a scroll by the user that comes to rest on the last item loads more.
		if (scrollState == SCROLL_STATE_IDLE && mGridView.getCount() > 0
				&& mGridView.getLastVisiblePosition() == mGridView.getCount() - 1) {
			// The count check keeps an empty grid from loading, since its last visible position of
			// -1 equals getCount() - 1.
			startLoadMore();
		}
	}

	/**
	 * Required by OnScrollListener; loading waits for the scroll to stop, so nothing happens here.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
