/*
 * Represents an album that is both read from JSON via SerializedName and stored via DatabaseField.
 * Each field carries one of the two names. Its identity comes from the id inherited from
 * Persistent, which equals() relies on. The cover reference in addrCode can also be read as a
 * larger-image variant.
 */
package cn.quavobex.model;

import android.text.TextUtils;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

/**
 * 相册类
 * 
 */
public class Album extends Persistent {

	@DatabaseField
	// 相册名
	@SerializedName("p_name")
	private String name;
	@DatabaseField
	// 相册封面
	@SerializedName("p_addr_code")
	private String addrCode;
	@DatabaseField
	// 相册描述
	@SerializedName("p_desc")
	private String description;
	@DatabaseField
	// 审核人编码
	@SerializedName("appr_man")
	private String apprMan;
	@DatabaseField
	// 审核时间
	@SerializedName("appr_time")
	private String apprTime;
	@DatabaseField
	// 审核结果
	@SerializedName("appr_result")
	private int apprResult;
	@DatabaseField
	// 创建者
	@SerializedName("create_man")
	private String createMan;
	@DatabaseField
	// 创建时间
	@SerializedName("create_time")
	private String createTime;
	@DatabaseField
	// 导游编码
	@SerializedName("guide_code")
	private String guideCode;

	public Album() {
	}

	/**
	 * Builds an album with only its cover set. Every other field keeps its default, including an
	 * id of 0.
	 */
	public Album(String addrCode) {
		this.addrCode = addrCode;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddrCode() {
		return addrCode;
	}
	
	/**
	 * A null or empty cover is returned as is. Otherwise "&imgSize=800x800" is appended; for
	 * example, "c?k=1" becomes "c?k=1&imgSize=800x800".
	 */
	public String getBigAddrCode(){
		return TextUtils.isEmpty(addrCode)?addrCode:addrCode+"&imgSize=800x800";
	}	
	
	/**
	 * Returns the stored cover exactly like getAddrCode, without the size suffix that
	 * getBigAddrCode adds.
	 */
	public String getRealAddrCode(){
		return addrCode;
	}	

	public void setAddrCode(String addrCode) {
		this.addrCode = addrCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApprMan() {
		return apprMan;
	}

	public void setApprMan(String apprMan) {
		this.apprMan = apprMan;
	}

	public int getApprResult() {
		return apprResult;
	}

	public void setApprResult(int apprResult) {
		this.apprResult = apprResult;
	}

	public String getApprTime() {
		return apprTime;
	}

	public void setApprTime(String apprTime) {
		this.apprTime = apprTime;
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

	public String getGuideCode() {
		return guideCode;
	}

	public void setGuideCode(String guideCode) {
		this.guideCode = guideCode;
	}

	/**
	 * The same reference is always equal. Otherwise the other object must be an Album with a
	 * nonzero id equal to this one's. Two unsaved albums with id 0 are therefore never equal, even
	 * with identical fields.
	 */
	@Override
	public boolean equals(Object o) {
		return o == this ? true
				: (o instanceof Album ? ((Album) o).getId() != 0
						&& ((Album) o).getId() == getId() : false);
	}

}
