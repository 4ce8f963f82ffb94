/*
 * Shows one order: the other party (the guide when the user is a tourist, otherwise the customer),
 * booking times, duration, journey, amount and service level. The screen is drawn once from the
 * Order passed in, then drawn again after a background getOrderInfo call has run on that same
 * object. setOrder, and setPaySuccess if used, must be called before the view is built. The call
 * button places a phone call to the number on screen.
 */
package cn.quavobex.ui.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.QuavobexNao;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Order;
import cn.quavobex.model.OrderDetail;
import cn.quavobex.ui.account.LoginNeedFragment;
import cn.quavobex.utils.DateUtil;
import cn.quavobex.view.ServerLevelImageView;

import com.dorladex.base.thread.AsyncRunnable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderDetailFragment extends LoginNeedFragment {
    private ImageView order_detail_headPortrait;
    private TextView order_detail_nickname;
    private TextView order_detail_phoneNo;
    private ServerLevelImageView order_detail_stdDetailCode;
    private TextView order_detail_orderCode;
    private TextView order_detail_orderDetails0_bookStartTime;
    private TextView order_detail_orderDetails0_bookEndTime;
    private TextView order_detail_journey;
    private TextView order_detail_customPhoneNo;
    private TextView order_detail_during_service;
    private TextView order_detail_paidAmount;
    /**
     * Shared by the UI and the background task: getOrderInfo receives this object, and the later
     * redraw reads only from it.
     */
    private Order mOrder;

    /**
     * When true, the purchase-success tips are shown and the title changes from the order-detail
     * title to the success title.
     */
    private boolean paySuccess;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
        super.initView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.order_detail, null);
        if (paySuccess) {
            fragmentView.findViewById(R.id.order_detail_buysuccess_tips).setVisibility(View.VISIBLE);
            initTitle(fragmentView, "购买成功");
        } else {
            initTitle(fragmentView, "订单详细");
        }


        order_detail_headPortrait = (ImageView) fragmentView.findViewById(R.id.order_detail_headPortrait);
        order_detail_nickname = (TextView) fragmentView.findViewById(R.id.order_detail_nickname);
        order_detail_stdDetailCode = (ServerLevelImageView) fragmentView.findViewById(R.id.order_detail_stdDetailCode);
        order_detail_phoneNo = (TextView) fragmentView.findViewById(R.id.order_detail_phoneNo);
        order_detail_orderCode = (TextView) fragmentView.findViewById(R.id.order_detail_orderCode);
        order_detail_orderDetails0_bookStartTime = (TextView) fragmentView.findViewById(R.id.order_detail_orderDetails0_bookStartTime);
        order_detail_orderDetails0_bookEndTime = (TextView) fragmentView.findViewById(R.id.order_detail_orderDetails0_bookEndTime);
        order_detail_journey = (TextView) fragmentView.findViewById(R.id.order_detail_journey);
        order_detail_customPhoneNo = (TextView) fragmentView.findViewById(R.id.order_detail_customPhoneNo);
        order_detail_during_service = (TextView) fragmentView.findViewById(R.id.order_detail_during_service);
        order_detail_paidAmount = (TextView) fragmentView.findViewById(R.id.order_detail_paidAmount);

        fragmentView.findViewById(R.id.order_detail_call).setOnClickListener(this);
        // The first draw uses whatever mOrder already holds, so the fields are filled before the
        // network call finishes.
        initView();

        getQuavobexService().execute(new AsyncRunnable() {

            @Override
            public void run() {
                try {
                    // Nothing is returned here; onPostExecute redraws from mOrder, so new data
                    // appears only through changes made to this object.
                    getQuavobexService().getOrderInfo(mOrder);
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    // Widgets are touched only on the UI thread, so the redraw is posted there.
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initView();
                        }
                    });
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures go to alertErrorOrGoLogin with true, which the login-aware base class
                // uses to report the error or redirect to login.
                alertErrorOrGoLogin(e, true);
            }

        });

        return fragmentView;
    }

    public void setPaySuccess(boolean paySuccess) {
        this.paySuccess = paySuccess;
    }

    /**
     * Copies mOrder into every widget; called once before the fetch and again after it, so each
     * call must set every field.
     */
    private void initView() {
        String headPortrait;
        String nickname;
        String phoneNo;
        // isTourist comes from the base class: tourists see the guide's picture, name and phone,
        // and everyone else sees the customer's. That phone number is also the one the call button
        // dials.
        if (isTourist) {
            headPortrait = mOrder.getSmallGuideHeadPortrait();
            nickname = mOrder.getGuideNickname();
            phoneNo = mOrder.getGuidePhoneNo();
        } else {
            headPortrait = mOrder.getSmallCustomHeadPortrait();
            nickname = mOrder.getCustomNickname();
            phoneNo = mOrder.getCustomPhoneNo();
        }

        // The image URL is the PREFIXURL base followed by the download path, with the
        // head-portrait code as attachCode.
        imageLoader.displayImage(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode=" + headPortrait,
                order_detail_headPortrait, optionsHead);
        order_detail_nickname.setText(nickname);
        order_detail_phoneNo.setText(phoneNo);
        order_detail_orderCode.setText(mOrder.getOrderCode());
        order_detail_journey.setText(mOrder.getJourney());
        // This row always shows the customer's phone, whichever role is viewing.
        order_detail_customPhoneNo.setText(mOrder.getCustomPhoneNo());
        order_detail_paidAmount.setText("¥" + mOrder.getPaidAmount());
        order_detail_stdDetailCode.updateLevel(mOrder.getStdDetailCode());

        List<OrderDetail> orderDetails = mOrder.getOrderDetails();
        // Only the first OrderDetail is used; with a null or empty list the time and duration rows
        // keep their previous text.
        if (orderDetails != null && orderDetails.size() > 0) {
            try {
                // Both times must match "yyyy-MM-dd HH:mm:ss"; if either fails to parse, the
                // duration is skipped but the raw start and end strings below are still shown.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date sDate = sdf.parse(orderDetails.get(0).getBookStartTime());
                Date eDate = sdf.parse(orderDetails.get(0).getBookEndTime());

                order_detail_during_service.setText(DateUtil.calInterval(sDate, eDate, "H") + "小时");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            order_detail_orderDetails0_bookStartTime.setText(orderDetails.get(0).getBookStartTime());
            order_detail_orderDetails0_bookEndTime.setText(orderDetails.get(0).getBookEndTime());
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.order_detail_call == v.getId()) {
            // An empty phone field means no call; "android.intent.action.CALL" places the call
            // directly instead of opening the dialer.
            if (!TextUtils.isEmpty(order_detail_phoneNo.getText())) {
                Intent phoneIntent = new Intent("android.intent.action.CALL",
                        Uri.parse("tel:" + order_detail_phoneNo.getText()));
                startActivity(phoneIntent);
            }
        }
    }

    public void setOrder(Order order) {
        this.mOrder = order;
    }
}
