/*
 * Describes one advertisement entry parsed from JSON. Integer codes select its slot (typeId), its
 * link behaviour (adType) and its approval state (isAppr). The Type enum pairs each slot constant
 * with the numeric code held in typeId. getBigAdImg derives a larger-image URL from adImg.
 * Everything else is a plain accessor.
 */
package cn.quavobex.model;

import android.text.TextUtils;

import com.fenvoto.di.json.annotations.SerializedName;

public class Adv {

	/**
	 * Unlike the other fields, id carries no SerializedName, so it binds under its own field name.
	 */
	private int id;
	// 类型 1起始页-轮播 2定制页-上栏-起始页-轮播 3定制页-上栏-图片 4定制页-侧栏-图片 5定制页-下栏
	@SerializedName("type_id")
	private int typeId;
	@SerializedName("ad_img")
	private String adImg;
	@SerializedName("ad_http")
	private String adHttp;
	// 描述
	@SerializedName("ad_desc")
	private String adDesc;
	// 广告位置描述
	@SerializedName("ad_location")
	private String adLocation;
	// 广告顺序
	@SerializedName("ad_order")
	private int adOrder;
	// 图片尺寸 多个图片时做用
	@SerializedName("ad_size")
	private String adSize;
	// 广告标题
	@SerializedName("ad_title")
	private String adTitle;
	// 广告链接地址类型 默认：1 详情：2 内部系统：3 外部浏览器：4 查看原图：5
	@SerializedName("ad_type")
	private int adType;
	// 创建人编码
	@SerializedName("create_man")
	private String createMan;
	// 创建时间
	@SerializedName("create_time")
	private String createTime;
	// 是否核准 301：未审核 302: 已审核
	@SerializedName("is_appr")
	private int isAppr;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getAdImg() {
		return adImg;
	}
	
	/**
	 * A null or empty adImg is returned unchanged, so no bare suffix is produced. Otherwise the
	 * size parameter is appended with '&'. For example, "p?id=5" becomes "p?id=5&imgSize=800x800".
	 */
	public String getBigAdImg() {
		return TextUtils.isEmpty(adImg)?adImg:adImg+"&imgSize=800x800";
	}	

	public void setAdImg(String adImg) {
		this.adImg = adImg;
	}

	public String getAdHttp() {
		return adHttp;
	}

	public void setAdHttp(String adHttp) {
		this.adHttp = adHttp;
	}

	public String getAdDesc() {
		return adDesc;
	}

	public void setAdDesc(String adDesc) {
		this.adDesc = adDesc;
	}

	public String getAdLocation() {
		return adLocation;
	}

	public void setAdLocation(String adLocation) {
		this.adLocation = adLocation;
	}

	public int getAdOrder() {
		return adOrder;
	}

	public void setAdOrder(int adOrder) {
		this.adOrder = adOrder;
	}

	public String getAdSize() {
		return adSize;
	}

	public void setAdSize(String adSize) {
		this.adSize = adSize;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	public int getAdType() {
		return adType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public String getCreateMan() {
		return createMan;
	}

	public void setCreateMan(String createMan) {
		this.createMan = createMan;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getIsAppr() {
		return isAppr;
	}

	public void setIsAppr(int isAppr) {
		this.isAppr = isAppr;
	}

	/**
	 * The constants are declared in the order 1, 4, 2, 3, 5, so ordinal() does not equal the code.
	 * Compare typeId with getValue() instead. Each key is the constant's own name.
	 */
	public enum Type {

		TYPE_GUIDE_START("TYPE_GUIDE_START", 1), TYPE_GUIDE_SIDE(
				"TYPE_GUIDE_SIDE", 4), TYPE_CUSTOM_START(
				"TYPE_CUSTOM_START", 2), TYPE_CUSTOM_BOOTSTRAP(
				"TYPE_CUSTOM_BOOTSTRAP", 3), TYPE_CUSTOM_INDEX_BAR(
				"TYPE_CUSTOM_INDEX_BAR", 5);
		private String key;
		private int value;

		Type(String key, int value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}

	}

}
