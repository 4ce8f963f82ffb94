/*
 * Drives the guide's availability calendar through its views. The first test marks a day of next
 * month as not free in edit mode and sees it still marked after leaving and reopening the
 * calendar. The second sees a day a tourist has booked shown as sold, and sees edit mode leave it
 * unchanged. Cells are found by walking the view tree for the shown date text and then climbing to
 * its CheckableLayout.
 */
package cn.quavobex.ui.locatoredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;
import cn.quavobex.ui.order.OrderTestCase;

import com.wt.calendarcard.CheckableLayout;

import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The guide's availability calendar. */
public class MyDateTest extends OrderTestCase {

	@Test
	public void dayMarkedNotFreeStaysMarked() throws Exception {
		openGuidePage();
		click(R.id.locator_info_date);
		waitForTop(MyDateFragment.class);
		click(R.id.cardTitle_nextMonth);
		waitUntil("next month", dayShown());
		click(R.id.album_layout_edit);
		// The 15th of next month always exists and is always ahead of today, whatever today's
		// date.
		day(view(R.id.calendarCard1)).performClick();
		idle();
		// edit is tapped again while the save still waits for the app's worker
		CountDownLatch busy = holdWorker();
		click(R.id.album_layout_finish);
		click(R.id.album_layout_edit);
		// Both the finish and the edit taps land before the latch is released, so the second tap
		// falls inside the pending save.
		busy.countDown();
		waitUntil("saved", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "编辑完成！".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		activity.onBackPressed();
		waitForTop(LocatorInfoFragment.class);
		click(R.id.locator_info_date);
		waitForTop(MyDateFragment.class);
		click(R.id.cardTitle_nextMonth);
		waitUntil("the day still marked", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// After the month turns, the cell may not be laid out yet, so null counts as not
				// yet rather than as a failure.
				View day = day(view(R.id.calendarCard1));
				return day != null && "不接单".equals(((TextView) day.findViewById(R.id.card_item_simple_status)).getText()
						.toString());
			}
		});
	}

	/** The day of a tourist's order shows as sold, and a tap in edit mode leaves it so. */
	@Test
	public void daySoldByAnOrderShowsSoldAndCannotBeMarked() throws Exception {
		book(true);
		switchTo(false);
		signIn(guidePhone);
		click(R.id.radio_locator_headPortrait);
		click(R.id.setting_layout_main);
		waitForTop(LocatorInfoFragment.class);
		click(R.id.locator_info_date);
		waitForTop(MyDateFragment.class);
		// Tomorrow is the day the booking covers, as the wait below expects; when tomorrow falls
		// in the next month, the calendar is turned once.
		final LocalDate day = LocalDate.now().plusDays(1);
		if (day.getMonthValue() != LocalDate.now().getMonthValue()) {
			click(R.id.cardTitle_nextMonth);
		}
		waitUntil("the day sold", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "已售出".equals(status(day.getDayOfMonth()));
			}
		});
		click(R.id.album_layout_edit);
		day(view(R.id.calendarCard1), day.getDayOfMonth()).performClick();
		idle();
		assertEquals("已售出", status(day.getDayOfMonth()));
		click(R.id.album_layout_finish);
		// Once background tasks and the main looper have run, the latest toast must not be the
		// save text, because a sold day gives edit mode nothing to save.
		waitForTasks();
		idle();
		assertNotEquals("nothing to save", "编辑完成！", ShadowToast.getTextOfLatestToast());
	}

	private String status(int dayOfMonth) {
		View day = day(view(R.id.calendarCard1), dayOfMonth);
		return day == null ? null : ((TextView) day.findViewById(R.id.card_item_simple_status)).getText().toString();
	}

	private Callable<Boolean> dayShown() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return day(view(R.id.calendarCard1)) != null;
			}
		};
	}

	/** The cell of the 15th. */
	private static View day(View v) {
		return day(v, 15);
	}

	/** The cell of the day of the month shown. */
	private static View day(View v, int dayOfMonth) {
		// Only a shown date TextView whose text is exactly the day number matches, so hidden cells
		// with the same number are skipped; the climb then returns the enclosing CheckableLayout,
		// which is the view that takes the tap.
		if (v instanceof TextView && v.getId() == R.id.card_item_simple_date && v.isShown()
				&& String.valueOf(dayOfMonth).equals(((TextView) v).getText().toString())) {
			View cell = v;
			while (!(cell instanceof CheckableLayout)) {
				cell = (View) cell.getParent();
			}
			return cell;
		}
		// Searches depth first through the children in order and returns the first match; null
		// means the day is not shown anywhere under v.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = day(((ViewGroup) v).getChildAt(i), dayOfMonth);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
