/*
 * Drives the order screens through both apps. Each test builds an order with OrderTestCase's setup
 * calls, which go straight through the Nao, and starts one app: start(true) is the tourist app and
 * start(false) the guide's. It signs in, opens the order tab and presses a button in the order's
 * row with tap, then confirm. The result is read from the row's status label, a toast or the
 * progress screen's text. Tests that use both apps go through switchTo, so one app's queued
 * requests finish before the other starts.
 */
package cn.quavobex.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.model.Tourist;

import com.alipay.standin.AlipayStandIn;
import com.dorladex.base.bean.SplitPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The order list and detail, and the guide's and the tourist's moves on an order, each app in
 * turn, against the stand-in.
 */
public class OrderActionTest extends OrderTestCase {

	@Test
	public void paidOrderIsCarriedToClosedByBothApps() throws Exception {
		// The order is created and paid through the tourist's Nao, so the guide app's list shows
		// it under the paid label.
		book(true);
		start(false);
		openOrders(guidePhone);
		tap(R.string.order_label_orderStatus_paid, R.id.btn_order_item_receive_order);
		// Accepting moves the order to the waiting label, which is the row the next tap looks for.
		confirm();
		tap(R.string.order_label_orderStatus_swaiting, R.id.btn_order_item_start_service);
		confirm();
		row(orderCode, R.string.order_label_orderStatus_serving);
		// The tourist app gets no session from the guide app: switchTo clears SESSIONID, and
		// openOrders signs in again.
		switchTo(true);
		openOrders(touristPhone);
		tap(R.string.order_label_orderStatus_serving, R.id.btn_order_item_end_service);
		confirm();
		row(orderCode, R.string.order_label_orderStatus_closed);
		// Ending the service leaves the tip dialog open, with its btn_5 amount shown.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_btn_5).isShown());
	}

	@Test
	public void detailShowsTheGuideAndCallsThem() throws Exception {
		book(true);
		start(true);
		openOrders(touristPhone);
		// The paid order is listed under this tab, so the row is looked for only after the switch.
		click(R.id.order_tab_receive);
		open(row(orderCode, R.string.order_label_orderStatus_paid));
		waitForTop(OrderDetailFragment.class);
		assertEquals(orderCode, ((TextView) view(R.id.order_detail_orderCode)).getText().toString());
		assertEquals(guidePhone, ((TextView) view(R.id.order_detail_nickname)).getText().toString());
		click(R.id.order_detail_call);
		// The call button starts an activity rather than a fragment, so its intent is read from
		// the shadow activity.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + guidePhone, call.getDataString());
	}

	@Test
	public void guideRejectsAPaidOrderWithAReasonThatTheProgressShows() throws Exception {
		book(true);
		start(false);
		openOrders(guidePhone);
		tap(R.string.order_label_orderStatus_paid, R.id.btn_order_item_reject_order);
		// The reject dialog holds the reasons; the second one is picked before confirming, and its
		// text is what the progress screen must show.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.reject_reason_group)).check(R.id.reject_reason2);
		confirm();
		row(orderCode, R.string.order_label_orderStatus_canceled);
		assertEquals(activity.getString(R.string.order_reject_success), ShadowToast.getTextOfLatestToast());
		tap(R.string.order_label_orderStatus_canceled, R.id.btn_order_item_progress);
		waitForTop(OrderServiceProcessFragment.class);
		waitForText(R.id.order_service_process_listview, "导游已拒绝接单：行程不在服务范围");
	}

	@Test
	public void touristRemindsTheGuideThenCancelsAPaidOrder() throws Exception {
		book(true);
		start(true);
		openOrders(touristPhone);
		tap(R.string.order_label_orderStatus_paid, R.id.btn_order_item_note_receive);
		confirm();
		waitForToast(activity.getString(R.string.order_affirm_alarmAcceptSuccess));
		tap(R.string.order_label_orderStatus_paid, R.id.btn_order_item_cancel_order);
		confirm();
		row(orderCode, R.string.order_label_orderStatus_canceled);
		assertEquals(activity.getString(R.string.order_cancel_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touristTerminatesAServiceWithAReason() throws Exception {
		book(true);
		// The guide accepts and starts the service through the Nao, so the tourist app opens on a
		// serving order.
		serve(false);
		start(true);
		openOrders(touristPhone);
		tap(R.string.order_label_orderStatus_serving, R.id.btn_order_item_terminate_service);
		// Terminating goes through two dialogs, each confirmed in turn as the latest one.
		confirm();
		confirm();
		row(orderCode, R.string.order_label_orderStatus_canceled);
		assertEquals(activity.getString(R.string.order_terminal_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guideRemindsTheTouristToPay() throws Exception {
		book(false);
		start(false);
		openOrders(guidePhone);
		tap(R.string.order_label_orderStatus_unpaid, R.id.btn_order_item_note_pay);
		confirm();
		// Settling lets the reminder request finish before the Nao takes the shared client and
		// switches SESSIONID to the tourist.
		settle();
		session(touristNao, new Tourist(), touristPhone);
		// The tourist's messages must hold the reminder with this order's code.
		assertTrue(ok(touristNao.getMessage("User", new SplitPage())).toString().contains("导游提醒您支付：订单 " + orderCode));
	}

	@Test
	public void touristTipsTheGuideAfterTheService() throws Exception {
		book(true);
		// serve(true) also ends the service, so the order is already closed when the tourist app
		// starts.
		serve(true);
		start(true);
		openOrders(touristPhone);
		tap(R.string.order_label_orderStatus_closed, R.id.btn_order_item_tip);
		// The 5 button fixes the amount that the progress screen later shows as 5.00.
		ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_btn_5).performClick();
		waitForTop(PayTipFragment.class);
		click(R.id.pay_layout_alipay);
		// With setPaidForTest still false, the first payment attempt reports it was not completed.
		waitForToast("支付未完成");
		AlipayStandIn.setPaidForTest(true);
		try {
			click(R.id.pay_layout_alipay);
			waitForToast("小费支付成功");
		} finally {
			AlipayStandIn.setPaidForTest(false);
		}
		tap(R.string.order_label_orderStatus_closed, R.id.btn_order_item_progress);
		waitForTop(OrderServiceProcessFragment.class);
		waitForText(R.id.order_service_process_listview, "游客打赏小费 ¥5.00");
	}
}
