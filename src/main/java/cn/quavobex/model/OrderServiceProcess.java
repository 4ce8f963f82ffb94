/*
 * Holds one progress note of an order with its time, read from the server and stored locally; only
 * remark and createTime have getters.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

/**
 * 引领进度
 * 
 */
public class OrderServiceProcess extends Persistent {
	@DatabaseField
	@SerializedName("order_id")
	private int orderId;// 订单
	@DatabaseField
	private String remark;// 进度说明
	@DatabaseField
	@SerializedName("create_time")
	private String createTime;// 时间

	public String getRemark() {
		return remark;
	}

	public String getCreateTime() {
		return createTime;
	}

}
