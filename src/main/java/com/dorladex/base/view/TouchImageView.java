/*
 * Keeps one Matrix as the image transform. fitImage resets it to a centred fit whenever the
 * drawable or the view size changes, and pinch and drag gestures post scale and translate steps
 * onto it. Every change ends in applyMatrix, which pulls the picture back so that no gap opens on
 * an axis where the picture is larger than the view, and which refreshes the edge flags a pager
 * reads. Zoom is tracked separately in mScale, clamped to 1..4 relative to the fit.
 */
package com.dorladex.base.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture is fitted to the view and can be zoomed with two fingers and dragged
 * with one. onLeftSide / onRightSide tell a pager that the zoomed picture shows its left / right
 * edge, so a swipe that way may turn the page; pagerCanScroll() is true while it is not zoomed.
 */
public class TouchImageView extends ImageView {

	private final static float MAX_SCALE = 4f;

	/**
	 * Updated only in applyMatrix, with 1 px of slack, so a picture pushed exactly to an edge
	 * counts as on it.
	 */
	public boolean onLeftSide = false;
	public boolean onRightSide = false;

	private Matrix mMatrix = new Matrix();
	/** Zoom relative to the fitted picture: 1 is not zoomed. */
	private float mScale = 1f;
	private float mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Example: at mScale 3.5 a factor of 1.5 would give 5.25, which is clamped to 4,
				// so the matrix is scaled by 4 / 3.5 ≈ 1.14; at mScale 1 a pinch-in factor becomes
				// 1 and nothing shrinks.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
				factor = newScale / mScale;
				mScale = newScale;
				// Scaling about the focus point keeps the spot between the fingers still.
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public boolean pagerCanScroll() {
		// An exact compare works because fitImage and the clamp set mScale to exactly 1f.
		return mScale == 1f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Any zoom is dropped whenever a new picture arrives, as it is when the view resizes.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Centres the picture in the view at the largest size that fits, and drops any zoom. */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// Called by ImageView's constructor before the fields are set.
		if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		// Example: an 800 x 600 picture in a 400 x 400 view gives fit = min(0.5, 0.667) = 0.5, so
		// it is drawn at 400 x 300 and moved down by 50 to centre it.
		float fit = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.reset();
		mMatrix.postScale(fit, fit);
		mMatrix.postTranslate((getWidth() - dw * fit) / 2, (getHeight() - dh * fit) / 2);
		mScale = 1f;
		applyMatrix();
	}

	/** Keeps the picture over the view (centred on an axis where it is smaller) and shows it. */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// Gives the picture's bounds in view pixels under the current matrix.
			mMatrix.mapRect(rect);
			float dx = 0, dy = 0;
			if (rect.width() <= getWidth()) {
				// Example: an 800 px wide picture in a 400 px view whose left edge sits at 30
				// takes the next branch and gets dx = -30, closing the gap on the left.
				dx = (getWidth() - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < getWidth()) {
				dx = getWidth() - rect.right;
			}
			if (rect.height() <= getHeight()) {
				dy = (getHeight() - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < getHeight()) {
				dy = getHeight() - rect.bottom;
			}
			mMatrix.postTranslate(dx, dy);
			onLeftSide = rect.left + dx >= -1;
			onRightSide = rect.right + dx <= getWidth() + 1;
		}
		// Runs even without a drawable, so the matrix is still applied.
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so a pinch is tracked while the switch below
		// handles drags.
		mScaleDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Go on dragging with the finger that stays.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags only with one finger, with no pinch running and with zoom above 1; applyMatrix
			// then clamps the move, so a drag past an edge stops there.
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mScale > 1f) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				applyMatrix();
			}
			// Updated on every move, so a drag that starts right after a pinch does not jump by
			// the distance moved while pinching.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Claims the whole gesture, so later MOVE and UP events arrive here.
		return true;
	}
}
