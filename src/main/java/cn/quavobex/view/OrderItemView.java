/*
 * Wraps an inflated order row inside this LinearLayout and keeps references to its children.
 * initView inflates the row and looks up every child once. updateOrder then writes an Order into
 * the text fields and resets button visibility, and can be called again on the same view.
 * isTourist is read from configuration when the view is created; it picks which nickname is shown
 * and which action buttons each status reveals. The getters hand the children to callers, because
 * this class attaches no click listeners itself.
 */
package cn.quavobex.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavobex.model.Order;
import cn.quavobex.utils.DateUtil;

import com.dorladex.base.utils.NDConfigure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Order list row inflated from order_item_view. updateOrder fills the row and shows the action
 * buttons that fit the order status and the user role.
 */
public class OrderItemView extends LinearLayout {
	private ImageView order_item_headPortrait;
	private TextView btn_order_item_progress;
	private TextView order_item_nickname;
	private TextView order_item_orderStatus;

	private TextView order_item_orderCode;
	private TextView order_item_orderDetail_bookStartTime;
	private TextView order_item_orderDetail_bookEndTime;
	private TextView order_item_account;
	private TextView order_item_during_service;
	private ServerLevelImageView order_item_stdDetailCode;
	private TextView btn_order_item_receive_order;
	private TextView btn_order_item_reject_order;
	private TextView order_item_paidAmount;

	private TextView btn_order_item_start_service;
	private TextView btn_order_item_in_service;
	private TextView btn_order_item_append_appraise;
	private TextView btn_order_item_terminate_service;
	private TextView btn_order_item_end_service;

	private TextView btn_order_item_note_receive;
	private TextView btn_order_item_note_pay;
	private TextView btn_order_item_appraise;

	private TextView btn_order_item_tip;

	private TextView btn_order_item_pay_order;

	private TextView btn_order_item_cancel_order;
	private TextView order_item_journey;
	/**
	 * Read once per instance from the ISTOURIST property, defaulting to false. When true the row
	 * shows getGuideNickname and the tourist-side buttons; when false it shows getCustomNickname
	 * and the other set.
	 */
	protected boolean isTourist = Boolean.parseBoolean(NDConfigure.getProperty("ISTOURIST", "false"));

	public OrderItemView(Context context) {
		super(context);
		initView(context);
	}

	public OrderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		LayoutInflater layoutInflater = ((Activity) context)
				.getLayoutInflater();
		// The layout is inflated with no parent, so its root layout params are dropped. The
		// MATCH_PARENT params below apply when it is added.
		ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(
				cn.quavobex.R.layout.order_item_view, null);

