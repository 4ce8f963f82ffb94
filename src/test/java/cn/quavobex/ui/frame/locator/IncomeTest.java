/*
 * Checks the guide's wallet home page after OrderTestCase has made an order. The first test uses a
 * served order worth 200. It moves the page between this month and the same month a year back with
 * pickMonth, which sets the dialog's DatePicker and checks which pickers are shown, and
 * waitForIncome polls the queried month's income text. The second test follows the home page's
 * order button and the wallet tab. It then sends a push intent for the order and checks that the
 * guide app stays on its main screen.
 */
package cn.quavobex.ui.frame.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quavobex.BaseFragment;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.ui.MoneyDetailFragment;
import cn.quavobex.ui.frame.LocatorMainFragment;
import cn.quavobex.ui.order.OrderTestCase;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The guide's home page: the month income and its detail list, the order button, a push. */
public class IncomeTest extends OrderTestCase {

	/** A closed order of two hours at the new guide's 100 per hour earns 200. */
	@Test
	public void closedOrderShowsInMonthIncomeAndDetail() throws Exception {
		book(true);
		serve(true);
		switchTo(false);
		signIn(guidePhone);
		// The queried income shows one decimal and a unit suffix, while the month total field
		// shows the bare amount.
		waitForIncome("200.0（元）");
		assertEquals("200.0", text(R.id.radio_locator_notecase_income_month));

		YearMonth now = YearMonth.now();
		// A year back has no orders, so it shows 0.0; coming back to this month brings back 200.0.
		pickMonth(now.minusYears(1));
		waitForIncome("0.0（元）");
		pickMonth(now);
		waitForIncome("200.0（元）");

		click(R.id.btn_radio_locator_notecase_query);
		waitForTop(MoneyDetailFragment.class);
		// The detail header begins with the month as YearMonth prints it, year, dash, then
		// two-digit month.
		waitForText(R.id.order_listview, now + "总收入（元）");
		waitForText(R.id.order_listview, "¥200.0");
		// the header and the order's one row
		assertEquals("200.0", text(R.id.money_detail_totals_countMonth));
		assertEquals("服务费", text(R.id.money_detail_item_moneyType));
		// The row's type and pay state must match the expected labels for a charge that is not yet
		// settled, and its creator must be the tourist's phone.
		assertEquals("未结算", text(R.id.money_detail_item_payState));
		assertEquals(touristPhone, text(R.id.money_detail_item_createMan));

		// with another month picked, the month income opens this month's detail, and the page
		// shows this month again
		activity.onBackPressed();
		waitForTop(LocatorMainFragment.class);
		pickMonth(now.minusYears(1));
		waitForIncome("0.0（元）");
		// Tapping the month income opens this month's detail, even while the month a year back is
		// picked.
		click(R.id.radio_locator_notecase_income_month);
		waitForTop(MoneyDetailFragment.class);
		waitForText(R.id.order_listview, now + "总收入（元）");
		assertEquals("200.0", text(R.id.money_detail_totals_countMonth));
		activity.onBackPressed();
		waitForTop(LocatorMainFragment.class);
		// Back on the page, it has returned to this month and its income.
		assertEquals(now.toString(), text(R.id.radio_locator_notecase_Date));
		assertEquals("200.0（元）", text(R.id.radio_locator_notecase_income_query_month));
	}

	/**
	 * The home's order button shows the guide's orders as the order tab does, and the wallet tab
	 * its page again; a push for the order opens no payment in the guide app.
	 */
	@Test
	public void orderButtonShowsTheOrdersAndAPushOpensNoPayment() throws Exception {
		book(true);
		start(false);
		signIn(guidePhone);
		click(R.id.radio_locator_notecase_orderlist_btn);
		// The booked order must appear with the paid status label.
		row(orderCode, R.string.order_label_orderStatus_paid);
		click(R.id.main_tab_notecase);
		waitUntil("the wallet page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View income = activity.findViewById(R.id.radio_locator_notecase_income_month);
				// isShown is false while any ancestor is hidden, so this waits for the wallet page
				// to be visible, not merely created.
				return income != null && income.isShown();
			}
		});

		controller.newIntent(new Intent(activity, MainActivity.class).putExtra(JPushInterface.EXTRA_EXTRA,
				"{\"order_id\":\"" + orderId + "\"}"));
		// the app's background tasks run in turn: once this one is done, so is any the push began
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread; the one-element array lets the anonymous task set the
				// flag.
				done[0] = true;
			}
		}.execute();
		waitUntil("the app's tasks", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		// No payment screen has been put on top.
		assertTrue(top() instanceof LocatorMainFragment);
	}

	/** Picks a month in the home page's month dialog, which offers year and month, and confirms it. */
	private void pickMonth(YearMonth month) {
		click(R.id.radio_locator_notecase_Date);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.date_picker);
		// DatePicker months count from zero, so the month value is lowered by one; the day is
		// fixed at 1.
		picker.updateDate(month.getYear(), month.getMonthValue() - 1, 1);
		List<NumberPicker> pickers = new ArrayList<NumberPicker>();
		((BaseFragment) top()).findNumberPickers(picker, pickers);
		Set<Integer> shown = new HashSet<Integer>();
		for (NumberPicker p : pickers) {
			if (p.getVisibility() == View.VISIBLE) {
				shown.add(p.getValue());
			}
		}
		// The visible pickers must show just the year and the zero-based month, which means the
		// day picker is hidden; March of a year shows that year and 2.
		assertEquals(new HashSet<Integer>(Arrays.asList(month.getYear(), month.getMonthValue() - 1)), shown);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The test idles first so the label has been updated; it must read as YearMonth prints the
		// month.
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
