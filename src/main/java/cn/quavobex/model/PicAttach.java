/*
 * Holds one picture attachment: its address, name, type, order and the ids of the record, review
 * and article it belongs to, each field marked with DatabaseField and a SerializedName key. Two
 * getters derive sized addresses from the stored one, and equality depends on the address alone.
 */
package cn.quavobex.model;

import android.text.TextUtils;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

public class PicAttach extends Persistent {
	@DatabaseField
	@SerializedName("pic_addr")
	private String picAddr;// 图片路径
	@DatabaseField
	@SerializedName("attach_name")
	private String attachName;// 图片名称

	@DatabaseField
	@SerializedName("pic_type")
	private int picType;// 图片类型

	@DatabaseField
	@SerializedName("pic_order")
	private int picOrder;//图片顺序

	@DatabaseField
	@SerializedName("record_id")
	private String recordId;//记录id

	@DatabaseField
	@SerializedName("review_id")
	private int appraiseId;//评价

	@DatabaseField
	@SerializedName("art_id")
	private int articleId;//文章

	public String getPicAddr() {
		return picAddr;
	}

	public String getSmallPicAddr() {
		// A null or empty address comes back unchanged; otherwise "&imgSize=160x160" is appended,
		// so "p" gives "p&imgSize=160x160". getBigPicAddr follows the same rule with 800x800, and
		// neither getter changes the stored field.
		return TextUtils.isEmpty(picAddr) ? picAddr : picAddr
				+ "&imgSize=160x160";
	}

	public String getBigPicAddr() {
		return TextUtils.isEmpty(picAddr) ? picAddr : picAddr
				+ "&imgSize=800x800";
	}

	public void setPicAddr(String picAddr) {
		this.picAddr = picAddr;
	}

	public String getAttachName() {
		return attachName;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	public int getPicType() {
		return picType;
	}

	public void setPicType(int picType) {
		this.picType = picType;
	}

	public int getPicOrder() {
		return picOrder;
	}

	public void setPicOrder(int picOrder) {
		this.picOrder = picOrder;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public int getAppraiseId() {
		return appraiseId;
	}

	public void setAppraiseId(int appraiseId) {
		this.appraiseId = appraiseId;
	}

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	@Override
	public boolean equals(Object o) {
		// Same instance is equal, a non-PicAttach is not, and a null own address gives false;
		// otherwise the addresses are compared with String.equals, so attachments differing only
		// in order or type are equal.
		return o != this ? o instanceof PicAttach ? picAddr != null ? picAddr
				.equals(((PicAttach) o).getPicAddr()) : false : false : true;
	}
}
