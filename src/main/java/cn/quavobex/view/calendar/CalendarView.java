/*
 * Keeps one Calendar at midnight on the first of the shown month and derives every cell from it.
 * onDraw and onTap use the same geometry helpers, so a cell's drawn rectangle and its hit area
 * always agree. Touches go only to a GestureDetector, whose tap and fling callbacks lead to onTap
 * and changeMonth, and both end in invalidate. Binders for days not yet seen are made lazily in
 * getBinder, during drawing or a tap, and are put into the map that setDateStatusBinders passed
 * in.
 */
package cn.quavobex.view.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A month calendar drawn on a canvas: a title row with arrows to the previous and next month, a
 * row of week days (Sunday first) and six rows of days. Each day of the month is coloured by the
 * status of its DateStatusBinder (key "yyyy-MM-dd"): 0 free, 1 not taking orders, 2 booked; a
 * day with no binder gets a new one of the class set by setDateStatusBinderClass, with status 0.
 * <p>
 * A tap on a day selects it (with setSelectMore(true), a second tap ends a range) and reports it
 * to OnItemClickListener; while editable it also hands the day's binder to
 * OnBinderItemClickListener and redraws, so the listener may change the status. A horizontal
 * swipe or an arrow shows another month and reports it as "yyyy-MM" to OnMonthChangeListener.
 */
public class CalendarView extends View {

	/**
	 * Column labels, Sunday first to match firstColumn.
	 */
	private static final String[] WEEK_DAYS = { "日", "一", "二", "三", "四", "五", "六" };

	/** Background and text colour for statuses 0, 1 and 2. */
	private static final int[] STATUS_BG = { Color.rgb(0xE8, 0xF5, 0xE9), Color.rgb(0xE0, 0xE0, 0xE0),
			Color.rgb(0xD8, 0x43, 0x15) };
	/**
	 * onDraw bounds the status by STATUS_BG.length and then indexes both arrays with it, so
	 * STATUS_TEXT must be at least as long as STATUS_BG.
	 */
	private static final int[] STATUS_TEXT = { Color.rgb(0x1B, 0x5E, 0x20), Color.rgb(0x61, 0x61, 0x61),
			Color.WHITE };
	private static final int TITLE_TEXT = Color.rgb(0x21, 0x21, 0x21);
	private static final int WEEK_TEXT = Color.rgb(0x75, 0x75, 0x75);
	private static final int SELECT_RING = Color.rgb(0x19, 0x76, 0xD2);
	private static final int TODAY_RING = Color.rgb(0x21, 0x21, 0x21);

	public interface OnItemClickListener {
		/** start and end are the selected range (both the tapped day when not selecting more). */
		void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}

	public interface OnBinderItemClickListener {
		void OnItemClick(DateStatusBinder dateStatusBinder);
	}

	public interface OnMonthChangeListener {
		/** The month now shown, as "yyyy-MM". */
		void OnMonthChang(String yearMonth);
	}

	private final SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyy-MM");

	/** First day of the month shown. */
	private Calendar mMonth = Calendar.getInstance();
	/**
	 * When set through setDateStatusBinders this is the caller's own map, so binders made here
	 * also appear in that map.
	 */
	private Map<String, DateStatusBinder> mBinders = new HashMap<String, DateStatusBinder>();
	private Class<? extends DateStatusBinder> mBinderClass;
	private boolean mSelectMore = false;
	/**
	 * Gates only the binder listener; taps still select days when this is false.
	 */
	private boolean mEditenable = true;
	/**
	 * mSelectedEnd is null while a range waits for its second tap; mDownDate is the last tapped
	 * day and is the only day marked when not selecting more.
	 */
	private Date mSelectedStart;
	private Date mSelectedEnd;
	private Date mDownDate;

