/*
 * Draws 27 equal rows of letters and maps a touch's y position to a row index. mChoose holds the
 * row under the finger; onTouchEvent updates it and calls the listener, and onDraw uses it to
 * shade the bar and highlight that letter.
 */
package cn.quavobex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Side index bar with the letters A to Z and "#" spread over its height. Touching or sliding
 * over it reports the letter under the finger, once for each letter it reaches.
 */
public class BladeView extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnItemClickListener {
		void onItemClick(String s);
	}

	private OnItemClickListener mOnItemClickListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 while no touch is active; otherwise an index into LETTERS.
	 */
	private int mChoose = -1;

	public BladeView(Context context) {
		super(context);
	}

	public BladeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose != -1) {
			// The whole bar gets a light shade only while a finger is down.
			canvas.drawColor(Color.argb(0x40, 0, 0, 0));
		}
		float itemHeight = (float) getHeight() / LETTERS.length;
		// The text size is 80% of the smaller of the row height and the view width, so each letter
		// fits its cell.
		mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0x55, 0x55, 0x55));
			mPaint.setFakeBoldText(i == mChoose);
			// Centres the glyph in row i. ascent is negative, so subtracting ascent and descent
			// and halving puts the baseline where the text box is centred.
			float baseline = itemHeight * i + (itemHeight - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: y of 250 on a 540-pixel bar gives 250 / 540 * 27 = 12.5, which truncates to row
		// 12, "M".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// Clamped because a slide can leave the view, giving a y above the top or past the bottom.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The listener fires only when the row changes, so a slow slide within one letter does
			// not repeat it.
			if (index != mChoose) {
				mChoose = index;
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(LETTERS[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			break;
		}
		// Always consumes the event, so the view keeps receiving MOVE and UP events for the whole
		// gesture.
		return true;
	}
}
