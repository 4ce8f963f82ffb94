/*
 * Runs a tourist's booking from a guide's page: picking today on the calendar, confirming start
 * and end times, entering a journey, checking the summary, and paying, first unpaid and then paid,
 * with the order status read back from the server. Another test sends two JPush intents while the
 * tourist is signed out and checks that, after login, the second order's payment is on top with
 * the first beneath it. A third checks that the date page refuses a booking with no day picked, or
 * with an end time before the start.
 */
package cn.quavobex.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quavobex.AppTestCase;
import cn.quavobex.MainActivity;
import cn.quavobex.R;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Order;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.account.LoginFragment;
import cn.quavobex.ui.locatorinfo.LocatorDateFragment;
import cn.quavobex.view.calendar.CalendarView;

import com.alipay.standin.AlipayStandIn;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tourist books a guide set up in the guide app and pays; a push for an order opens its
 * payment.
 */
public class BookingTest extends AppTestCase {

	@After
	public void unpaid() {
		AlipayStandIn.setPaidForTest(false);
	}

	@Test
	public void bookADayConfirmAndPayUnpaidThenPaid() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		newGuide(nickname, "带你逛老城");
		start(true);
		signIn(newAccount());
		openFoundGuide(nickname);
		click(R.id.locator_info_book_service);
		waitForTop(LocatorDateFragment.class);
		openStartTimeDialog();
		// The first confirm accepts the start dialog's preset and opens the end dialog; the second
		// accepts that preset, giving 10:00 to 18:00.
		confirmTimeDialog();
		confirmTimeDialog();
		assertEquals("10:00", text(R.id.locator_date_bookStartTime));
		assertEquals("18:00", text(R.id.locator_date_bookEndTime));
		click(R.id.locator_date_order_journey_btn);
		waitForTop(JourneyFragment.class);
		((EditText) view(R.id.decription_layout_description)).setText("老城一日游");
		click(R.id.btn_description_edit);
		waitForTop(LocatorDateFragment.class);
		assertEquals("老城一日游", text(R.id.locator_date_order_journey));

		click(R.id.locator_date_book_service);
		waitForTop(OrderAffirmFragment.class);
		// 8 hours at 100 an hour, the first hour free from the tourist's registration gift.
		assertEquals("8", text(R.id.order_affirm_createOrder_hourNum));
		assertEquals("1", text(R.id.order_affirm_createOrder_freeHour));
		// 8 hours less 1 free hour leaves 7 paid hours, and 7 × 100 = 700.
		assertEquals("¥700", text(R.id.order_affirm_createOrder_payCount));
		click(R.id.btn_order_affirm_submit);
		waitForTop(PayFragment.class);
		final Order order = ((Tourist) service.getCurrentUser()).getCreateOrder();
		assertEquals(nickname, order.getGuideNickname());

		click(R.id.pay_layout_alipay);
		waitForToast("支付未完成");
		// The status is read from the server rather than the screen, so the check covers the
		// payment result reaching it.
		assertEquals(1, orderStatus(order));

