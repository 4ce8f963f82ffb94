/*
 * Lets the owner block user swipes while pages can still be changed from code.
 */
package cn.quavobex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off; setCurrentItem works either way.
 */
public class CCPCustomViewPager extends ViewPager {

	private boolean mSlideEnabled = true;

	public CCPCustomViewPager(Context context) {
		super(context);
	}

	public CCPCustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlideEnabled(boolean enabled) {
		mSlideEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While disabled the pager never intercepts, so touches still reach the page's own
		// children.
		return mSlideEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while disabled skips the pager's own drag handling completely.
		return mSlideEnabled && super.onTouchEvent(event);
	}
}
