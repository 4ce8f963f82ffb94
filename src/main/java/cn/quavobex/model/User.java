/*
 * Models an account: identity, contact, profile, location, id-document and status fields, plus
 * lists of messages, fund accounts, orders, reviews and guide entries and two application records.
 * Fields marked with DatabaseField belong to the User table, keyed by userCode. The password, SMS
 * code, area code, service reference, records and lists carry no such mark. The list fields start
 * empty and are filled through add methods, where only addQuavobexMessages filters duplicates.
 * Identity rests on userCode, which both equals and toString use.
 */
package cn.quavobex.model;

import android.text.TextUtils;

import cn.quavobex.QuavobexService;

import com.dorladex.base.bean.Case;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.DatabaseTable;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.PersitentColumns;
import com.fenvoto.di.json.annotations.SerializedName;
import com.fenvoto.di.json.annotations.Unique;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "User")
public class User extends Case {

	/**
	 * Marked as the id field and unique; equals compares users by this value alone and toString
	 * returns it.
	 */
	@DatabaseField(id = true)
	@SerializedName("user_code")
	@Unique
	private String userCode;

	/**
	 * Marked with objectType = true; Tourist declares the same table name as this class.
	 */
	@DatabaseField(objectType = true)
	private String objectType;// 所属继承类

	@DatabaseField
	private String username;

	/**
	 * Unlike username it has no DatabaseField annotation, so it is not among the fields marked for
	 * the table.
	 */
	private String password;

	@DatabaseField
	@SerializedName("mobilephone")
	private String phoneNo;// 手机号

	@DatabaseField
	@SerializedName("truename")
	private String realname;// 实名认证名称

	@DatabaseField
	@SerializedName("wx_code")
	private String weixin;// 微信号

	@DatabaseField
	private String email;// 电子邮箱

	@DatabaseField
	private String nickname;// 昵称

	@DatabaseField
	@SerializedName("head_img")
	private String headPortrait;// 头像路径

	@DatabaseField
	private int sex;

	@DatabaseField
	private String birthday;// 生日

	@DatabaseField
	@SerializedName("first_lang")
	private String firstLanguage;// 母语

	@DatabaseField
	@SerializedName("second_lang")
	private String otherLanguage;// 其他语言

	@DatabaseField
	private String country;// 国家

	@DatabaseField
	private String province;// 省、直辖市、自治区

	@DatabaseField
	private String city;// 城市

	@DatabaseField
	@SerializedName("u_degree")
	private String education;// 学习程度

	@DatabaseField
	@SerializedName("u_profession")
	private String occupation;// 职业

	@DatabaseField
	private String introduce;// 基本介绍

	@DatabaseField
	@SerializedName("paper_code")
	private String paperCode;// 证件号

	/**
	 * The three status flags are plain ints read under is_delete, is_lock and is_identity; nothing
	 * in this class checks their range.
	 */
	@DatabaseField
	@SerializedName("is_delete")
	private int bdelete;// 是否删除

	@DatabaseField
	@SerializedName("is_lock")
	private int lock;// 被封

	@DatabaseField
	@SerializedName("is_identity")
	private int bidentity;// 实名认证标志

	/**
	 * Not annotated, so it is neither a marked column nor a keyed field; it is only set through
	 * setQuavobexService.
	 */
	private QuavobexService quavobexService;

	/**
	 * Backs the duplicate check in addQuavobexMessages; the ItemType annotation names the element
	 * class, as on the other lists.
	 */
	@ItemType(QuavobexMessage.class)// 用于转换数据
	private List<QuavobexMessage> quavobexMessages = new ArrayList<QuavobexMessage>();

	// 资金账户
	@ItemType(BankCounter.class)
	private List<BankCounter> bankCounters = new ArrayList<BankCounter>();

	// 我的订单
	@ItemType(Order.class)
	private List<Order> myOrders = new ArrayList<Order>();

	// 评论
	@ItemType(Appraise.class)
	private List<Appraise> appraises = new ArrayList<Appraise>();

	/**
	 * Both application records lack annotations; each is a single reference replaced whole by its
	 * setter and is null until set.
	 */
	private IdentifyApplyRecord idRecord;// 实名认证申请记录

	private IdentifyApplyRecord otherRecord;// 其他申请记录

	// 指南
	@ItemType(Adv.class)
	private List<Adv> advs = new ArrayList<Adv>();

	/**
	 * Like areaCode below, carries no annotation and so is not marked for the table.
	 */
	private String checkPhoneCode;// 短信验证码

	private String areaCode;

	@PersitentColumns
	private List<String> persitentColumns;

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadPortrait() {
		return headPortrait;
	}

	public String getSmallHeadPortrait() {
		// A null or empty path comes back unchanged; otherwise "&imgSize=160x160" is appended, so
		// "h" gives "h&imgSize=160x160". The 800x800 variant below differs only in the size text.
		return TextUtils.isEmpty(headPortrait) ? headPortrait : headPortrait
				+ "&imgSize=160x160";
	}

