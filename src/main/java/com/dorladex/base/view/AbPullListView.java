/*
 * Adds pull-to-refresh and load-more to a ListView by handling touches and scroll state itself.
 * During a drag at the top of the list the header's height follows the finger. On release the
 * header either snaps to full height and starts a refresh, or collapses. The two busy flags block
 * a second request until the owner calls stopRefresh or stopLoadMore, so every onRefresh and
 * onLoadMore must be answered by the matching stop call.
 */
package com.dorladex.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView with a pull-to-refresh header (list position 0) and a load-more footer. Pulling the
 * header down past its full height and letting go calls onRefresh; tapping the footer, or
 * scrolling to the end of the list, calls onLoadMore. stopRefresh / stopLoadMore reset them.
 */
public class AbPullListView extends ListView implements AbsListView.OnScrollListener {

	/** The header grows by the finger's move divided by this. */
	private final static float OFFSET_RADIO = 1.8f;

	private AbListViewHeader mHeaderView;
	private AbListViewFooter mFooterView;
	private AbOnListViewListener mListViewListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;
	/**
	 * Last raw Y of the finger; -1 means no drag is in progress, so a MOVE that arrives without a
	 * seen DOWN starts from its own position and does not jump.
	 */
	private float mLastY = -1;

	public AbPullListView(Context context) {
		super(context);
		initView(context);
	}

	public AbPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		mHeaderView = new AbListViewHeader(context);
		mFooterView = new AbListViewFooter(context);
		// Added in the constructor, before any adapter can be set, with null data and not
		// selectable, so item lookups at these positions yield null.
		addHeaderView(mHeaderView, null, false);
		addFooterView(mFooterView, null, false);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The list listens to its own scrolling, and setOnScrollListener is not overridden, so
		// calling it again replaces this listener and loading on reaching the end stops.
		super.setOnScrollListener(this);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			// Only collapses the header; a refresh already running keeps mPullRefreshing set until
			// stopRefresh.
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
		// Ignores taps and scrolls while disabled or while a load runs, so repeated triggers give
		// one onLoadMore per stopLoadMore.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(AbListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The mask drops the pointer-index bits, so multi-touch variants of these actions still
		// match.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Grows the header only at the top of the list and when pulling down; once the header
			// shows, an upward move (negative deltaY) shrinks it again.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				// Example: a 90 px downward move adds 90 / 1.8 = 50 px; the int cast drops any
				// fraction.
				mHeaderView.setVisiableHeight((int) (mHeaderView.getVisiableHeight() + deltaY / OFFSET_RADIO));
				mHeaderView.setState(mHeaderView.getVisiableHeight() >= mHeaderView.getHeaderHeight()
						? AbListViewHeader.STATE_READY : AbListViewHeader.STATE_NORMAL);
				// Holds the list at its first row, so the content stays still while the header
				// resizes.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// A release that leaves the header hidden, or that comes during a refresh, changes
			// nothing.
			if (mEnablePullRefresh && !mPullRefreshing && mHeaderView.getVisiableHeight() > 0) {
				if (mHeaderView.getVisiableHeight() >= mHeaderView.getHeaderHeight()) {
					mPullRefreshing = true;
					mHeaderView.setState(AbListViewHeader.STATE_REFRESHING);
					// Stays at full height until stopRefresh hides it.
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
		// Events always reach ListView as well, so normal scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a scroll by the user that comes to rest on the footer loads more.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			// getCount includes the header and footer, so at least one data row is needed: with 2
			// rows the count is 4, which is greater than 2.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