		// Each lookup expects the id to exist in order_item_view with the cast type. A wrong type
		// throws ClassCastException here, and a missing id leaves the field null.
		order_item_headPortrait = (ImageView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_headPortrait);
		order_item_nickname = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_nickname);
		order_item_orderStatus = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_orderStatus);
		order_item_orderCode = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_orderCode);
		order_item_orderDetail_bookStartTime = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_orderDetail_bookStartTime);
		order_item_orderDetail_bookEndTime = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_orderDetail_bookEndTime);
		order_item_account = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_account);
		order_item_during_service = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_during_service);
		order_item_paidAmount = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_paidAmount);
		order_item_stdDetailCode = (ServerLevelImageView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_stdDetailCode);
		order_item_journey = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.order_item_journey);
		btn_order_item_progress = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_progress);
		btn_order_item_receive_order = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_receive_order);
		btn_order_item_reject_order = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_reject_order);
		btn_order_item_start_service = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_start_service);
		btn_order_item_in_service = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_in_service);
		btn_order_item_append_appraise = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_append_appraise);
		btn_order_item_terminate_service = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_terminate_service);
		btn_order_item_end_service = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_end_service);
		btn_order_item_note_receive = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_note_receive);
		btn_order_item_note_pay = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_note_pay);
		btn_order_item_appraise = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_appraise);
		btn_order_item_tip = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_tip);
		btn_order_item_pay_order = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_pay_order);
		btn_order_item_cancel_order = (TextView) itemViewGroup
				.findViewById(cn.quavobex.R.id.btn_order_item_cancel_order);

		addView(itemViewGroup, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Each call overwrites the row from order. Text fields are written first; then every action
	 * button is hidden and only those matching the status and role are shown.
	 */
	public void updateOrder(Order order) {
		String nickname = "";
		if(isTourist)
			nickname = order.getGuideNickname();
		else
			nickname = order.getCustomNickname();
		
		order_item_stdDetailCode
				.updateLevel(order.getStdDetailCode());
		order_item_nickname.setText(nickname);
		order_item_orderStatus.setText(Order.Status.getValue(getContext(), order.getOrderStatus()));
		order_item_orderCode.setText(order.getOrderCode());
		order_item_journey.setText(order.getJourney());
		try {
			// Only the first order detail is used for the price, times and duration. With an empty
			// detail list these fields keep whatever text they had before, which on a reused view
			// is the previous order's.
			if(order.getOrderDetails().size()>0){
				// Both amounts are appended as-is after a yen sign and a space.
				order_item_account.setText("¥ "+order.getOrderDetails().get(0).getBuyPrice());
				order_item_paidAmount.setText("¥ "+order.getPaidAmount());
				String bookStartTime = order.getOrderDetails().get(0).getBookStartTime();
				// Cuts from the last colon onward, dropping the seconds. A value ending in
				// 09:30:00 shows as 09:30; a missing time shows blank.
				if(bookStartTime!=null)
					bookStartTime = getContext().getString(cn.quavobex.R.string.order_item_label_from)
							+ bookStartTime.substring(0,bookStartTime.lastIndexOf(":"));
				String bookEndTime = order.getOrderDetails().get(0).getBookEndTime();
				// The end time is trimmed the same way as the start time and gets the "to" label.
				if(bookEndTime!=null)
					bookEndTime = getContext().getString(cn.quavobex.R.string.order_item_label_to)
							+ bookEndTime.substring(0,bookEndTime.lastIndexOf(":"));
				
				order_item_orderDetail_bookStartTime.setText(bookStartTime);
				order_item_orderDetail_bookEndTime
						.setText(bookEndTime);
				
	    		// The raw detail times must be in this pattern; otherwise parse throws and the
	    		// duration line is not updated. A missing time skips it too.
				if(bookStartTime!=null&&bookEndTime!=null){
		    		// The duration text is built as "x ", then the DateUtil.calInterval result for
		    		// the raw start and end times with unit "H", then the hour label.
		    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(  
		                    "yyyy-MM-dd HH:mm:ss");  
		    		Date sDate = simpleDateFormat.parse(order.getOrderDetails().get(0).getBookStartTime());
		    		Date eDate = simpleDateFormat.parse(order.getOrderDetails().get(0).getBookEndTime());
					order_item_during_service.setText("x " + DateUtil.calInterval(sDate,eDate, "H") + getContext().getString(cn.quavobex.R.string.order_item_label_hour));
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// All thirteen action buttons are hidden before the status check, so none stays visible
		// from an earlier order. btn_order_item_in_service and btn_order_item_append_appraise are
		// not shown by any branch here.
		btn_order_item_receive_order.setVisibility(View.GONE);
		btn_order_item_reject_order.setVisibility(View.GONE);
		btn_order_item_start_service.setVisibility(View.GONE);
		btn_order_item_in_service.setVisibility(View.GONE);
		btn_order_item_terminate_service.setVisibility(View.GONE);
		btn_order_item_end_service.setVisibility(View.GONE);
		
		btn_order_item_appraise.setVisibility(View.GONE);
		btn_order_item_tip.setVisibility(View.GONE);
		btn_order_item_append_appraise.setVisibility(View.GONE);
		
		btn_order_item_pay_order.setVisibility(View.GONE);
		btn_order_item_note_receive.setVisibility(View.GONE);
		btn_order_item_note_pay.setVisibility(View.GONE);

		btn_order_item_cancel_order.setVisibility(View.GONE);
		
		// Status decides the buttons. For example, PAIED shows note_receive and cancel to a
		// tourist, or receive and reject otherwise. SWAITING shows start only to non-tourists,
		// SERVING and CLOSE show buttons only to tourists, and any other status leaves all hidden.
		if (order.getOrderStatus() == Order.Status.UNPAIED.getKey()) {
			if (isTourist) {
				btn_order_item_pay_order.setVisibility(View.VISIBLE);
			} else {
				btn_order_item_note_pay.setVisibility(View.VISIBLE);
			}
		} else if (order.getOrderStatus() == Order.Status.PAIED.getKey()) {
			if (isTourist) {
				btn_order_item_note_receive.setVisibility(View.VISIBLE);
				btn_order_item_cancel_order.setVisibility(View.VISIBLE);
			} else {
				btn_order_item_receive_order.setVisibility(View.VISIBLE);
				btn_order_item_reject_order.setVisibility(View.VISIBLE);
			}
		} else if (order.getOrderStatus() == Order.Status.SWAITING.getKey()) {
			if (!isTourist) {
				btn_order_item_start_service.setVisibility(View.VISIBLE);
			}
		} else if (order.getOrderStatus() == Order.Status.SERVING.getKey()) {
			if (isTourist) {
				btn_order_item_terminate_service.setVisibility(View.VISIBLE);
				btn_order_item_end_service.setVisibility(View.VISIBLE);
			}
		} else if (order.getOrderStatus() == Order.Status.CLOSE.getKey()) {
			if (isTourist) {
				btn_order_item_appraise.setVisibility(View.VISIBLE);
				btn_order_item_tip.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Getters return the children found in initView. updateOrder never changes
	 * btn_order_item_progress or the head portrait.
	 */
	public TextView getBtn_order_item_receive_order() {
		return btn_order_item_receive_order;
	}

	public TextView getBtn_order_item_reject_order() {
		return btn_order_item_reject_order;
	}

	public TextView getBtn_order_item_start_service() {
		return btn_order_item_start_service;
	}

	public TextView getBtn_order_item_end_service() {
		return btn_order_item_end_service;
	}

	public TextView getBtn_order_item_appraise() {
		return btn_order_item_appraise;
	}

	public TextView getBtn_order_item_append_appraise() {
		return btn_order_item_append_appraise;
	}

	public TextView getBtn_order_item_pay_order() {
		return btn_order_item_pay_order;
	}

	public TextView getBtn_order_item_note_receive() {
		return btn_order_item_note_receive;
	}

	public TextView getBtn_order_item_cancel_order() {
		return btn_order_item_cancel_order;
	}

	public ImageView getOrder_item_headPortrait() {
		return order_item_headPortrait;
	}

	public TextView getBtn_order_item_progress() {
		return btn_order_item_progress;
	}

	public TextView getBtn_order_item_tip() {
		return btn_order_item_tip;
	}

	public TextView getBtn_order_item_note_pay() {
		return btn_order_item_note_pay;
	}

	public TextView getBtn_order_item_terminate_service() {
		return btn_order_item_terminate_service;
	}
}