	public String getBigHeadPortrait() {
		return TextUtils.isEmpty(headPortrait) ? headPortrait : headPortrait
				+ "&imgSize=800x800";
	}

	public void setHeadPortrait(String headPortrait) {
		this.headPortrait = headPortrait;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getFirstLanguage() {
		return firstLanguage;
	}

	public void setFirstLanguage(String firstLanguage) {
		this.firstLanguage = firstLanguage;
	}

	public String getOtherLanguage() {
		return otherLanguage;
	}

	public void setOtherLanguage(String otherLanguage) {
		this.otherLanguage = otherLanguage;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public QuavobexService getQuavobexService() {
		return quavobexService;
	}

	public void setQuavobexService(QuavobexService quavobexService) {
		this.quavobexService = quavobexService;
	}

	public void setUserCode(String userCode) {
		// Changing the code changes which users equals matches this one with and what toString
		// returns.
		this.userCode = userCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCheckPhoneCode() {
		return checkPhoneCode;
	}

	public void setCheckPhoneCode(String checkPhoneCode) {
		this.checkPhoneCode = checkPhoneCode;
	}

	/**
	 * Messages are matched by QuavobexMessage.equals. A new one is appended and returned. A
	 * duplicate is dropped and the instance already held is returned, so callers should keep using
	 * the return value. contains and indexOf each scan the whole list.
	 */
	public QuavobexMessage addQuavobexMessages(QuavobexMessage quavobexMessage) {
		if (!quavobexMessages.contains(quavobexMessage)) {
			quavobexMessages.add(quavobexMessage);
		} else {
			// indexOf returns the first element equal to the argument, and contains has just
			// confirmed one exists, so the index here is never -1.
			quavobexMessage = quavobexMessages
					.get(quavobexMessages.indexOf(quavobexMessage));
		}
		return quavobexMessage;
	}

	public List<QuavobexMessage> getQuavobexMessages() {
		return quavobexMessages;
	}

	public void setQuavobexMessages(List<QuavobexMessage> quavobexMessages) {
		// Replacing the list also replaces what addQuavobexMessages checks duplicates against.
		// Passing null makes it throw NullPointerException.
		this.quavobexMessages = quavobexMessages;
	}

	/**
	 * Returns the live list, so changes made through it are seen by addMyOrders and by every other
	 * holder of the same list.
	 */
	public List<Order> getMyOrders() {
		return myOrders;
	}

	public void setMyOrders(List<Order> myOrders) {
		this.myOrders = myOrders;
	}

	public List<Appraise> getAppraises() {
		return appraises;
	}

	public void setAppraises(List<Appraise> appraises) {
		this.appraises = appraises;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void addMyOrders(Order order) {
		// No duplicate check, so the same order can be added twice.
		myOrders.add(order);
	}

	public void addAppraises(Appraise appraise) {
		appraises.add(appraise);
	}

	public void addPersitentColumns(String persitentColumn) {
		// Calls add on the field directly, and the class gives persitentColumns no initializer or
		// setter, so it must be assigned before this runs or NullPointerException is thrown.
		persitentColumns.add(persitentColumn);
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	@Override
	public String toString() {
		// Returns the raw userCode, so the result is null when no code has been set.
		return userCode;

	}

	public IdentifyApplyRecord getIdRecord() {
		return idRecord;
	}

	public void setIdRecord(IdentifyApplyRecord idRecord) {
		this.idRecord = idRecord;
	}

	public void addBankCounters(BankCounter bankCounter) {
		// Appends without checking for duplicates; setBankCounters swaps the list this writes
		// into, as with the other list setters.
		bankCounters.add(bankCounter);
	}

	public List<BankCounter> getBankCounters() {
		return bankCounters;
	}

	public void setBankCounters(List<BankCounter> bankCounters) {
		this.bankCounters = bankCounters;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getPaperCode() {
		return paperCode;
	}

	public void setPaperCode(String paperCode) {
		this.paperCode = paperCode;
	}

	public IdentifyApplyRecord getOtherRecord() {
		return otherRecord;
	}

	public void setOtherRecord(IdentifyApplyRecord otherRecord) {
		this.otherRecord = otherRecord;
	}

	public int getBdelete() {
		return bdelete;
	}

	public void setBdelete(int bdelete) {
		this.bdelete = bdelete;
	}

	public int getLock() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public int getBidentity() {
		return bidentity;
	}

	public void setBidentity(int bidentity) {
		this.bidentity = bidentity;
	}

	public void addAdvs(Adv adv) {
		advs.add(adv);
	}

	public List<Adv> getAdvs() {
		return advs;
	}

	public void setAdvs(List<Adv> advs) {
		this.advs = advs;
	}

	@Override
	public boolean equals(Object o) {
		// Same instance is equal, a non-User is not, and a user with a null code equals only
		// itself; otherwise codes are compared with String.equals. Because Tourist is a User, a
		// Tourist and a User both with code "u1" are equal in both directions.
		return o != this ? o instanceof User ? userCode != null ? userCode
				.equals(((User) o).getUserCode()) : false : false : true;
	}
}
