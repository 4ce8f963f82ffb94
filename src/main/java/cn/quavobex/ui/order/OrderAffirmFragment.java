/*
 * Order confirmation screen: it shows the logged-in tourist's contact details and pending-order
 * figures, the chosen locator and the booked start and end, and on submit creates the order on a
 * background task. On success it clears the back stack and opens PayFragment with the order read
 * back from the current user. setLocator, setServiceDate and setServiceTime must all be called
 * before the view is built, because both initView and the submit task read these fields. The
 * submit button stays disabled while the request runs and is enabled again in onFinally.
 */
package cn.quavobex.ui.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Order;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.ui.frame.MainFragment;

import com.dorladex.base.thread.AsyncRunnable;

public class OrderAffirmFragment extends LoginNeedFragment {

    /**
     * Read without a null check in initView and passed to createOrder, so it must be set before
     * the fragment is shown.
     */
    private Locator mLocator;
    /**
     * One date is shared by start and end: with startTime "09:00" and endTime "12:00", the strings
     * become "<date> 09:00" and "<date> 12:00", both on the same day.
     */
    private String startDate;
    private String startTime;
    private String endTime;
    private View btn_order_affirm_submit;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
        super.initView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.order_affirm, null);
        initTitle(fragmentView, "订单确认");

        btn_order_affirm_submit = fragmentView.findViewById(R.id.btn_order_affirm_submit);
        btn_order_affirm_submit.setOnClickListener(this);

        TextView order_affirm_tourist_nickname = (TextView) fragmentView.findViewById(R.id.order_affirm_tourist_nickname);
        TextView order_affirm_tourist_email = (TextView) fragmentView.findViewById(R.id.order_affirm_tourist_email);
        TextView order_affirm_tourist_phoneNo = (TextView) fragmentView.findViewById(R.id.order_affirm_tourist_phoneNo);
        TextView order_affirm_tourist_weixin = (TextView) fragmentView.findViewById(R.id.order_affirm_tourist_weixin);
        TextView order_affirm_locator_nickname = (TextView) fragmentView.findViewById(R.id.order_affirm_locator_nickname);
        TextView order_affirm_order_orderDetails0_bookStartTime = (TextView) fragmentView.findViewById(R.id.order_affirm_order_orderDetails0_bookStartTime);
        TextView order_affirm_order_orderDetails0_bookEndTime = (TextView) fragmentView.findViewById(R.id.order_affirm_order_orderDetails0_bookEndTime);
        TextView order_affirm_createOrder_journey = (TextView) fragmentView.findViewById(R.id.order_affirm_createOrder_journey);
        TextView order_affirm_createOrder_hourNum = (TextView) fragmentView.findViewById(R.id.order_affirm_createOrder_hourNum);
        TextView order_affirm_createOrder_payCount = (TextView) fragmentView.findViewById(R.id.order_affirm_createOrder_payCount);
        TextView order_affirm_createOrder_freeHour = (TextView) fragmentView.findViewById(R.id.order_affirm_createOrder_freeHour);
        TextView order_affirm_order_paidAmount = (TextView) fragmentView.findViewById(R.id.order_affirm_order_paidAmount);

        // If the service or activity is missing, the stack trace is printed and the tourist rows
        // keep their layout defaults; the locator and time rows below are still filled.
        try {
            // The cast assumes the logged-in user on this screen is a Tourist.
            Tourist tourist = (Tourist) getQuavobexService().getCurrentUser();
            order_affirm_tourist_nickname.setText(tourist.getNickname());
            order_affirm_tourist_email.setText(tourist.getEmail());
            order_affirm_tourist_phoneNo.setText(tourist.getPhoneNo());
            order_affirm_tourist_weixin.setText(tourist.getWeixin());

            // Appending "" turns the number into a String; setText with a bare int would be
            // treated as a string resource id.
            order_affirm_createOrder_hourNum.setText(tourist.getCreateOrder().getHourNum() + "");
            order_affirm_createOrder_payCount.setText("¥" + tourist.getCreateOrder().getPayCount());
            order_affirm_createOrder_freeHour.setText(tourist.getCreateOrder().getFreeHour() + "");

            // The paid-amount row shows the same payCount figure as the pay-count row.
            order_affirm_order_paidAmount.setText("¥" + tourist.getCreateOrder().getPayCount());

            order_affirm_createOrder_journey.setText(tourist.getCreateOrder().getJourney());
        } catch (NullServiceException e) {
            e.printStackTrace();
        } catch (NullActivityException e) {
            e.printStackTrace();
        }
        // Kept outside the try, so it runs even when the tourist block failed.
        order_affirm_locator_nickname.setText(mLocator.getNickname());


        order_affirm_order_orderDetails0_bookStartTime.setText(startDate + " " + startTime);
        order_affirm_order_orderDetails0_bookEndTime.setText(startDate + " " + endTime);

        return fragmentView;
    }

    public void setLocator(Locator locator) {
        this.mLocator = locator;
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_order_affirm_submit == v.getId()) {
            try {
                // Disabled before the task is queued, so a second tap cannot start another
                // createOrder while the first is running.
                btn_order_affirm_submit.setEnabled(false);
                getQuavobexService().execute(new AsyncRunnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the worker thread, and both booking bounds are built the
                            // same way as the rows shown in initView.
                            boolean success
                                    = getQuavobexService().createOrder(mLocator, startDate + " " + startTime, startDate + " " + endTime);

                            // The created order is read from the current user after createOrder
                            // returns; final lets the UI Runnable capture it for PayFragment.
                            Tourist tourist = (Tourist) getQuavobexService().getCurrentUser();
                            final Order order = tourist.getCreateOrder();

                            // On false nothing is shown here, and onFinally only enables the
                            // button again.
                            if (success) {
                                getMyActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast("创建订单成功！");
                                        // MainFragment is found by its simple class name before
                                        // backAllPressed runs, and is then used as the anchor
                                        // passed to addFragment for the new PayFragment.
                                        FragmentManager manager = getActivity().getSupportFragmentManager();
                                        Fragment to = manager.findFragmentByTag(MainFragment.class.getSimpleName());


                                        backAllPressed();

                                        PayFragment mPayFragment = new PayFragment();
                                        mPayFragment.setOrder(order);
                                        addFragment(mPayFragment, to);
                                    }
                                });
                            }

                        } catch (NullServiceException e) {
                            e.printStackTrace();
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinally() {
                        // Enabling the view is posted to the UI thread because onFinally may run
                        // on the worker.
                        try {
                            getMyActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_order_affirm_submit.setEnabled(true);
                                }
                            });
                        } catch (NullActivityException e) {
                            e.printStackTrace();
                        }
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
     * Supplies the date shared by the booked start and end strings.
     */
    public void setServiceDate(String serviceDate) {
        this.startDate = serviceDate;
    }

    /**
     * Times are joined to the service date with one space in both initView and the submit task.
     */
    public void setServiceTime(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

}
