/*
 * Holds one review of an order as both a local row and a JSON object: each DatabaseField is stored
 * locally and SerializedName maps it to the server's key. Reviews are looked up locally by
 * toUserCode or fromUserCode and filtered on appraiseType, whose values are the keys of Type. The
 * picture list carries no DatabaseField mark, unlike the scalar fields.
 */
package cn.quavobex.model;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价
 * 
 */
public class Appraise extends Persistent {

	@DatabaseField
	@SerializedName("order_id")
	private int orderId;// 订单
	@DatabaseField
	@SerializedName("to_man")
	private String toUserCode;// 被评价人编码
	@DatabaseField
	@SerializedName("from_man")
	private String fromUserCode;// 评价人编码
	@DatabaseField
	@SerializedName("from_man_nickname")
	private String fromManNickname;// 评价人昵称
	@DatabaseField
	@SerializedName("to_man_nickname")
	private String toManNickname;// 被评价人昵称
	@DatabaseField
	private String content;// 评价内容
	@DatabaseField
	private int score;// 评分
	@DatabaseField
	@SerializedName("review_type")
	private int appraiseType;// 评价类型, see Type
	@DatabaseField
	@SerializedName("create_time")
	private String createTime;// 评价时间

	@ItemType(PicAttach.class)
	@SerializedName("list_attach")
	private List<PicAttach> imageList = new ArrayList<PicAttach>();// 图片

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getToUserCode() {
		return toUserCode;
	}

	public void setToUserCode(String toUserCode) {
		this.toUserCode = toUserCode;
	}

	public String getFromManNickname() {
		return fromManNickname;
	}

	public String getToManNickname() {
		return toManNickname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Takes the raw key, not the enum: for example Type.type_tourist.getKey(), which is 2.
	 */
	public void setAppraiseType(int appraiseType) {
		this.appraiseType = appraiseType;
	}

	public String getCreateTime() {
		return createTime;
	}

	public List<PicAttach> getImageList() {
		return imageList;
	}

	public void setImageList(List<PicAttach> imageList) {
		this.imageList = imageList;
	}

	/**
	 * 评价类型: who wrote the review
	 * 
	 */
	public enum Type {

		/**
		 * These keys are the values appraiseType holds: 1 for a review written by a guide, 2 for
		 * one written by a tourist.
		 */
		type_locator(1), type_tourist(2);

		private int key;

		Type(int key) {
			this.key = key;
		}

		/**
		 * Boxed as Integer so callers can call toString on it, as AppraiseFragment does to build a
		 * query argument.
		 */
		public Integer getKey() {
			return key;
		}
	}

}
