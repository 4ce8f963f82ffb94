/*
 * Describes one money record tied to an order: user codes and real names, amounts, type and pay
 * codes, pay state, and several times kept as strings. Every field is marked as a column and given
 * a snake_case serialized name. The nested PayStatus and MoneyTypeStatus enums each map a numeric
 * key to a string resource id. Their static getValue turns a stored integer code into localized
 * text through an Android Context.
 */
package cn.quavobex.model;

import android.content.Context;

import cn.quavobex.R;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

public class MoneyDetail extends Persistent {
	@DatabaseField
	@SerializedName("user_code")
	private String userCode;
	@DatabaseField
	@SerializedName("order_id")
	private int orderId;
	@DatabaseField
	@SerializedName("order_code")
	private String orderCode;
	@DatabaseField
	@SerializedName("money_id")
	private int moneyId;
	@DatabaseField
	@SerializedName("money_type")
	private int moneyType;
	/**
	 * Both amounts are floats, so sums of many records can pick up binary rounding error.
	 */
	@DatabaseField
	@SerializedName("money_amount")
	private float moneyAmount;
	@DatabaseField
	@SerializedName("paper_amount")
	private float paperAmount;
	@DatabaseField
	@SerializedName("money_time")
	private String moneyTime;
	@DatabaseField
	@SerializedName("process_man")
	private String processMan;
	@DatabaseField
	@SerializedName("truename")
	private String truename;
	@DatabaseField
	@SerializedName("pay_type")
	private int payType;
	@DatabaseField
	@SerializedName("pay_state")
	private int payState;
	@DatabaseField
	@SerializedName("pay_time")
	private String payTime;
	@DatabaseField
	@SerializedName("v_truename")
	private String vTruename;
	@DatabaseField
	@SerializedName("v_user_code")
	private String vUserCode;
	@DatabaseField
	@SerializedName("order_status")
	private int orderStatus;
	@DatabaseField
	@SerializedName("order_create_time")
	private String orderCreateTime;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public int getMoneyType() {
		return moneyType;
	}

	public void setMoneyType(int moneyType) {
		this.moneyType = moneyType;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public int getPayState() {
		return payState;
	}

	public void setPayState(int payState) {
		this.payState = payState;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getVTruename() {
		return vTruename;
	}

	public void setVTruename(String vTruename) {
		this.vTruename = vTruename;
	}

	public String getVUserCode() {
		return vUserCode;
	}

	public void setVUserCode(String vUserCode) {
		this.vUserCode = vUserCode;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public float getMoneyAmount() {
		return moneyAmount;
	}

	public void setMoneyAmount(float moneyAmount) {
		this.moneyAmount = moneyAmount;
	}

	public float getPaperAmount() {
		return paperAmount;
	}

	public void setPaperAmount(float paperAmount) {
		this.paperAmount = paperAmount;
	}

	public String getMoneyTime() {
		return moneyTime;
	}

	public void setMoneyTime(String moneyTime) {
		this.moneyTime = moneyTime;
	}

	public String getProcessMan() {
		return processMan;
	}

	public void setProcessMan(String processMan) {
		this.processMan = processMan;
	}

	public int getMoneyId() {
		return moneyId;
	}

	public void setMoneyId(int moneyId) {
		this.moneyId = moneyId;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getOrderCreateTime() {
		return orderCreateTime;
	}

	public void setOrderCreateTime(String orderCreateTime) {
		this.orderCreateTime = orderCreateTime;
	}

	/**
	 * 支付状态
	 * 
	 */
	public enum PayStatus {

		/**
		 * Key 1 is paid and key 0 unpaid. The value is an R.string resource id, not the text
		 * itself.
		 */
		PAIED(1, R.string.moneyDetail_paied), UNPAIED(0,
				R.string.moneyDetail_unpaied);

		private int key, value;

		PayStatus(int key, int value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Returns a boxed Integer. In the static getValue it is compared with a primitive int, so
		 * it is unboxed and matched by value, not by reference.
		 */
		public Integer getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans values() in declaration order and returns the first match's localized string.
		 * getValue(ctx, 1) gives the text of moneyDetail_paied; getValue(ctx, 7) finds nothing and
		 * returns null. Context is touched only on a match, so a null context with an unknown key
		 * still returns null.
		 */
		public static String getValue(Context context, int key) {
			for (PayStatus item : PayStatus.values()) {
				if (item.getKey() == key)
					return context.getString(item.value);
			}
			return null;
		}
	}

	/**
	 * 明细类型
	 * 
	 */
	public enum MoneyTypeStatus {

		/**
		 * Keys are 1 for service cost and 2 for tip. No constant has key 0, so a record whose type
		 * is 0 gets null from getValue.
		 */
		SERVICE_COST(1, R.string.moneyDetail_service_cost), TIP(2,
				R.string.moneyDetail_tip);

		private int key, value;

		MoneyTypeStatus(int key, int value) {
			this.key = key;
			this.value = value;
		}

		public Integer getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Works like PayStatus.getValue: a linear scan returns the localized text for the first
		 * equal key, or null when none matches.
		 */
		public static String getValue(Context context, int key) {
			for (MoneyTypeStatus item : MoneyTypeStatus.values()) {
				if (item.getKey() == key)
					return context.getString(item.value);
			}
			return null;
		}
	}

}
