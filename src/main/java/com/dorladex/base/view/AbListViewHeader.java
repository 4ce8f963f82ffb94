/*
 * Shows one of three states as a tip text with an optional progress bar, and exposes the inner
 * container's layout height so a pull view can grow and shrink it. The container starts at height
 * 0, so the header stays hidden until setVisiableHeight raises it. getHeaderHeight gives the 60 dp
 * mark that the pull view compares against.
 */
package com.dorladex.base.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh header, built in code. Its visible height follows the finger; the full height
 * is the pull distance that triggers a refresh.
 */
public class AbListViewHeader extends LinearLayout {

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	/**
	 * -1 matches no state, so the constructor's setState(STATE_NORMAL) passes the guard and sets
	 * the first tip.
	 */
	private int mState = -1;
	private int mHeaderHeight;

	public AbListViewHeader(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(HORIZONTAL);
		mContainer.setGravity(Gravity.CENTER);
		int size = mHeaderHeight / 2;
		mProgressBar = new ProgressBar(context);
		mContainer.addView(mProgressBar, new LinearLayout.LayoutParams(size, size));
		mTipsTextView = new TextView(context);
		mTipsTextView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
		mTipsTextView.setPadding(size / 3, 0, 0, 0);
		mContainer.addView(mTipsTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setState(STATE_NORMAL);
	}

	public void setState(int state) {
		// Repeating the current state does nothing, so a pull view can call this on every move.
		if (state == mState) {
			return;
		}
		mState = state;
		switch (state) {
		case STATE_READY:
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText("正在刷新...");
			break;
		default:
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("下拉刷新");
			break;
		}
	}

	public int getState() {
		return mState;
	}

	/**
	 * Negative heights, which an upward drag can produce, are clamped to 0. Setting the layout
	 * params again makes the new height take effect in the next layout.
	 */
	public void setVisiableHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	/**
	 * Reads the requested layout height, not the measured one, so it is current right after
	 * setVisiableHeight.
	 */
	public int getVisiableHeight() {
		return mContainer.getLayoutParams().height;
	}

	public int getHeaderHeight() {
		return mHeaderHeight;
	}

	public void setHeaderProgressBarDrawable(Drawable drawable) {
		mProgressBar.setIndeterminateDrawable(drawable);
	}
}
