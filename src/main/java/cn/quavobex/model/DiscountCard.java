/*
 * Represents a discount card or coupon held by a user. Each field is both stored via DatabaseField
 * and bound from JSON. Numeric codes (isUsed, timeType, timeVal) are kept as raw ints with no
 * interpretation in this class. The class adds only accessors to what Persistent provides.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

public class DiscountCard extends Persistent {
	@DatabaseField
	@SerializedName("user_code")
	private String userCode;
	@DatabaseField
	@SerializedName("coupon_code")
	private String couponCode;
	@DatabaseField
	@SerializedName("cost_time")
	private int costTime;
	@DatabaseField
	@SerializedName("is_used")
	private int isUsed;
	/**
	 * disableDate has no SerializedName, so it binds under its own field name.
	 */
	@DatabaseField
	private String disableDate;
	@DatabaseField
	@SerializedName("time_type")
	private int timeType;
	@DatabaseField
	@SerializedName("time_val")
	private int timeVal;
	/**
	 * The JSON key "createMan" is camelCase while the field is create_man. This is the reverse of
	 * the other fields, and the accessors keep the underscore: getCreate_man and setCreate_man.
	 */
	@DatabaseField
	@SerializedName("createMan")
	private String create_man;
	@DatabaseField
	@SerializedName("create_time")
	private String createTime;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public int getCostTime() {
		return costTime;
	}

	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}

	public int getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(int isUsed) {
		this.isUsed = isUsed;
	}

	public String getDisableDate() {
		return disableDate;
	}

	public void setDisableDate(String disableDate) {
		this.disableDate = disableDate;
	}

	public int getTimeType() {
		return timeType;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}

	public int getTimeVal() {
		return timeVal;
	}

	public void setTimeVal(int timeVal) {
		this.timeVal = timeVal;
	}

	public String getCreate_man() {
		return create_man;
	}

	public void setCreate_man(String create_man) {
		this.create_man = create_man;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

}
