/*
 * Builds a centred horizontal row of a progress bar and a tip text inside a fixed-height
 * container, and switches between its two states by showing or hiding the bar and changing the
 * tip. hide and show toggle only the inner container, so while it is GONE the outer layout stays
 * in its parent but takes no height.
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
 * Load-more footer, built in code: a tip to tap for more, or a progress bar while loading.
 * hide() collapses it when loading more is disabled.
 */
public class AbListViewFooter extends LinearLayout {

	public final static int STATE_READY = 0;
	public final static int STATE_LOADING = 1;

	private LinearLayout mContainer;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;

	public AbListViewFooter(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// This is 50 dp in pixels; the bar is a square half this high, and the tip's left padding
		// is a third of the bar's size.
		int height = (int) (50 * context.getResources().getDisplayMetrics().density);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(HORIZONTAL);
		mContainer.setGravity(Gravity.CENTER);
		int size = height / 2;
		mProgressBar = new ProgressBar(context);
		mContainer.addView(mProgressBar, new LinearLayout.LayoutParams(size, size));
		mTipsTextView = new TextView(context);
		mTipsTextView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
		mTipsTextView.setPadding(size / 3, 0, 0, 0);
		mContainer.addView(mTipsTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
		setState(STATE_READY);
	}

	/**
	 * Any value other than STATE_LOADING gives the ready look.
	 */
	public void setState(int state) {
		if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText("正在加载...");
		} else {
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("加载更多");
		}
	}

	public void hide() {
		mContainer.setVisibility(View.GONE);
	}

	public void show() {
		mContainer.setVisibility(View.VISIBLE);
	}

	public void setFooterProgressBarDrawable(Drawable drawable) {
		mProgressBar.setIndeterminateDrawable(drawable);
	}
}
