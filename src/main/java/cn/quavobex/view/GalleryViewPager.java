/*
 * A view pager that hands a gesture to the page swipe only when the shown TouchImageView allows
 * it. That happens when the image reports that the pager may scroll, or when the image sits at an
 * edge and the finger moves away from that edge. mCurrentView must be set before any touch
 * arrives, because both touch methods read it without a check.
 */
package cn.quavobex.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorladex.base.view.TouchImageView;

public class GalleryViewPager extends ViewPager {

	public TouchImageView mCurrentView;
	PointF last;

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the x and y offset from the stored down point for move and up, and null for down and
	 * any other action; down stores the point in last.
	 */
	private float[] handleMotionEvent(MotionEvent event) {
		float[] result = null;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last = new PointF(event.getX(0), event.getY(0));
			break;
		case MotionEvent.ACTION_UP:
			PointF curr = new PointF(event.getX(0), event.getY(0));
			result = new float[] { curr.x - last.x, curr.y - last.y };
			break;
		case MotionEvent.ACTION_MOVE:
			PointF curr1 = new PointF(event.getX(0), event.getY(0));
			result = new float[] { curr1.x - last.x, curr1.y - last.y };
			break;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If the current view can scroll, let it.
		boolean result = false;
		// The pager always sees the release, so a drag it started can settle even when the checks
		// below don't pass it the event.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onTouchEvent(event);
		}
		float[] o = handleMotionEvent(event);
		if (mCurrentView.pagerCanScroll()) {
			result = super.onTouchEvent(event);
		} else if (o != null && mCurrentView.onRightSide && o[0] < 0) {
			result = super.onTouchEvent(event);
		} else if (o != null && mCurrentView.onLeftSide && o[0] > 0) {
			result = super.onTouchEvent(event);
		} else if (o == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onInterceptTouchEvent(event);
		}
		float[] o = handleMotionEvent(event);

		if (mCurrentView.pagerCanScroll()) {
			try {
				result = super.onInterceptTouchEvent(event);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else if (o != null && mCurrentView.onRightSide && o[0] < 0) {
			result = super.onInterceptTouchEvent(event);
		} else if (o != null && mCurrentView.onLeftSide && o[0] > 0) {
			result = super.onInterceptTouchEvent(event);
		} else if (o == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			result = super.onInterceptTouchEvent(event);
		}
		return result;
	}

}
