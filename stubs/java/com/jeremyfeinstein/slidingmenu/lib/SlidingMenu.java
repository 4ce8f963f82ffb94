package com.jeremyfeinstein.slidingmenu.lib;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: a left side menu behind the
 * activity's content. Showing the menu moves the content right until only the behind offset of
 * it is left on screen (no animation); a horizontal swipe that starts outside the ignored views
 * opens or closes it, and a tap on the visible content closes it.
 */
public class SlidingMenu extends FrameLayout {

	/** The menu is on the left; the only side supported. */
	public static final int LEFT = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attachToActivity moves the activity's content view (not its title) into the menu. */
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final List<View> ignoredViews = new ArrayList<View>();
	private final int touchSlop;

	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private boolean menuShowing;
	private OnOpenListener onOpenListener;

	private float downX;
	private float downY;
	private boolean ignoreGesture;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Only LEFT is supported. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How much of the content stays on screen while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		behind.requestLayout();
		requestLayout();
	}

	/** No effect: the menu shows without animation, so there is nothing to fade. */
	public void setFadeDegree(float fadeDegree) {
	}

	/** Moves the children of the activity's content frame above the menu and puts this there. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: this stub always moves the content frame's children, while the
		// library's SLIDING_WINDOW moves the window's whole content, title included.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			contentParent.removeViewAt(0);
			above.addView(child, params);
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates layoutRes as the menu, in place of any earlier one. */
	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public void setOnOpenListener(OnOpenListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		boolean opened = !menuShowing;
		menuShowing = true;
		applyOffset();
		if (opened && onOpenListener != null) {
			onOpenListener.onOpen();
		}
	}

	public void showContent() {
		menuShowing = false;
		applyOffset();
	}

	/** A swipe that starts on v does not move the menu (v keeps its own horizontal swipes). */
	public void addIgnoredView(View v) {
		if (!ignoredViews.contains(v)) {
			ignoredViews.add(v);
		}
	}

	public void clearIgnoredViews() {
		ignoredViews.clear();
	}

	private int openOffset() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void applyOffset() {
		above.setTranslationX(menuShowing ? openOffset() : 0);
		behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyOffset();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) above.getTranslationX();
		if (shadowDrawable != null && shadowWidth > 0 && left > 0) {
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	private boolean isOnContent(float x) {
		return x >= above.getTranslationX();
	}

	private boolean isOnIgnoredView(MotionEvent ev) {
		int[] self = new int[2];
		getLocationInWindow(self);
		int x = self[0] + (int) ev.getX();
		int y = self[1] + (int) ev.getY();
		int[] loc = new int[2];
		Rect rect = new Rect();
		for (View v : ignoredViews) {
			if (!v.isShown()) {
				continue;
			}
			v.getLocationInWindow(loc);
			rect.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
			if (rect.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// In this stub, any touch mode other than TOUCHMODE_FULLSCREEN ignores every swipe,
			// while the library's TOUCHMODE_MARGIN still lets a swipe from the left edge open the
			// menu.
			ignoreGesture = touchModeAbove != TOUCHMODE_FULLSCREEN || isOnIgnoredView(ev);
			// while the menu shows, the content strip only closes it
			return menuShowing && isOnContent(downX);
		case MotionEvent.ACTION_MOVE:
			if (ignoreGesture) {
				return false;
			}
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
					&& (menuShowing ? dx < 0 : dx > 0)) {
				dragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			ignoreGesture = touchModeAbove != TOUCHMODE_FULLSCREEN || isOnIgnoredView(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && !ignoreGesture && Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				float x = (menuShowing ? openOffset() : 0) + dx;
				above.setTranslationX(Math.max(0, Math.min(openOffset(), x)));
				behind.setVisibility(View.VISIBLE);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Only the position decides here; the library also settles the menu by the speed
				// of a fling.
				if (above.getTranslationX() > openOffset() / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (menuShowing && isOnContent(ev.getX())) {
				showContent();
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			applyOffset();
			return true;
		default:
			return true;
		}
	}
}