		AlipayStandIn.setPaidForTest(true);
		click(R.id.pay_layout_alipay);
		waitForTop(OrderDetailFragment.class);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, orderStatus(order));
	}

	@Test
	public void pushesForTwoOrdersAskLoginThenOpenBothPayments() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		final Locator guide = new Locator();
		guide.setUserCode(newGuide(nickname, "带你逛老城"));
		// The orders are made by the tourist app's own calls, then the tourist signs out.
		start(true);
		String phone = newAccount();
		signIn(phone);
		// Both dates come from the device clock; the second is 86400000 ms, one day, later.
		final String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// the guide takes one order a day
		final String nextDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		final Order draft = new Order();
		draft.setManNum(1);
		String[] orderIds = onWorker(new Callable<String[]>() {
			@Override
			public String[] call() throws Exception {
				// Two hours today and three tomorrow: at 100 an hour, the first costs ¥100.00
				// after its free hour and the second costs ¥300.00 in full, as the checks below
				// expect.
				JSONObject first = new JSONObject(service.getQuavobexNao().createOrder(guide, draft,
						day + " 10:00", day + " 12:00"));
				JSONObject second = new JSONObject(service.getQuavobexNao().createOrder(guide, draft,
						nextDay + " 10:00", nextDay + " 13:00"));
				// The logout is what makes the pushes below lead to the login screen.
				service.logout();
				return new String[] { first.getJSONObject("result").getJSONObject("order_info").getString("id"),
						second.getJSONObject("result").getJSONObject("order_info").getString("id") };
			}
		});

		push(orderIds[0]);
		waitForTop(LoginFragment.class);
		// the second push comes while the first still waits for the login
		push(orderIds[1]);
		signIn(phone);
		waitUntil("the second order's payment", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The second push's payment ends on top; pressing back then shows the first push's
				// payment beneath it.
				return top() instanceof PayFragment && top().getView() != null
						&& "¥300.00".equals(text(R.id.pay_layout_paidAmount));
			}
		});
		activity.onBackPressed();
		waitForTop(PayFragment.class);
		assertEquals("¥100.00", text(R.id.pay_layout_paidAmount));
	}

	private void push(String orderId) {
		Intent push = new Intent(activity, MainActivity.class);
		// The extra carries JSON with order_id, in the form MainActivity reads from a push.
		push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"order_id\":\"" + orderId + "\"}");
		controller.newIntent(push);
	}

	@Test
	public void bookingRefusesNoDayAndAnEndBeforeTheStart() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		newGuide(nickname, "带你逛老城");
		start(true);
		signIn(newAccount());
		openFoundGuide(nickname);
		click(R.id.locator_info_book_service);
		waitForTop(LocatorDateFragment.class);
		click(R.id.locator_date_book_service);
		waitForToast("请选择日期、时间！");

		openStartTimeDialog();
		confirmTimeDialog();
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.TimePicker) end.findViewById(R.id.time_picker)).setCurrentHour(9);
		confirmTimeDialog();
		assertEquals("09:00", text(R.id.locator_date_bookEndTime));
		click(R.id.locator_date_book_service);
		waitForToast("结束时间必须晚于开始时间");
		assertEquals(LocatorDateFragment.class, top().getClass());
	}

	/** Today is free; the tap is taken once the month's schedule has loaded. */
	private void openStartTimeDialog() {
		final CalendarView calendar = (CalendarView) view(R.id.book_calendar);
		waitUntil("start time dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The tap is repeated inside the poll, which ends as soon as any dialog exists.
				tapToday(calendar);
				idle();
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
	}

	/** Taps today's cell, laid out as CalendarView draws it: title, week days, six rows. */
	private void tapToday(CalendarView calendar) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Gives today's index in a grid whose weeks start on Sunday: the weekday offset of the
		// 1st, plus day minus 1. If the 1st is a Wednesday (DAY_OF_WEEK 4), the 10th has index 3 +
		// 9 = 12, which is row 1, column 5.
		int index = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		// The top 80 dp is taken as the title and week-day header above the six rows.
		float top = 80 * calendar.getResources().getDisplayMetrics().density;
		float width = calendar.getWidth() / 7f;
		float height = (calendar.getHeight() - top) / 6;
		float x = width * (index % 7) + width / 2;
		float y = top + height * (index / 7) + height / 2;
		long now = SystemClock.uptimeMillis();
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void confirmTimeDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// Clearing the latest dialog first means the next getLatestAlertDialog sees only a dialog
		// that this click opens.
		ShadowAlertDialog.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The order's status at the server, read with the app's own call. */
	private int orderStatus(final Order order) throws Exception {
		return onWorker(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				// Runs through onWorker and returns result.order_status from the server's answer.
				return new JSONObject(service.getQuavobexNao().getOrderInfo(order)).getJSONObject("result")
						.getInt("order_status");
			}
		});
	}

}
