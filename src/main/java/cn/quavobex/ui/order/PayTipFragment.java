package cn.quavobex.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Order;
import cn.quavobex.ui.account.LoginNeedFragment;

import com.alipay.standin.AlipayStandIn;
import com.dorladex.base.thread.AsyncRunnable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pays a tip for a served order through Alipay. setOrder and setTip (yuan, from the tip dialog)
 * are required before the view is built. Only a paid answer ("9000") is reported to the server.
 */
public class PayTipFragment extends LoginNeedFragment {

	private Order mOrder;
	private String tip;
	private View pay_layout_alipay;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.pay_layout, null);
		initTitle(fragmentView, "塞小费");
		TextView pay_layout_paidAmount = (TextView) fragmentView.findViewById(R.id.pay_layout_paidAmount);
		pay_layout_paidAmount.setText("¥" + tip);
		pay_layout_alipay = fragmentView.findViewById(R.id.pay_layout_alipay);
		pay_layout_alipay.setOnClickListener(this);
		return fragmentView;
	}

	public void setOrder(Order order) {
		this.mOrder = order;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	@Override
	public void onClick(View v) {
		if (R.id.pay_layout_alipay == v.getId()) {
			try {
				pay_layout_alipay.setEnabled(false);
				getQuavobexService().execute(new AsyncRunnable() {
					@Override
					public void run() {
						try {
							AlipayStandIn.Result result = new AlipayStandIn().pay("out_trade_no="
									+ mOrder.getOrderCode() + "&total_fee=" + tip);
							if (AlipayStandIn.STATUS_PAID.equals(result.getResultStatus())) {
								List<NameValuePair> pairs = new ArrayList<NameValuePair>();
								pairs.add(new BasicNameValuePair("order_id", mOrder.getId() + ""));
								pairs.add(new BasicNameValuePair("tip", tip));
								pairs.add(new BasicNameValuePair("resultStatus", result.getResultStatus()));
								getQuavobexService().payOrderTip(pairs);
							} else {
								getMyActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showToast("支付未完成");
									}
								});
							}
						} catch (NullServiceException e) {
							e.printStackTrace();
						} catch (NullActivityException e) {
							e.printStackTrace();
						} finally {
							enableAlipay();
						}
					}

					@Override
					public void onPostExecute() {
						try {
							getMyActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast("小费支付成功");
									backPressed();
								}
							});
						} catch (NullActivityException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Exception e) {
						alertErrorOrGoLogin(e);
					}
				});
			} catch (NullServiceException e) {
				e.printStackTrace();
			} catch (NullActivityException e) {
				e.printStackTrace();
			}
		}
	}

	private void enableAlipay() {
		try {
			getMyActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pay_layout_alipay.setEnabled(true);
				}
			});
		} catch (NullActivityException e) {
			e.printStackTrace();
		}
	}
}
