/*
 * Supplies the tip-specific parts of the parent's payment screen: the title, the amount to charge,
 * the report sent to the service and what to do once paid.
 */
package cn.quavobex.ui.order;

import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;

import com.alipay.standin.AlipayStandIn;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pays a tip for a served order through Alipay, as PayFragment pays an order. setOrder and setTip
 * (yuan, from the tip dialog) are required before the view is built.
 */
public class PayTipFragment extends PayFragment {

	private String tip;

	public void setTip(String tip) {
		this.tip = tip;
	}

	@Override
	protected String getPayTitle() {
		return "塞小费";
	}

	@Override
	protected String getAmount() {
		// The amount is the tip string exactly as given to setTip, so it is null if setTip was
		// never called.
		return tip;
	}

	@Override
	protected void report(AlipayStandIn.Result result) throws NullServiceException, NullActivityException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// mOrder must already be set, or getId() throws a NullPointerException here.
		pairs.add(new BasicNameValuePair("order_id", mOrder.getId() + ""));
		pairs.add(new BasicNameValuePair("tip", tip));
		// The raw result status is passed on unchanged, next to the order id and the tip.
		pairs.add(new BasicNameValuePair("resultStatus", result.getResultStatus()));
		getQuavobexService().payOrderTip(pairs);
	}

	@Override
	protected void onPaid() {
		showToast("小费支付成功");
		// Leaves this screen right after the toast.
		backPressed();
	}

}
