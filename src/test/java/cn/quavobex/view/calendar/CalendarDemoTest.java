/*
 * Drives the calendar demo under Robolectric with synthetic taps and pixel reads. The view must
 * open on the current month, and taps at the right and left ends of the title row must step it
 * forward and back again. Tapping the first day cell drawn in one of two known fills must swap it
 * to the other fill and toast that date. Cell positions come from the view's size and its dp
 * layout.
 */
package cn.quavobex.view.calendar;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.quavobex.AppTestCase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CalendarDemoTest extends AppTestCase {

	private CalendarView calendar;

	@Test
	public void theDemoShowsTheMonthSwitchesItAndATappedDayChangesStatus() {
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		calendar = (CalendarView) demo.findViewById(R.id.calendar);
		Calendar month = Calendar.getInstance();
		SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
		assertEquals(monthFormat.format(month.getTime()), calendar.getYearAndmonth());

		float title = dp(48);
		// Half a title height in from the right edge and down from the top; at density 3 the title
		// is 144 px, so on a 1080 px wide view this taps (1008, 72).
		tap(calendar.getWidth() - title / 2, title / 2);
		month.add(Calendar.MONTH, 1);
		assertEquals(monthFormat.format(month.getTime()), calendar.getYearAndmonth());
		tap(title / 2, title / 2);
		month.add(Calendar.MONTH, -1);
		assertEquals(monthFormat.format(month.getTime()), calendar.getYearAndmonth());

		// The demo's days cycle through statuses 0, 1, 2; tap the first free (0) or closed (1) day.
		month.set(Calendar.DAY_OF_MONTH, 1);
		// Column of the 1st, with Sunday as 0 because Calendar.SUNDAY is 1; a month that starts on
		// a Wednesday gives 3.
		int first = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int[] free = { 0xFFE8F5E9, 0xFFE0E0E0 };
		for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			// The tap lands 20% into the cell, away from its edges; with first at 3, day 10 is
			// index 12, which is column 5 and row 1.
			float x = calendar.getWidth() / 7f * ((first + d - 1) % 7 + 0.2f);
			float y = title + dp(32) + (calendar.getHeight() - dp(80)) / 6 * ((first + d - 1) / 7 + 0.2f);
			int before = colourAt(x, y);
			if (before == free[0] || before == free[1]) {
				tap(x, y);
				assertEquals(before == free[0] ? free[1] : free[0], colourAt(x, y));
				month.set(Calendar.DAY_OF_MONTH, d);
				assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(month.getTime()),
						ShadowToast.getTextOfLatestToast());
				return;
			}
		}
		throw new AssertionError("no day to toggle");
	}

	/** The view's own sizes: a 48 dp title, a 32 dp week row, then six rows of days. */
	private float dp(float dp) {
		return dp * calendar.getResources().getDisplayMetrics().density;
	}

	/**
	 * Down and up share one time and one point, so the view gets a tap, not a drag.
	 */
	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private int colourAt(float x, float y) {
		Bitmap bitmap = Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888);
		calendar.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) x, (int) y);
	}

}