	private OnItemClickListener mOnItemClickListener;
	private OnBinderItemClickListener mOnBinderItemClickListener;
	private OnMonthChangeListener mOnMonthChangeListener;

	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDensity;
	private GestureDetector mGestureDetector;

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mRingPaint.setStyle(Paint.Style.STROKE);
		setCalendarData(new Date());
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down lets the detector see the rest of the gesture, since
				// onTouchEvent returns the detector's result.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The first event can be null when the detector did not see the down.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				// A fling counts when it travels more than 50 dp sideways and further sideways
				// than up or down; a leftward swipe (dx below 0) moves forward a month.
				if (Math.abs(dx) > 50 * mDensity && Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
					changeMonth(dx < 0 ? 1 : -1);
					return true;
				}
				return false;
			}
		});
	}

	/** Shows the month of the date. */
	public void setCalendarData(Date date) {
		// Zeroing the time keeps every day built by clone and set at midnight, which isSelected
		// relies on when it compares Dates.
		mMonth.setTime(date);
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mMonth.set(Calendar.HOUR_OF_DAY, 0);
		mMonth.set(Calendar.MINUTE, 0);
		mMonth.set(Calendar.SECOND, 0);
		mMonth.set(Calendar.MILLISECOND, 0);
		invalidate();
	}

	public String getYearAndmonth() {
		return mMonthFormat.format(mMonth.getTime());
	}

	public void setSelectMore(boolean selectMore) {
		mSelectMore = selectMore;
	}

	public boolean isSelectMore() {
		return mSelectMore;
	}

	public void setEditenable(boolean editenable) {
		mEditenable = editenable;
	}

	/** The days' binders by "yyyy-MM-dd"; days missing from it get new binders as they show. */
	public void setDateStatusBinders(Map<String, DateStatusBinder> binders) {
		// null falls back to an empty map, so getBinder always has a map to read.
		mBinders = binders != null ? binders : new HashMap<String, DateStatusBinder>();
		invalidate();
	}

	/** The class, with a public no-argument constructor, of the binders made for days with none. */
	public void setDateStatusBinderClass(Class<? extends DateStatusBinder> binderClass) {
		mBinderClass = binderClass;
		invalidate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnBinderItemClickListener(OnBinderItemClickListener listener) {
		mOnBinderItemClickListener = listener;
	}

	public void setOnMonthChangeListener(OnMonthChangeListener listener) {
		mOnMonthChangeListener = listener;
	}

	/** The day's binder, made first if it has none and a binder class is set. */
	private DateStatusBinder getBinder(String day) {
		DateStatusBinder binder = mBinders.get(day);
		if (binder == null && mBinderClass != null) {
			try {
				// This fails without a public no-argument constructor; the exception is printed
				// and null is returned, so the day draws as status 0 and a tap on it skips the
				// binder listener.
				binder = mBinderClass.newInstance();
				binder.setBinderSchDate(day);
				binder.setBinderDateStatus(0);
				mBinders.put(day, binder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return binder;
	}

	private void changeMonth(int amount) {
		// Calendar.add rolls the year, so December plus 1 gives January of the next year; the day
		// stays at 1.
		mMonth.add(Calendar.MONTH, amount);
		invalidate();
		if (mOnMonthChangeListener != null) {
			mOnMonthChangeListener.OnMonthChang(getYearAndmonth());
		}
	}

	private float titleHeight() {
		return 48 * mDensity;
	}

	private float weekHeight() {
		return 32 * mDensity;
	}

	private float cellWidth() {
		return (float) getWidth() / 7;
	}

	private float cellHeight() {
		// Six rows are always enough: a 31-day month starting on Saturday puts day 31 at index 36,
		// in the sixth row.
		return (getHeight() - titleHeight() - weekHeight()) / 6;
	}

	/** Column of the first day of the month, 0 for Sunday. */
	private int firstColumn() {
		// Example: a month starting on Wednesday has DAY_OF_WEEK 4, which gives column 3.
		return mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The default height gives each row 0.8 of a column's width: at density 2 and width 700 px
		// that is 96 + 64 + 6 × 80 = 640 px. EXACTLY replaces it and AT_MOST caps it.
		int height = (int) (titleHeight() + weekHeight() + 6 * (width / 7f) * 0.8f);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float title = titleHeight();
		float week = weekHeight();
		float cw = cellWidth();
		float ch = cellHeight();

		// Title: arrows at both ends, the month in the middle.
		mTextPaint.setColor(TITLE_TEXT);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setTextSize(18 * mDensity);
		// ascent is negative, so this puts the text's middle at the middle of the row.
		float baseline = (title - mTextPaint.ascent() - mTextPaint.descent()) / 2;
		canvas.drawText(mMonth.get(Calendar.YEAR) + "年" + (mMonth.get(Calendar.MONTH) + 1) + "月",
				width / 2, baseline, mTextPaint);
		mTextPaint.setTextSize(24 * mDensity);
		baseline = (title - mTextPaint.ascent() - mTextPaint.descent()) / 2;
		// Each arrow sits at the centre of a square of title height at its end, the same squares
		// that onTap tests.
		canvas.drawText("‹", title / 2, baseline, mTextPaint);
		canvas.drawText("›", width - title / 2, baseline, mTextPaint);
		mTextPaint.setFakeBoldText(false);

		// Week days.
		mTextPaint.setColor(WEEK_TEXT);
		mTextPaint.setTextSize(13 * mDensity);
		baseline = title + (week - mTextPaint.ascent() - mTextPaint.descent()) / 2;
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK_DAYS[i], cw * i + cw / 2, baseline, mTextPaint);
		}

		// Days.
		String today = mDayFormat.format(new Date());
		int first = firstColumn();
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar day = (Calendar) mMonth.clone();
		mTextPaint.setTextSize(15 * mDensity);
		float inset = 2 * mDensity;
		RectF rect = new RectF();
		for (int d = 1; d <= days; d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			// Example: with first column 3, day 5 gives index 7 and is drawn in row 1, column 0.
			int index = first + d - 1;
			float left = cw * (index % 7);
			float top = title + week + ch * (index / 7);
			rect.set(left + inset, top + inset, left + cw - inset, top + ch - inset);
			String key = mDayFormat.format(day.getTime());
			// This may create and store a binder for the day as a side effect of drawing.
			DateStatusBinder binder = getBinder(key);
			int status = binder != null ? binder.getBinderDateStatus() : 0;
			// Unknown statuses draw as free instead of indexing past the colour arrays.
			if (status < 0 || status >= STATUS_BG.length) {
				status = 0;
			}
			mFillPaint.setColor(STATUS_BG[status]);
			canvas.drawRoundRect(rect, 4 * mDensity, 4 * mDensity, mFillPaint);
			// The selection ring takes precedence over today's ring; either is drawn over the fill
			// and under the number.
			if (isSelected(day.getTime())) {
				mRingPaint.setColor(SELECT_RING);
				mRingPaint.setStrokeWidth(3 * mDensity);
				canvas.drawRoundRect(rect, 4 * mDensity, 4 * mDensity, mRingPaint);
			} else if (key.equals(today)) {
				mRingPaint.setColor(TODAY_RING);
				mRingPaint.setStrokeWidth(1 * mDensity);
				canvas.drawRoundRect(rect, 4 * mDensity, 4 * mDensity, mRingPaint);
			}
			mTextPaint.setColor(STATUS_TEXT[status]);
			baseline = top + (ch - mTextPaint.ascent() - mTextPaint.descent()) / 2;
			canvas.drawText(String.valueOf(d), left + cw / 2, baseline, mTextPaint);
		}
	}

	/** Whether the day is the tapped day or inside the selected range. */
	private boolean isSelected(Date date) {
		if (mSelectMore && mSelectedStart != null) {
			Date end = mSelectedEnd != null ? mSelectedEnd : mSelectedStart;
			// The range is inclusive at both ends; before the second tap it is just the start day.
			return !date.before(mSelectedStart) && !date.after(end);
		}
		// Exact Date equality works because both sides are midnight days cloned from mMonth.
		return mDownDate != null && date.equals(mDownDate);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	private void onTap(float x, float y) {
		float title = titleHeight();
		// Taps in the title row outside the two arrow squares, and taps in the week row, do
		// nothing.
		if (y < title) {
			if (x < title) {
				changeMonth(-1);
			} else if (x > getWidth() - title) {
				changeMonth(1);
			}
			return;
		}
		float top = title + weekHeight();
		if (y < top) {
			return;
		}
		// Example: at density 2 in a 700 × 640 px view, cells are 100 × 80 px and the grid starts
		// at y 160. A tap at (250, 250) falls in row 1, column 2, index 9, and with first column 3
		// that is day 7.
		int index = (int) ((y - top) / cellHeight()) * 7 + (int) (x / cellWidth());
		int d = index - firstColumn() + 1;
		// Cells before day 1 or after the last day are empty and ignored.
		if (d < 1 || d > mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return;
		}
		Calendar day = (Calendar) mMonth.clone();
		day.set(Calendar.DAY_OF_MONTH, d);
		Date date = day.getTime();
		mDownDate = date;
		// A new selection starts when not selecting more, when there is none yet, or when the
		// previous range is complete. Otherwise this tap ends the range, and the dates are swapped
		// if needed so that start precedes end.
		if (!mSelectMore || mSelectedStart == null || mSelectedEnd != null) {
			mSelectedStart = date;
			mSelectedEnd = mSelectMore ? null : date;
		} else if (date.before(mSelectedStart)) {
			mSelectedEnd = mSelectedStart;
			mSelectedStart = date;
		} else {
			mSelectedEnd = date;
		}
		if (mOnItemClickListener != null) {
			// While a range is still open the end reported is the start, so the listener always
			// gets two non-null dates.
			mOnItemClickListener.OnItemClick(mSelectedStart, mSelectedEnd != null ? mSelectedEnd : mSelectedStart, date);
		}
		// The binder listener runs after the selection listener and before the redraw, so a status
		// it sets shows at once.
		if (mEditenable && mOnBinderItemClickListener != null) {
			DateStatusBinder binder = getBinder(mDayFormat.format(date));
			if (binder != null) {
				mOnBinderItemClickListener.OnItemClick(binder);
			}
		}
		invalidate();
	}
}
