package cn.quavobex.ui.frame.locator;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.ui.MoneyDetailFragment;
import cn.quavobex.ui.order.OrderTestCase;

import java.time.YearMonth;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** C1: the guide's month income on the home page and its detail list. */
public class IncomeTest extends OrderTestCase {

	/** A closed order of two hours at the new guide's 100 per hour earns 200. */
	@Test
	public void closedOrderShowsInMonthIncomeAndDetail() throws Exception {
		book(true);
		serve(true);
		switchTo(false);
		signIn(guidePhone);
		waitForIncome("200.0（元）");
		assertEquals("200.0", text(R.id.radio_locator_notecase_income_month));

		YearMonth now = YearMonth.now();
		pickMonth(now.minusMonths(1));
		waitForIncome("0.0（元）");
		pickMonth(now);
		waitForIncome("200.0（元）");

		click(R.id.btn_radio_locator_notecase_query);
		waitForTop(MoneyDetailFragment.class);
		waitForText(R.id.order_listview, now + "总收入（元）");
		waitForText(R.id.order_listview, "¥200.0");
		// the header and the order's one row
		assertEquals("200.0", text(R.id.money_detail_totals_countMonth));
		assertEquals("服务费", text(R.id.money_detail_item_moneyType));
		assertEquals("未结算", text(R.id.money_detail_item_payState));
		assertEquals(touristPhone, text(R.id.money_detail_item_createMan));
	}

	/** Picks a month in the home page's month dialog and confirms it. */
	private void pickMonth(YearMonth month) {
		click(R.id.radio_locator_notecase_Date);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(month.getYear(), month.getMonthValue() - 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(month.toString(), text(R.id.radio_locator_notecase_Date));
	}

	private void waitForIncome(final String income) {
		waitUntil("income " + income, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return income.equals(text(R.id.radio_locator_notecase_income_query_month));
			}
		});
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
