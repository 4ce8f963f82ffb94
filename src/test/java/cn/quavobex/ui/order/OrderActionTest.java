package cn.quavobex.ui.order;

import static org.junit.Assert.assertTrue;

import cn.quavobex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The guide's and the tourist's moves on an order, each app in turn, against the stand-in.
 */
public class OrderActionTest extends OrderTestCase {

	@Test
	public void paidOrderIsCarriedToClosedByBothApps() throws Exception {
		book(true);
		start(false);
		openOrders(guidePhone);
		tap(R.string.order_label_orderStatus_paid, R.id.btn_order_item_receive_order);
		confirm();
		tap(R.string.order_label_orderStatus_swaiting, R.id.btn_order_item_start_service);
		confirm();
		row(orderCode, R.string.order_label_orderStatus_serving);
		settle();
		start(true);
		openOrders(touristPhone);
		tap(R.string.order_label_orderStatus_serving, R.id.btn_order_item_end_service);
		confirm();
		row(orderCode, R.string.order_label_orderStatus_closed);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tip_dialog_btn_5).isShown());
	}
}
