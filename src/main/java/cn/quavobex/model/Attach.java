/*
 * Links a user, by user code, to one stored file of a given attachType, each field stored locally
 * under the server's key.
 */
package cn.quavobex.model;

import android.text.TextUtils;

import com.dorladex.base.bean.Persistent;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.SerializedName;

/**
 * 用户附件: 1 游客封面图片, 2 达人语音介绍
 * 
 */
public class Attach extends Persistent {
	@DatabaseField
	@SerializedName("user_code")
	private String userCode;// 用户编码
	@DatabaseField
	@SerializedName("attach_code")
	private String attachCode;// 附件编码
	@DatabaseField
	@SerializedName("attach_type")
	private int attachType;// 附件类型

	public String getAttachCode() {
		return attachCode;
	}

	/**
	 * Appends imgSize=800x800 to the code, so "abc" becomes "abc&imgSize=800x800"; a null or empty
	 * code is returned unchanged, so no bare parameter is ever produced.
	 */
	public String getBigAttachCode() {
		return TextUtils.isEmpty(attachCode) ? attachCode : attachCode
				+ "&imgSize=800x800";
	}

	public void setAttachCode(String attachCode) {
		this.attachCode = attachCode;
	}

	public int getAttachType() {
		return attachType;
	}

	public void setAttachType(int attachType) {
		this.attachType = attachType;
	}

}
