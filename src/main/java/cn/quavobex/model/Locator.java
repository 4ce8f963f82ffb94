/*
 * Holds one service provider's profile as a User subclass. It covers bank and identity data,
 * service area and tags, counts and ratings, pricing, a promotion window and ad fields, and lists
 * of attachments, albums, money details and dates. Parcelable support hands the whole object to
 * DBUtils in both directions. getBigAdImg derives a larger-image address from adImg.
 */
package cn.quavobex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.quavobex.bean.LocMoney;

import com.fenvoto.di.json.DBUtils;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.DatabaseTable;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "User")
public class Locator extends User implements Parcelable {

	@ItemType(Attach.class)
	private List<Attach> attachs = new ArrayList<Attach>();
	/**
	 * A single attachment kept apart from attachs; it has neither a column mark nor a serialized
	 * name.
	 */
	private Attach audioAttach;

	@DatabaseField
	private String bank;
	@DatabaseField
	private String bankCount;
	@DatabaseField
	@SerializedName("u_identity")
	private String identity;
	@DatabaseField
	@SerializedName("area")
	private String serviceRange; // 服务范围
	@DatabaseField
	@SerializedName("service_tags")
	private String serviceLable; // 服务标签
	@DatabaseField
	@SerializedName("browse_count")
	private long exponent; // 瀏覽指數
	@DatabaseField
	@SerializedName("desc_content")
	private String description; // 個人描述

	@DatabaseField
	@SerializedName("order_count")
	private long serverCount; // 服務次數
	@DatabaseField
	private boolean isAttestation; // 是否通過實名認證
	/**
	 * Kept as an int read from "is_recommend" rather than a boolean, so getIsHot hands back the
	 * raw number and callers decide which values count as hot.
	 */
	@DatabaseField
	@SerializedName("is_recommend")
	private int isHot; // 是否是熱門達人
	@SerializedName("start_time")
	private String startTime; // 推廣開始時間
	@SerializedName("end_time")
	private String endTime; // 推廣結束時間
	/**
	 * Carries no annotation at all, unlike the neighbouring promotion times, which at least have
	 * serialized names.
	 */
	private float money; // 開通金額
	@ItemType(Album.class)
	private List<Album> albums = new ArrayList<Album>(); // 達人相冊
	@DatabaseField
	private int reciveAppraiseCount; // 收到的評價數量

	@ItemType(MoneyDetail.class)
	private List<MoneyDetail> moneyDetails = new ArrayList<MoneyDetail>(); // 金额明细
	@DatabaseField
	@SerializedName("review_score")
	private float reviewScore; // 评分
	@DatabaseField
	@SerializedName("has_car")
	private boolean hasCar; // 是否有车
	@DatabaseField
	@SerializedName("hour_price")
	private float hourPrice; // 小时服务费
	@DatabaseField
	@SerializedName("std_detail_code")
	private String stdDetailCode; // 移动端详细省市区编码
	@DatabaseField
	private String keyWord; // 达人搜索中的关键词
	@ItemType(LocDate.class)
	private List<LocDate> locDates = new ArrayList<LocDate>();

	/**
	 * Held as a plain object reference with no column mark or serialized name.
	 */
	private LocMoney locMoney; // 广告费信息
	@DatabaseField
	@SerializedName("ad_img")
	private String adImg;
	@DatabaseField
	@SerializedName("ad_title")
	private String adTitle;
	@DatabaseField
	@SerializedName("ad_order")
	private String adOrder;

	/**
	 * The parcel layout is decided entirely by DBUtils, and flags is ignored. Reading back through
	 * DBUtils.createFromParcel in CREATOR must see the same layout, so both sides go through the
	 * same helper.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		DBUtils.writeObjectToParcel(this, dest);
	}

	@Override
	public int describeContents() {
		// Zero tells Android the parcel holds no file descriptors needing special handling.
		return 0;
	}

	/**
	 * Android looks up this public static final field by the name CREATOR to rebuild a Locator
	 * from a Parcel, so it cannot be renamed.
	 */
	public static final Parcelable.Creator<Locator> CREATOR = new Parcelable.Creator<Locator>() {
		public Locator createFromParcel(Parcel source) {
			return DBUtils.createFromParcel(Locator.class, source);
		}

		public Locator[] newArray(int size) {
			// Returns an array of nulls of the requested size for the framework to fill.
			return new Locator[size];
		}
	};

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getBankCount() {
		return bankCount;
	}

