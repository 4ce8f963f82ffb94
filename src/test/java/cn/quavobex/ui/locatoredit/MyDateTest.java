package cn.quavobex.ui.locatoredit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;

import com.wt.calendarcard.CheckableLayout;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** C7: the guide's availability calendar. */
public class MyDateTest extends AppTestCase {

	@Test
	public void dayMarkedNotFreeStaysMarked() throws Exception {
		openGuidePage();
		click(R.id.locator_info_date);
		waitForTop(MyDateFragment.class);
		click(R.id.cardTitle_nextMonth);
		waitUntil("next month", dayShown());
		click(R.id.album_layout_edit);
		day(view(R.id.calendarCard1)).performClick();
		idle();
		click(R.id.album_layout_finish);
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
				View day = day(view(R.id.calendarCard1));
				return day != null && "不接单".equals(((TextView) day.findViewById(R.id.card_item_simple_status)).getText()
						.toString());
			}
		});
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
		if (v instanceof TextView && v.getId() == R.id.card_item_simple_date && "15".equals(((TextView) v).getText().toString())) {
			View cell = v;
			while (!(cell instanceof CheckableLayout)) {
				cell = (View) cell.getParent();
			}
			return cell;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = day(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
