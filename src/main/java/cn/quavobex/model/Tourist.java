/*
 * Extends the user model with a tourist's own data: a pending order, lists of locators,
 * recommended guide locators, show orders and discount cards, a countdown time and a cover
 * attachment. It names the same table, User, as its parent, and of its own fields only freeTime
 * carries a DatabaseField annotation. Each list starts empty and grows through its add method. The
 * getters hand out the live list, and the setters swap the reference.
 */
package cn.quavobex.model;

import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.DatabaseTable;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "User")
public class Tourist extends User {

	// 订单
	private Order createOrder;// 不需要存储

	// 我的定位单
	@ItemType(Locator.class)
	private List<Locator> locators = new ArrayList<Locator>();

	// 我的推荐导游
	@ItemType(Locator.class)
	private List<Locator> recommendGuideLocators = new ArrayList<Locator>();

	// 我的秀商铺
	@ItemType(OrderShow.class)
	private List<OrderShow> orderShows = new ArrayList<OrderShow>();

	@DatabaseField
	@SerializedName("free_time")
	private long freeTime;// 倒计时时间

	// 卡集合
	@ItemType(DiscountCard.class)
	private List<DiscountCard> discountCards = new ArrayList<DiscountCard>();

	/**
	 * Like createOrder and the lists, it has no DatabaseField annotation, so it is not among the
	 * fields marked for the table; it stays null until setCoverAttach is called.
	 */
	private Attach coverAttach;

	public Order getCreateOrder() {
		return createOrder;
	}

	public void setCreateOrder(Order createOrder) {
		this.createOrder = createOrder;
	}

	/**
	 * The add methods append without checking for duplicates, unlike User.addQuavobexMessages.
	 */
	public void addLocators(Locator locator) {
		locators.add(locator);
	}

	public List<Locator> getLocators() {
		return locators;
	}

	/**
	 * The given list is used as is, not copied: later addLocators calls write into it, and a null
	 * argument makes addLocators throw NullPointerException. The other list setters here behave
	 * the same way for their add methods.
	 */
	public void setLocators(List<Locator> locators) {
		this.locators = locators;
	}

	public void addRecommendGuideLocators(Locator locator) {
		recommendGuideLocators.add(locator);
	}

	public List<Locator> getRecommendGuideLocators() {
		return recommendGuideLocators;
	}

	public void setRecommendGuideLocators(List<Locator> recommendGuideLocators) {
		this.recommendGuideLocators = recommendGuideLocators;
	}

	public void addOrderShows(OrderShow orderShow) {
		orderShows.add(orderShow);
	}

	public List<OrderShow> getOrderShows() {
		return orderShows;
	}

	public void setOrderShows(List<OrderShow> orderShows) {
		this.orderShows = orderShows;
	}

	public long getFreeTime() {
		return freeTime;
	}

	public void setFreeTime(long freeTime) {
		this.freeTime = freeTime;
	}

	public List<DiscountCard> getDiscountCards() {
		return discountCards;
	}

	public void setDiscountCards(List<DiscountCard> discountCards) {
		this.discountCards = discountCards;
	}

	/**
	 * Appends to whichever list the last setDiscountCards call installed, or to the initial empty
	 * list if none was set.
	 */
	public void addDiscountCards(DiscountCard discountCard) {
		discountCards.add(discountCard);
	}

	public Attach getCoverAttach() {
		return coverAttach;
	}

	public void setCoverAttach(Attach coverAttach) {
		this.coverAttach = coverAttach;
	}

}