	public void setBankCount(String bankCount) {
		this.bankCount = bankCount;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getServiceRange() {
		return serviceRange;
	}

	public void setServiceRange(String serviceRange) {
		this.serviceRange = serviceRange;
	}

	public String getServiceLable() {
		return serviceLable;
	}

	public void setServiceLable(String serviceLable) {
		this.serviceLable = serviceLable;
	}

	public long getExponent() {
		return exponent;
	}

	public void setExponent(long exponent) {
		this.exponent = exponent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<LocDate> getLocDates() {
		return locDates;
	}

	public void setLocDates(List<LocDate> locDates) {
		this.locDates = locDates;
	}

	/**
	 * Appends to whatever list is currently held, including one passed in through setLocDates, so
	 * that caller's list changes as well. After setLocDates(null) this throws
	 * NullPointerException.
	 */
	public void addLocDates(LocDate locDate) {
		this.locDates.add(locDate);
	}

	public long getServerCount() {
		return serverCount;
	}

	public void setServerCount(long serverCount) {
		this.serverCount = serverCount;
	}

	public boolean isAttestation() {
		return isAttestation;
	}

	public void setAttestation(boolean isAttestation) {
		this.isAttestation = isAttestation;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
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

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}

	public void addAlbums(Album album) {
		this.albums.add(album);
	}

	public int getReciveAppraiseCount() {
		return reciveAppraiseCount;
	}

	public void setReciveAppraiseCount(int reciveAppraiseCount) {
		this.reciveAppraiseCount = reciveAppraiseCount;
	}

	public void addMoneyDetails(MoneyDetail moneyDetail) {
		this.moneyDetails.add(moneyDetail);
	}

	public List<MoneyDetail> getMoneyDetails() {
		return moneyDetails;
	}

	public void setMoneyDetails(List<MoneyDetail> moneyDetails) {
		this.moneyDetails = moneyDetails;
	}

	public float getReviewScore() {
		return reviewScore;
	}

	public void setReviewScore(float reviewScore) {
		this.reviewScore = reviewScore;
	}

	public boolean isHasCar() {
		return hasCar;
	}

	public void setHasCar(boolean hasCar) {
		this.hasCar = hasCar;
	}

	public float getHourPrice() {
		return hourPrice;
	}

	public void setHourPrice(float hourPrice) {
		this.hourPrice = hourPrice;
	}

	public String getStdDetailCode() {
		return stdDetailCode;
	}

	public void setStdDetailCode(String stdDetailCode) {
		this.stdDetailCode = stdDetailCode;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	/**
	 * Each constant pairs an upper-case code in key with the Chinese display label in value;
	 * type_write carries the key "WHITE".
	 */
	public enum ServiceType {
		type_black("BLACK", "黑金"), type_write("WHITE", "白金"), type_gold(
				"GOLD", "黄金");
		private String key;
		private String value;

		ServiceType(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

	};

	public String getAdImg() {
		return adImg;
	}

	/**
	 * Returns adImg unchanged when it is null or empty; otherwise it appends a size parameter, so
	 * "img?id=5" becomes "img?id=5&imgSize=800x800". The suffix starts with "&", so the result
	 * only forms a valid parameter list when adImg already has a query part.
	 */
	public String getBigAdImg() {
		return TextUtils.isEmpty(adImg) ? adImg : adImg + "&imgSize=800x800";
	}

	public LocMoney getLocMoney() {
		return locMoney;
	}

	public void setLocMoney(LocMoney locMoney) {
		this.locMoney = locMoney;
	}

	public Attach getAudioAttach() {
		return audioAttach;
	}

	public void setAudioAttach(Attach audioAttach) {
		this.audioAttach = audioAttach;
	}

	public void setAdImg(String adImg) {
		this.adImg = adImg;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	public List<Attach> getAttachs() {
		return attachs;
	}

	public void setAttachs(List<Attach> attachs) {
		this.attachs = attachs;
	}

	public void addAttachs(Attach attach) {
		this.attachs.add(attach);
	}

	public String getAdOrder() {
		return adOrder;
	}

	public void setAdOrder(String adOrder) {
		this.adOrder = adOrder;
	}
}
