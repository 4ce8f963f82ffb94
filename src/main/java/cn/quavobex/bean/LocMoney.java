/*
 * Holds one user's money summary as read from JSON. Each SerializedName key maps a snake_case
 * field such as money_user_code onto a private property, and plain getters and setters expose it.
 * There is no logic beyond that, so the values are exactly what was parsed or last set. The
 * amounts are float, so a decimal such as 0.1 is stored only approximately.
 */
package cn.quavobex.bean;

import com.dorladex.base.bean.Case;
import com.fenvoto.di.json.annotations.SerializedName;

public class LocMoney extends Case {
	@SerializedName("money_user_code")
	private String moneyUserCode;
	@SerializedName("amount")
	private float amount;
	/**
	 * The field is named getAmount, so its accessor becomes getGetAmount. Rename both together
	 * with the JSON key if this ever changes.
	 */
	@SerializedName("get_amount")
	private float getAmount;
	@SerializedName("wait_amount")
	private float waitAmount;
	/**
	 * The JSON key "truename" differs from the field name realname. Code that reads the raw JSON
	 * must use the key.
	 */
	@SerializedName("truename")
	private String realname;
	@SerializedName("user_code")
	private String userCode;
	/**
	 * Start and end times stay as the raw strings from the payload. No parsing or range check is
	 * done here.
	 */
	@SerializedName("start_time")
	private String startTime;
	@SerializedName("end_time")
	private String endTime;
	
	public String getMoneyUserCode() {
		return moneyUserCode;
	}
	public void setMoneyUserCode(String moneyUserCode) {
		this.moneyUserCode = moneyUserCode;
	}
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public float getGetAmount() {
		return getAmount;
	}
	public void setGetAmount(float getAmount) {
		this.getAmount = getAmount;
	}
	public float getWaitAmount() {
		return waitAmount;
	}
	public void setWaitAmount(float waitAmount) {
		this.waitAmount = waitAmount;
	}
	public String getRealname() {
		return realname;
	}
	public void setRealname(String realname) {
		this.realname = realname;
	}
	public String getUserCode() {
		return userCode;
	}
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	
}
