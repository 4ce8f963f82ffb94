/*
 * Holds the price and booked time window of one order, read from the server and stored locally.
 * Both times are strings in yyyy-MM-dd HH:mm:ss, so comparing or computing with them needs parsing
 * first.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

/**
 * 订单详情
 * 
 */
public class OrderDetail extends Persistent {
	@DatabaseField
	@SerializedName("order_id")
	private int orderId;// 订单
	@DatabaseField
	@SerializedName("buy_price")
	private float buyPrice;// 价格
	@DatabaseField
	@SerializedName("book_start_time")
	private String bookStartTime;// 预约开始时间 yyyy-MM-dd HH:mm:ss
	@DatabaseField
	@SerializedName("book_end_time")
	private String bookEndTime;// 预约结束时间 yyyy-MM-dd HH:mm:ss

	public float getBuyPrice() {
		return buyPrice;
	}

	public String getBookStartTime() {
		return bookStartTime;
	}

	public String getBookEndTime() {
		return bookEndTime;
	}

}
