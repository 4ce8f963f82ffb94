/*
 * Paints a bitmap as a circle through a clamped BitmapShader. onBoundsChange sizes the circle and
 * sets the shader's matrix, and draw fills an oval with that shader. Until bounds are set the
 * circle rectangle is all zeros, so nothing is drawn.
 */
package cn.quavobex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to the largest circle that fits its bounds less margin pixels on each
 * side; the bitmap's centre square fills the circle.
 */
public class CircleDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final int mMargin;
	private final Paint mPaint;
	private final BitmapShader mShader;
	private final RectF mCircleRect = new RectF();

	public CircleDrawable(Bitmap bitmap, int margin) {
		mBitmap = bitmap;
		mMargin = margin;
		// CLAMP repeats edge pixels outside the bitmap, but the matrix set in onBoundsChange maps
		// the centre square exactly onto the circle, so the circle never reaches those pixels.
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Example: bounds of 200 by 120 with a margin of 10 give a circle 100 pixels across,
		// centred in the bounds.
		float size = Math.min(bounds.width(), bounds.height()) - 2 * mMargin;
		mCircleRect.set(bounds.centerX() - size / 2, bounds.centerY() - size / 2,
				bounds.centerX() + size / 2, bounds.centerY() + size / 2);
		// Scale the bitmap's centre square onto the circle.
		float side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		// Example: a 400 by 300 bitmap has side 300; with a 100-pixel circle the scale is 1/3.
		float scale = size / side;
		Matrix matrix = new Matrix();
		// The order matters: first move the centre square to the origin (for 400 by 300, x by -50
		// and y by 0), then scale it, then move it to the circle's corner.
		matrix.setTranslate(-(mBitmap.getWidth() - side) / 2, -(mBitmap.getHeight() - side) / 2);
		matrix.postScale(scale, scale);
		matrix.postTranslate(mCircleRect.left, mCircleRect.top);
		mShader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mCircleRect, mPaint);
	}

	/**
	 * The intrinsic size is the whole bitmap, not the circle, so a wrap_content view is sized to
	 * the bitmap.
	 */
	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// The drawable is translucent because the corners outside the circle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
