/*
 * Models one order between a tourist and a service provider. It holds codes, status, amounts,
 * hours, head images, phone numbers and party counts, plus nested detail and progress lists and
 * linked Locator, Tourist and OrderShow objects. Fields marked @DatabaseField are flagged as
 * columns. Others carry only a serialized name or no annotation at all. The head-image getters
 * derive small-size addresses, and the Status enum turns orderStatus codes into localized labels.
 */
package cn.quavobex.model;

import android.content.Context;
import android.text.TextUtils;

import cn.quavobex.R;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Order extends Persistent {

	@DatabaseField
	@SerializedName("order_code")
	private String orderCode; // 订单编号
	@ItemType(OrderDetail.class)
	@SerializedName("order_detail")
	private List<OrderDetail> orderDetails = new ArrayList<OrderDetail>();// 订单详情
	/**
	 * Has neither a serialized name nor a column mark; it is filled through
	 * addOrderServiceProcesses or its setter.
	 */
	@ItemType(OrderServiceProcess.class)
	private List<OrderServiceProcess> orderServiceProcesses = new ArrayList<OrderServiceProcess>(); // 引领进度
	/**
	 * cancelReson, rejectReason and terminateReason are plain fields without annotations, set only
	 * through their setters.
	 */
	private String cancelReson;
	/**
	 * Unlike the lists, this starts as null and has no add helper. getReplys returns null until
	 * setReplys is called, so readers must check.
	 */
	private Collection<Reply> replys; // 留言

	private String rejectReason; // 拒绝理由
	@DatabaseField
	@SerializedName("order_status")
	private int orderStatus; // 状态
	@DatabaseField
	@SerializedName("create_time")
	private long orderTime; // 订单创建时间
	@DatabaseField
	@SerializedName("visitor_code")
	private String touristCode; // 游客编码
	@DatabaseField
	@SerializedName("guide_code")
	private String locatorCode; // 达人编号
	/**
	 * Stored as a float even though it identifies a payment method.
	 */
	@DatabaseField
	@SerializedName("pay_way")
	private float payWay; // 支付方式
	/**
	 * The total is a float, while paidAmount and discountAmount below are strings. Comparing or
	 * subtracting them needs parsing first, and a null or non-numeric string fails that parse.
	 */
	@DatabaseField
	@SerializedName("amount")
	private float account; // 总金额
	@DatabaseField
	@SerializedName("paid_amount")
	private String paidAmount; // 实际支付金额

	@DatabaseField
	@SerializedName("guide_nickname")
	private String guideNickname; // 达人昵称
	@DatabaseField
	@SerializedName("custom_nickname")
	private String customNickname; // 游客昵称

	@DatabaseField
	@SerializedName("discount_amount")
	private String discountAmount; // 优惠金额
	private LocDate locDate;

	/**
	 * hourNum, freeHour, hourMoney and payCount have serialized names but no column mark. payCount
	 * is an int despite holding a money total.
	 */
	@SerializedName("hour_num")
	private int hourNum; // 服务小时
	@SerializedName("free_hour")
	private int freeHour; // 免费小时
	@SerializedName("hour_money")
	private int hourMoney; // 每小时服务费
	@SerializedName("pay_count")
	private int payCount; // 支付总金额
	/**
	 * The appraisal fields carry no annotations; appraiseTime is a long, while the orderTime field
	 * comes from "create_time".
	 */
	private int appraiseLevel; // 评分等级`状态
	private String appraiseDetail; // 评价详情
	private long appraiseTime; // 评论时间
	@DatabaseField
	@SerializedName("review_count")
	private int reviewCount; // 评价次数
	/**
	 * Linked objects held by reference with no annotations. They stay null until a setter is
	 * called.
	 */
	private Locator locator;
	private Tourist tourist; // 订单详情中的游客信息
	private OrderShow showOrder;
	@DatabaseField
	@SerializedName("travel_desc")
	private String journey; // 旅程描述
	@DatabaseField
	@SerializedName("guide_head_img")
	private String guideHeadPortrait; // 达人头像
	@DatabaseField
	@SerializedName("custom_head_img")
	private String customHeadPortrait; // 游客头像
	@DatabaseField
	@SerializedName("guide_mobilephone")
	private String guidePhoneNo; // 达人手机号
	@DatabaseField
	@SerializedName("custom_mobilephone")
	private String customPhoneNo; // 游客手机号
	@DatabaseField
	@SerializedName("std_detail_code")
	private String stdDetailCode; // 移动端详细省市区编码
	@DatabaseField
	@SerializedName("man_num")
	private int manNum; // 服务人數
	@DatabaseField
	@SerializedName("child_num")
	private int childNum; // 孩子数量
	private String terminateReason; // 终止原因

	public long getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(long orderTime) {
		this.orderTime = orderTime;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public int getAppraiseLevel() {
		return appraiseLevel;
	}

	public void setAppraiseLevel(int appraiseLevel) {
		this.appraiseLevel = appraiseLevel;
	}

	public String getAppraiseDetail() {
		return appraiseDetail;
	}

	public void setAppraiseDetail(String appraiseDetail) {
		this.appraiseDetail = appraiseDetail;
	}

	public long getAppraiseTime() {
		return appraiseTime;
	}

	public void setAppraiseTime(long appraiseTime) {
		this.appraiseTime = appraiseTime;
	}

	public String getCancelReson() {
		return cancelReson;
	}

	public void setCancelReson(String cancelReson) {
		this.cancelReson = cancelReson;
	}

	public Tourist getTourist() {
		return tourist;
	}

	public void setTourist(Tourist tourist) {
		this.tourist = tourist;
	}

	public LocDate getLocDate() {
		return locDate;
	}

	public void setLocDate(LocDate locDate) {
		this.locDate = locDate;
	}

	public Locator getLocator() {
		return locator;
	}

	public void setLocator(Locator locator) {
		this.locator = locator;
	}

	public Collection<Reply> getReplys() {
		return replys;
	}

	public void setReplys(Collection<Reply> replys) {
		this.replys = replys;
	}

	public OrderShow getShowOrder() {
		return showOrder;
	}

	public void setShowOrder(OrderShow showOrder) {
		this.showOrder = showOrder;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}

	public String getTouristCode() {
		return touristCode;
	}

	public void setTouristCode(String touristCode) {
		this.touristCode = touristCode;
	}

	public String getLocatorCode() {
		return locatorCode;
	}

	public void setLocatorCode(String locatorCode) {
		this.locatorCode = locatorCode;
	}

	public float getPayWay() {
		return payWay;
	}

	public void setPayWay(float payWay) {
		this.payWay = payWay;
	}

	public float getAccount() {
		return account;
	}

	public void setAccount(float account) {
		this.account = account;
	}

	public String getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(String discountAmount) {
		this.discountAmount = discountAmount;
	}

	public String getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(String paidAmount) {
		this.paidAmount = paidAmount;
	}

	public String getGuideNickname() {
		return guideNickname;
	}

	public void setGuideNickname(String guideNickname) {
		this.guideNickname = guideNickname;
	}

	public String getCustomNickname() {
		return customNickname;
	}

	public void setCustomNickname(String customNickname) {
		this.customNickname = customNickname;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public List<OrderDetail> getOrderDetails() {
		return orderDetails;
	}

	public void setOrderDetails(List<OrderDetail> orderDetails) {
		this.orderDetails = orderDetails;
	}

	/**
	 * Appends to the list currently held. After setOrderDetails(null) it throws
	 * NullPointerException, and after setOrderDetails with a caller's list it changes that list.
	 */
	public void addOrderDetails(OrderDetail orderDetail) {
		this.orderDetails.add(orderDetail);
	}

	/**
	 * Same rule as addOrderDetails, applied to the progress list.
	 */
	public void addOrderServiceProcesses(OrderServiceProcess orderServiceProcess) {
		this.orderServiceProcesses.add(orderServiceProcess);
	}

	public List<OrderServiceProcess> getOrderServiceProcesses() {
		return orderServiceProcesses;
	}

	public void setOrderServiceProcesses(
			List<OrderServiceProcess> orderServiceProcesses) {
		this.orderServiceProcesses = orderServiceProcesses;
	}

	public int getHourNum() {
		return hourNum;
	}

	public void setHourNum(int hourNum) {
		this.hourNum = hourNum;
	}

	public int getFreeHour() {
		return freeHour;
	}

	public void setFreeHour(int freeHour) {
		this.freeHour = freeHour;
	}

	public int getHourMoney() {
		return hourMoney;
	}

	public void setHourMoney(int hourMoney) {
		this.hourMoney = hourMoney;
	}

	public int getPayCount() {
		return payCount;
	}

	public void setPayCount(int payCount) {
		this.payCount = payCount;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public String getJourney() {
		return journey;
	}

	public void setJourney(String journey) {
		this.journey = journey;
	}

	public String getGuideHeadPortrait() {
		return guideHeadPortrait;
	}

	/**
	 * Null or empty input is returned as is; otherwise "&imgSize=160x160" is appended, so
	 * "head?id=9" becomes "head?id=9&imgSize=160x160". The leading "&" assumes the stored address
	 * already has a query part.
	 */
	public String getSmallGuideHeadPortrait() {
		return TextUtils.isEmpty(guideHeadPortrait) ? guideHeadPortrait
				: guideHeadPortrait + "&imgSize=160x160";

	}

	public void setGuideHeadPortrait(String guideHeadPortrait) {
		this.guideHeadPortrait = guideHeadPortrait;
	}

	public String getCustomHeadPortrait() {
		return customHeadPortrait;
	}

	/**
	 * Same derivation as getSmallGuideHeadPortrait, applied to the tourist's head image.
	 */
	public String getSmallCustomHeadPortrait() {
		return TextUtils.isEmpty(customHeadPortrait) ? customHeadPortrait
				: customHeadPortrait + "&imgSize=160x160";

	}

	public void setCustomHeadPortrait(String customHeadPortrait) {
		this.customHeadPortrait = customHeadPortrait;
	}

	public String getGuidePhoneNo() {
		return guidePhoneNo;
	}

	public void setGuidePhoneNo(String guidePhoneNo) {
		this.guidePhoneNo = guidePhoneNo;
	}

	public String getCustomPhoneNo() {
		return customPhoneNo;
	}

	public void setCustomPhoneNo(String customPhoneNo) {
		this.customPhoneNo = customPhoneNo;
	}

	public String getStdDetailCode() {
		return stdDetailCode;
	}

	public void setStdDetailCode(String stdDetailCode) {
		this.stdDetailCode = stdDetailCode;
	}

	public int getManNum() {
		return manNum;
	}

	public void setManNum(int manNum) {
		this.manNum = manNum;
	}

	public int getChildNum() {
		return childNum;
	}

	public void setChildNum(int childNum) {
		this.childNum = childNum;
	}

	public String getTerminateReason() {
		return terminateReason;
	}

	public void setTerminateReason(String terminateReason) {
		this.terminateReason = terminateReason;
	}

	/**
	 * 订单状态
	 * 
	 */
	public enum Status {

		/**
		 * Keys are -1, 1, 2, 3, 4 and 999, with nothing between 4 and 999. Each value is an
		 * R.string resource id used by the static getValue.
		 */
		CANCEL(-1, R.string.order_label_orderStatus_canceled), UNPAIED(1,
				R.string.order_label_orderStatus_unpaid), PAIED(2,
				R.string.order_label_orderStatus_paid), SWAITING(3,
				R.string.order_label_orderStatus_swaiting), SERVING(4,
				R.string.order_label_orderStatus_serving), CLOSE(999,
				R.string.order_label_orderStatus_closed);

		private int key, value;

		Status(int key, int value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Boxed as Integer. The int comparison in getValue unboxes it, so equal codes always
		 * match.
		 */
		public Integer getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Walks the constants in order and returns the label of the first equal key. For key 3 it
		 * returns the text of order_label_orderStatus_swaiting, and for key 999 the closed label.
		 * Key 0 matches no constant and yields null, so callers displaying the result must handle
		 * null.
		 */
		public static String getValue(Context context, int key) {
			for (Status item : Status.values()) {
				if (item.getKey() == key)
					return context.getString(item.value);
			}
			return null;
		}
	}

}
