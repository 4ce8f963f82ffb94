/*
 * Shows an order's amount and, on a tap of the Alipay button, runs the Alipay client on the
 * service worker with the order code and amount. A paid result is reported through payReturn; when
 * that succeeds, onPostExecute runs onPaid on the UI thread, which broadcasts a refresh, leaves
 * this screen and opens the order's detail. getPayTitle, getAmount, report and onPaid are
 * protected, so a subclass can reuse the same flow with its own amount and report.
 */
package cn.quavobex.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.frame.RadioFragment;

import com.alipay.standin.AlipayStandIn;
import com.dorladex.base.thread.AsyncRunnable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pays an unpaid order through Alipay. setOrder is required before the view is built. Only a
 * paid answer ("9000") is reported to the server; the order is then shown as bought.
 * PayTipFragment pays a tip the same way.
 */
public class PayFragment extends LoginNeedFragment {

	protected Order mOrder;
	private View pay_layout_alipay;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.pay_layout, null);
		initTitle(fragmentView, getPayTitle());
		TextView pay_layout_paidAmount = (TextView) fragmentView.findViewById(R.id.pay_layout_paidAmount);
		// If getAmount gives "120.5" the label reads "¥120.5".
		pay_layout_paidAmount.setText("¥" + getAmount());
		pay_layout_alipay = fragmentView.findViewById(R.id.pay_layout_alipay);
		// The fragment itself is the listener; onClick checks the view id.
		pay_layout_alipay.setOnClickListener(this);
		return fragmentView;
	}

	public void setOrder(Order order) {
		this.mOrder = order;
	}

	protected String getPayTitle() {
		return "订单支付";
	}

	protected String getAmount() {
		// Also used in the Alipay order string, so the amount shown and the amount charged come
		// from the same method.
		return mOrder.getPaidAmount() + "";
	}

	/** Tells the server of a paid answer; on success the service calls onPostExecute. */
	protected void report(AlipayStandIn.Result result) throws NullServiceException, NullActivityException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// The server gets the raw Alipay resultStatus and result strings unchanged, next to
		// order_id and pay_way.
		pairs.add(new BasicNameValuePair("order_id", mOrder.getId() + ""));
		pairs.add(new BasicNameValuePair("pay_way", "1"));
		pairs.add(new BasicNameValuePair("resultStatus", result.getResultStatus()));
		pairs.add(new BasicNameValuePair("result", result.getResult()));
		getQuavobexService().payReturn(pairs);
	}

	/** On the UI thread once the server has the payment. */
	protected void onPaid() throws NullActivityException {
		showToast("支付成功");
		// Screens registered for RadioFragment.AUTO_REFRESH are told to reload.
		getMyActivity().sendBroadcast(new Intent(RadioFragment.AUTO_REFRESH));
		// Like ResetPassCodeFragment: MainFragment is found before this screen leaves, and the
		// detail opens over it.
		Fragment to = getMyActivity().getSupportFragmentManager()
				.findFragmentByTag(MainFragment.class.getSimpleName());
		backPressed();
		OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
		orderDetailFragment.setOrder(mOrder);
		orderDetailFragment.setPaySuccess(true);
		addFragment(orderDetailFragment, to);
	}

	@Override
	public void onClick(View v) {
		if (R.id.pay_layout_alipay == v.getId()) {
			try {
				// Off until the payment and the report are over, so one tap pays once.
				pay_layout_alipay.setEnabled(false);
				getQuavobexService().execute(new AsyncRunnable() {
					@Override
					public void run() {
						try {
							// The Alipay client blocks, so it runs here on the service worker.
							AlipayStandIn.Result result = new AlipayStandIn().pay("out_trade_no="
									+ mOrder.getOrderCode() + "&total_fee=" + getAmount());
							if (AlipayStandIn.STATUS_PAID.equals(result.getResultStatus())) {
								// Reporting stays on this worker thread; onPostExecute, and so
								// onPaid, follows only once the server has accepted it.
								report(result);
							} else {
								// Not paid: the order stays unpaid and the server is not told.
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
							// In finally, so the button is re-enabled on every outcome: paid,
							// unpaid or failed.
							enableAlipay();
						}
					}

					@Override
					public void onPostExecute() {
						try {
							getMyActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										onPaid();
									} catch (NullActivityException e) {
										e.printStackTrace();
									}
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

	/**
	 * Posts to the UI thread because it is called from the worker's run.
	 */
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
